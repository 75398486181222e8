/*
 * Groups a nested holder whose one public float array carries output.
 */
package com.dortenia.gpadc.demo;

/**
 * 模型输出缓冲区。
 */
public class InferenceResult {

    public static class OutputBuffer {
        public float[] floatOutput;
    }
}
