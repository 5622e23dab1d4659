package net.zalvodex.easysmb.download;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes the given streams on a thread of its own, started by the constructor, so the caller never
 * waits on a close. Either stream may be null.
 */
public class StreamCloser extends Thread {
    private InputStream input;
    private OutputStream output;

    public StreamCloser(InputStream inSt, OutputStream outSt) {
        input = inSt;
        output = outSt;
        this.start();
    }

    public void run() {
        // A failed input close must not keep the output from being flushed and closed.
        try {
            if(input != null)
                input.close();
        }
        catch (IOException e) { e.printStackTrace(); }
        try {
            if(output != null) {
                // Flush before closing to ensure all pending data is written
                if (output instanceof BufferedOutputStream) {
                    ((BufferedOutputStream) output).flush();
                }
                output.close();
            }
        }
        catch (IOException e) { e.printStackTrace(); }
    }
}
