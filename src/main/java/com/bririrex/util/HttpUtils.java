/*
 * Sends a JSON body by HTTP POST on a new background thread and reports either the response text
 * or the exception to a callback on that same thread.
 */
package com.bririrex.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    public interface HttpCallbackListener {
        void onFinish(String response);

        void onError(Exception e);
    }

    /** POSTs the body on a thread of its own; the listener is called on that thread. */
    public static void post(final String url, final String body, final HttpCallbackListener listener) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                // Connecting and reading each give up after 8000 ms; a timeout reaches the
                // listener as an exception through onError.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // For an HTTP error status getInputStream throws, so such replies end in onError
                // with no body; an exception thrown by onFinish itself is also caught below and
                // passed to onError.
                try (InputStream in = connection.getInputStream()) {
                    listener.onFinish(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                listener.onError(e);
            }
        }).start();
    }
}
