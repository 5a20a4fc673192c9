/*
 * Runs HTTP GET requests off the main thread through JieLoader and reports to a JieResponse on the
 * main thread. load() does the request and stores either the UTF-8 body or a failure text in the
 * loader's fields; complete() then calls onSuccess with the body or onFailure with the text. Each
 * URL's scheme and host can be swapped for another by a system property.
 */
package com.evsafen.ui.util;

import com.evsafen.ui.handler.JieResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class JieHttpClient {

    /**
     * When the system property jie.http.host is set (e.g. http://127.0.0.1:8089), it replaces the
     * scheme and host of every URL, so that requests reach a server on this machine.
     */
    private static final String HOST_PROPERTY = "jie.http.host";

    public static void get(String url, Map<String, String> headers, JieResponse response) {
        get(url, headers, response, 10000);
    }

    // GET：2xx回傳內文，其餘為失敗
    public static void get(final String url, final Map<String, String> headers, final JieResponse response, final int timeoutMillis) {
        new JieLoader() {
            // body decides the outcome: success whenever it is set, and message is used only when
            // body stays null.
            private String body = null;
            private String message = null;

            @Override
            public void load() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(getHostURL(url)).openConnection();
                    connection.setConnectTimeout(timeoutMillis);
                    connection.setReadTimeout(timeoutMillis);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // getResponseCode sends the request, so the headers must be set before it.
                    int code = connection.getResponseCode();
                    if (code >= 200 && code < 300) {
                        // A 2xx with an empty body still succeeds, since body is then an empty
                        // string, not null.
                        body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    } else {
                        // A 404, for one, gives the failure text "HTTP 404".
                        message = "HTTP " + code;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Connect, read and timeout errors become the exception's text.
                    message = e.toString();
                }
            }

            @Override
            public void complete() {
                if (body != null) {
                    response.onSuccess(body);
                } else {
                    response.onFailure(message);
                }
            }
        };
    }

    private static String getHostURL(String url) {
        // Read on every call, so setting the property takes effect for the next request.
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.equals("")) {
            return url;
        }
        return host + url.replaceFirst("^[A-Za-z]+://[^/?#]*", "");
    }
}
