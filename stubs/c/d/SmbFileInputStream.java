/*
 * Stand-in for jcifs' SmbFileInputStream (jcifs.smb.SmbFileInputStream; the code also names it
 * c.d.be): the real jcifs 1.3.17 stream over the file the SmbFile stand-in holds.
 */
package c.d;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;

public class SmbFileInputStream extends jcifs.smb.SmbFileInputStream {

    public SmbFileInputStream(SmbFile file) throws SmbException, MalformedURLException, UnknownHostException {
        super(file.file);
    }
}
