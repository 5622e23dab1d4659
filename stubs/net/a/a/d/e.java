/*
 * Stand-in for zip4j's ZipOutputStream (net.lingala.zip4j.io.ZipOutputStream): the real zip4j
 * 1.3.2 stream, with the entry calls under the names the app uses; a ZipException comes out as
 * net.a.a.c.a_2.
 */
package net.a.a.d;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import net.a.a.c.a_2;
import net.a.a.e.l;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;

public class e extends ZipOutputStream {

    public e(OutputStream out) {
        super(out);
    }

    /** putNextEntry */
    public void a(File file, l params) throws a_2 {
        try {
            putNextEntry(file, params);
        } catch (ZipException x) {
            throw new a_2(x);
        }
    }

    /** closeEntry */
    public void a() throws IOException, a_2 {
        try {
            closeEntry();
        } catch (ZipException x) {
            throw new a_2(x);
        }
    }

    /** finish */
    public void b() throws IOException, a_2 {
        try {
            finish();
        } catch (ZipException x) {
            throw new a_2(x);
        }
    }
}
