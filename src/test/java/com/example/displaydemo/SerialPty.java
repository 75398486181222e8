package com.example.displaydemo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A serial device for the screens' tests: socat joins a pseudo-terminal linked at the device path
 * the app opens with one linked in a temp dir, where the test writes and reads.
 */
public final class SerialPty implements AutoCloseable {

    private final Path mDevice;
    private final Path mFeed;
    private final Process mSocat;
    private final FileOutputStream mOut;
    private final FileInputStream mIn;
    private final StringBuilder mRead = new StringBuilder();

    public SerialPty(String devicePath) throws Exception {
        mDevice = Paths.get(devicePath);
        // A link into /dev/pts is one an interrupted run of these tests left behind.
        if (Files.isSymbolicLink(mDevice) && Files.readSymbolicLink(mDevice).startsWith("/dev/pts")) {
            Files.delete(mDevice);
        }
        assertFalse(devicePath + " exists on this machine; the test needs the path free",
                Files.exists(mDevice, LinkOption.NOFOLLOW_LINKS));
        mFeed = Files.createTempDirectory("pty").resolve("feed");
        mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mDevice, "pty,raw,echo=0,link=" + mFeed)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 5000;
        while (!Files.exists(mDevice) || !Files.exists(mFeed)) {
            if (System.currentTimeMillis() > end) fail("socat made no pty at " + devicePath);
            Thread.sleep(10);
        }
        mOut = new FileOutputStream(mFeed.toFile());
        mIn = new FileInputStream(mFeed.toFile());
    }

    public void write(byte[] bytes) throws Exception {
        mOut.write(bytes);
        mOut.flush();
    }

    /** Reads what the app sent until it contains {@code text} (or 3 s pass) and returns it all. */
    String readUntil(String text) throws Exception {
        return read(text, 3000);
    }

    /** Reads what the app sends for {@code ms} milliseconds. */
    String read(String text, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while ((text == null || !mRead.toString().contains(text)) && System.currentTimeMillis() < end) {
            int n = mIn.available();
            if (n == 0) {
                Thread.sleep(10);
                continue;
            }
            byte[] b = new byte[n];
            mRead.append(new String(b, 0, mIn.read(b), StandardCharsets.UTF_8));
        }
        String s = mRead.toString();
        mRead.setLength(0);
        return s;
    }

    @Override
    public void close() throws Exception {
        mIn.close();
        mOut.close();
        mSocat.destroy();
        mSocat.waitFor();
        if (Files.isSymbolicLink(mDevice)) Files.delete(mDevice);
        Files.deleteIfExists(mFeed);
        Files.deleteIfExists(mFeed.getParent());
    }
}
