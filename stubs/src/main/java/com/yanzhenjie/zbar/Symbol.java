/*
 * Stand-in for ZBar's com.yanzhenjie.zbar.Symbol: one decoded symbol's text.
 */
package com.yanzhenjie.zbar;

public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
