/*
 * Robolectric tests of PluginClass's public calls. The first test checks that getParameters toasts
 * each stored setting only after debug is turned on. The other two open WebViewActivity through
 * loadUrl, once from a given activity and once through UnityPlayer.currentActivity. They then
 * check the loaded URL and what a back press does.
 */
package com.dorlanix;

import static com.dorlanix.PlayServicesSide.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dorlanix.activity.WebViewActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginClassTest {

    @Test
    public void getParametersShowsEachStoredSettingOnlyWithDebugOn() {
        PluginClass.setLocationUrl(app(), "http://localhost:9/location", 25, 60);
        PluginClass.getParameters(app());
        // Debug is off by default, so storing settings alone shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        PluginClass.setDebug(app(), true);
        PluginClass.getParameters(app());
        // Six toasts, one per setting; DeviceToken and LatLng show empty because neither was
        // stored.
        assertEquals(6, ShadowToast.shownToastCount());
        for (String shown : new String[]{"Debug >>>>>true", "DeviceToken >>>>>", "Distance >>>>>25",
                "LocationUrl >>>>>http://localhost:9/location", "Interval >>>>>60", "LatLng >>>>>"})
            assertTrue(shown, ShadowToast.showedToast(">> Plugin Class >>" + shown));
    }

    private static WebViewActivity openWebView(Activity from) {
        // Takes the intent that loadUrl started from this activity and builds WebViewActivity with
        // it, consuming that intent.
        Intent started = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    @Test
    public void loadUrlShowsThePageAndBackTellsUnityAndCloses() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PluginClass.loadUrl(game, "https://example.org/page");
        WebViewActivity activity = openWebView(game);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The back press must report to Unity; the message is read back as the first log under the
        // UnityPlayer tag.
        assertEquals("WebView.CallBack()", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void loadUrlThroughUnitysActivityWithNoUrlLoadsNothing() {
        // The one-argument loadUrl takes its activity from this static field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginClass.loadUrl("");
        WebViewActivity activity = openWebView(UnityPlayer.currentActivity);
        // An empty URL opens the page but loads nothing.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Hello From Android Plugin", PluginClass.getPluginText());
    }
}
