/*
 * Debug output helpers and two device queries. showToast and the three-argument showError check
 * the stored debug flag on every call. The remaining log helpers write unconditionally.
 */
package com.dorlanix.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

/**
 * Debug output and device checks. Toasts and the Context-taking showError appear only while the
 * debug setting is on; the other logs always appear.
 */
public class Utils {

    public static void showToast(Context context, String message) {
        if (SharedPreference.getDebug(context))
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike the two-argument overload, this logs only while the debug setting is on.
     */
    public static void showError(Context context, String tag, String message) {
        if (SharedPreference.getDebug(context))
            Log.e(tag, message);
    }

    public static void showError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void printLog(String tag, String message) {
        Log.d(tag, message);
    }

    public static void println(String message) {
        System.out.println(message);
    }

    /**
     * Matches on fully qualified class name; on newer Android versions getRunningServices lists
     * only the app's own services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null info, which counts as not connected.
        return info != null && info.isConnected();
    }
}
