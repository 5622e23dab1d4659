/*
 * Stand-in for jcifs' SmbException (jcifs.smb.SmbException). The SmbFile stand-in throws it in
 * place of each SmbException jcifs 1.3.17 throws, which it carries as its cause.
 */
package c.d;

import jcifs.smb.SmbException;

public class bb extends SmbException {

    bb(SmbException cause) {
        super(cause.getNtStatus(), false);
        initCause(cause);
    }

    @Override
    public String getMessage() {
        return getCause().getMessage();
    }
}
