/*
 * Stand-in for Commons Lang's ArrayUtils (org.apache.commons.lang.ArrayUtils): hands on to
 * commons-lang 2.6.
 */
package org.a.a.a;

import org.apache.commons.lang.ArrayUtils;

public class a_2 {

    /** reverse(byte[]) */
    public static void a(byte[] array) {
        ArrayUtils.reverse(array);
    }
}
