/*
 * Stand-in for httpclient's Header (cz.msebera.android.httpclient.Header): a copy of a header
 * the real httpclient 4.3.6 received.
 */
package a.a.a.a;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

public class e_2 extends BasicHeader {

    public e_2(Header header) {
        super(header.getName(), header.getValue());
    }
}
