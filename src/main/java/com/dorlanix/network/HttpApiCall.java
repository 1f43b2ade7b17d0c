/*
 * Runs one HTTP request on an AsyncTask and reports the status code and body to a listener.
 * doInBackground builds a form-encoded POST body from the params when they are given; otherwise it
 * leaves the connection's default GET. It reads either the success or the error stream into a
 * UTF-8 string and stores the code and body in fields. onPostExecute then reads those fields on
 * the main thread. A failure is only logged, so the listener still receives whatever the fields
 * held at that point.
 */
package com.dorlanix.network;

import android.os.AsyncTask;

import com.dorlanix.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Posts form parameters to a URL off the main thread and hands the answer to a listener on the
 * main thread.
 */
public class HttpApiCall {

    private static final String TAG = "HttpApiCall";

    public interface OnApiCallCompleteListener {
        /** Called on every outcome; a failed connection gives code -1 and no body. */
        void onApiCallComplete(int responseCode, String responseJsonData);
    }

    public static class ApiCall extends AsyncTask<String, Void, Void> {

        private final Hashtable params;
        private final OnApiCallCompleteListener listener;
        /**
         * Stays -1 when the request fails before a status is read, which is how the listener tells
         * a failed connection apart.
         */
        private int responseCode = -1;
        /**
         * Stays null when the request fails or the connection gives no stream to read.
         */
        private String response;

        /** With params the call is a form-encoded POST; without, a GET. */
        public ApiCall(Hashtable params, OnApiCallCompleteListener listener) {
            this.params = params;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                // Only urls[0] is read, so execute must be given at least one URL.
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                if (params != null) {
                    StringBuilder body = new StringBuilder();
                    // Hashtable order is unspecified, so the parameters may appear in any order in
                    // the body. For example, {a=1, b="x y"} can give "a=1&b=x+y", because
                    // URLEncoder turns a space into '+'.
                    for (Object entry : params.entrySet()) {
                        Map.Entry e = (Map.Entry) entry;
                        if (body.length() > 0)
                            body.append('&');
                        body.append(URLEncoder.encode(e.getKey().toString(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
                    }
                    // The method and output flag must be set before getOutputStream opens the
                    // connection.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the stream here finishes the body before getResponseCode waits for
                    // the answer.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                }
                // For a GET this call is what sends the request.
                responseCode = connection.getResponseCode();
                // A status of 400 or more has its body on the error stream, which can be null; in
                // that case response stays null.
                InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                    in.close();
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    response = bytes.toString("UTF-8");
                }
            } catch (IOException e) {
                Utils.showError(TAG, "Call to " + urls[0] + " failed: " + e);
            } finally {
                // Runs on success and on failure, releasing the connection either way.
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground returns, so the fields it reads are
            // complete; listener must not be null.
            listener.onApiCallComplete(responseCode, response);
        }
    }
}
