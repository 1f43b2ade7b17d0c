/*
 * Handles each start intent on IntentService's worker thread by reading a URL from the
 * "KEY_GET_URL" extra and sending a GET request to it through HttpGetApiCall. The reply's code and
 * body are only logged; nothing is returned to the sender or stored.
 */
package com.dorlanix.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dorlanix.network.HttpGetApiCall;
import com.dorlanix.utils.Utils;

public class ManageSessionIntentService extends IntentService {
    private static String TAG = "ManageSessionIntentService";

    public ManageSessionIntentService() {
        super("ManageSessionIntentService");

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            // A null intent throws here and is caught below, so the request is skipped.
            String getUrl = intent.getStringExtra("KEY_GET_URL");
            if (getUrl != null)
                sendApiCall(getUrl);
            else
                Utils.showError(TAG, ">>>>> Url is empty.");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }



    // Sending Api Request
    private void sendApiCall(String url) {
        // Without a network the request is dropped, not retried.
        if (Utils.isNetworkAvailable(this)) {
            HttpGetApiCall.ApiCall apiCall = new HttpGetApiCall.ApiCall(new HttpGetApiCall.OnApiCallCompleteListener() {
                @Override
                public void onApiCallComplete(int responseCode, String responseJsonData) {
                    Log.e(TAG, ">>>>> responseCode " + responseCode);
                    Log.e(TAG, ">>>>> response " + responseJsonData);
                }
            });
            apiCall.execute(url);
        } else
            Utils.showError(TAG, ">>>>> No Internet Connection");
    }

}
