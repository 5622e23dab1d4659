/*
 * Stand-in for Commons Lang's StringEscapeUtils (org.apache.commons.lang.StringEscapeUtils):
 * hands on to commons-lang 2.6.
 */
package org.a.a.a;

import org.apache.commons.lang.StringEscapeUtils;

public class d {

    /** escapeHtml */
    public static String a(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }
}
