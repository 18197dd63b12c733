/*
 * Runnable that holds one JSON request's url, method, body, callback and response object, and on
 * run hands them all to MainActivity.requestJsonInternal.
 */
package com.fennenor.chengdu;

import org.json.JSONObject;

public final class RequestJsonTask implements Runnable {
    private final MainActivity activity;
    private final String url, method; private final JSONObject body; private final MainActivity.JsonCallback callback; private final JSONObject response;
    public RequestJsonTask(MainActivity activity, String url, String method, JSONObject body, MainActivity.JsonCallback callback, JSONObject response) {
        this.activity = activity; this.url = url; this.method = method; this.body = body; this.callback = callback; this.response = response;
    }
    /**
     * Every field, response included, is fixed at construction; run only forwards the fields.
     */
    @Override public void run() { activity.requestJsonInternal(url, method, body, callback, response); }
}
