/*
 * Stand-in for zip4j's ZipException (net.lingala.zip4j.exception.ZipException). The zip4j
 * stand-ins throw it in place of each ZipException zip4j 1.3.2 throws, which it carries as its
 * cause.
 */
package net.a.a.c;

import net.lingala.zip4j.exception.ZipException;

public class a_2 extends ZipException {

    public a_2(ZipException cause) {
        super(cause.getMessage(), cause, cause.getCode());
    }
}
