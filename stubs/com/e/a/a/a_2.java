/*
 * Stand-in for android-async-http's AsyncHttpClient (com.loopj.android.http.AsyncHttpClient):
 * hands requests on to the real android-async-http 1.4.9 client.
 */
package com.e.a.a;

import com.loopj.android.http.AsyncHttpClient;

public class a_2 {

    private final AsyncHttpClient client = new AsyncHttpClient();

    /** get(String, ResponseHandlerInterface) */
    public void a(String url, c_2 handler) {
        client.get(url, handler);
    }
}
