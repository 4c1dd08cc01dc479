/*
 * Receives the body of a request answered with HTTP 200, together with that code.
 */
package com.zaltavik.analysis.http;

public interface RequestCallback {
    void onComplete(String result, int code);
}
