/*
 * Stand-in for android-async-http's AsyncHttpResponseHandler
 * (com.loopj.android.http.AsyncHttpResponseHandler): the real android-async-http 1.4.9 handler,
 * which hands its callbacks on to the members the app overrides.
 */
package com.e.a.a;

import a.a.a.a.e_2;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

public abstract class c_2 extends AsyncHttpResponseHandler {

    /** onStart */
    public void c() {
    }

    /** onSuccess */
    public abstract void a(int statusCode, e_2[] headers, byte[] responseBody);

    /** onFailure */
    public abstract void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error);

    /** onRetry */
    public void a(int retryNo) {
    }

    @Override
    public void onStart() {
        c();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        a(statusCode, copy(headers), responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        a(statusCode, copy(headers), responseBody, error);
    }

    @Override
    public void onRetry(int retryNo) {
        a(retryNo);
    }

    private static e_2[] copy(Header[] headers) {
        if (headers == null) return null;
        e_2[] result = new e_2[headers.length];
        for (int i = 0; i < headers.length; i++) {
            result[i] = new e_2(headers[i]);
        }
        return result;
    }
}
