/*
 * Sends a blocking form-encoded POST and returns the whole response body as one string. The URL is
 * the base and the action joined by plain concatenation, so exactly one of them should carry the
 * separating '/'.
 */
package com.bravalio.platform.android.config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class XinydNetwork {
    // POSTs the params, form-encoded, to url + action and returns the answer's body.
    public static String makeRequest(String url, HashMap<String, String> params, String action) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only values are URL-encoded and keys go in as given; field order follows HashMap
            // iteration, which is unspecified.
            body.append(body.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url + action).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // For HTTP error statuses getInputStream throws IOException, so the caller gets the
        // exception instead of an error body.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the entire stream a single token; an empty body has no token
            // and gives "".
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
