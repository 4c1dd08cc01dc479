/*
 * Subclasses give the URL, the parameters or a raw body, and the method. execute counts one
 * attempt, marks the request running and sends it on a new thread. send builds the payload and
 * either writes it as the POST body or appends it as a query string. It reads the answer only on
 * HTTP 200, and only that answer reaches the callback. Failures and other codes are only logged,
 * so the owner learns the outcome through isRunning and getRetryTimes.
 */
package com.zaltavik.analysis.http;

import com.zaltavik.analysis.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request of the SDK. execute() sends it off the calling thread; only an HTTP 200 reaches
 * the callback, any other answer leaves the request to be sent again.
 */
public abstract class BaseRequest {

    /**
     * Used for both the connect and the read timeout, so each phase may wait up to 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private RequestCallback callback;
    /**
     * execute sets this on the caller's thread and the worker thread clears it, so volatile makes
     * each change visible to the other thread.
     */
    private volatile boolean running = false;
    private int attempts = 0;

    public abstract boolean canRetry();

    public abstract String getUrl();

    public abstract Map getParams();

    public abstract String getBody();

    public abstract boolean isPost();

    public abstract boolean needEncrypt();

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The number of attempts made so far.
     */
    public int getRetryTimes() {
        return attempts;
    }

    public void execute() {
        // Counted before the thread starts, so getRetryTimes includes an attempt still in flight:
        // after the first execute it is 1.
        attempts++;
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }).start();
    }

    private void send() {
        String result = null;
        int code = 0;
        try {
            // A non-null body takes precedence over params. getBody is called again below to pick
            // the content type, so it must return the same value each time. For example, params
            // {a=1, b="x y"} encode to "a=1&b=x+y".
            String data = getBody() != null ? getBody() : encode(getParams());
            // For GET the payload follows "?" even when it is empty, which gives "url?".
            String url = isPost() ? getUrl() : getUrl() + "?" + data;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (isPost()) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // A raw body goes out as plain text and encoded params go out as a form, both
                // declared UTF-8.
                connection.setRequestProperty("Content-Type", getBody() != null
                        ? "text/plain; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(data.getBytes("UTF-8"));
                out.close();
            }
            code = connection.getResponseCode();
            // Any other code, such as 204 or 500, leaves result null, so the callback is skipped
            // and only the log records the code.
            if (code == HttpURLConnection.HTTP_OK) {
                result = read(connection.getInputStream());
            }
            connection.disconnect();
        } catch (IOException e) {
            LogUtil.log("request to " + getUrl() + " failed: " + e);
        }
        // Cleared before the callback, so the callback already sees the request as not running.
        running = false;
        if (result != null) {
            // A callback must be set before execute; otherwise a 200 answer throws on the worker
            // thread.
            callback.onComplete(result, code);
        } else {
            LogUtil.log("request to " + getUrl() + " not done, code " + code + ", attempts " + attempts);
        }
    }

    /**
     * Pairs follow the map's iteration order. String.valueOf turns a null key or value into
     * "null".
     */
    private static String encode(Map params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Object entry : params.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
