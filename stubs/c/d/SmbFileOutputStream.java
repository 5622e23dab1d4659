/*
 * Stand-in for jcifs' SmbFileOutputStream (jcifs.smb.SmbFileOutputStream; the code also names it
 * c.d.bf): the real jcifs 1.3.17 stream over the file the SmbFile stand-in holds.
 */
package c.d;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;

public class SmbFileOutputStream extends jcifs.smb.SmbFileOutputStream {

    public SmbFileOutputStream(SmbFile file, boolean append) throws SmbException, MalformedURLException, UnknownHostException {
        super(file.file, append);
    }
}
