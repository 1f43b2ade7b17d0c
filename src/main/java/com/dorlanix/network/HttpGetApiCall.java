package com.dorlanix.network;

/**
 * Sends a GET to a URL off the main thread and hands the answer to a listener on the main thread.
 */
public class HttpGetApiCall {

    public interface OnApiCallCompleteListener extends HttpApiCall.OnApiCallCompleteListener {
    }

    public static class ApiCall extends HttpApiCall.ApiCall {

        public ApiCall(OnApiCallCompleteListener listener) {
            super(null, listener);
        }
    }
}
