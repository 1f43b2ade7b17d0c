/*
 * Starts the session call against a live GameServer and against a closed port, and reads the
 * service's log under its tag. On success the count from GameServer's answer shows up in the
 * second log entry; on failure the first entry reports response code -1.
 */
package com.dorlanix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorlanix.PlayServicesSide;
import com.dorlanix.PluginClass;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class ManageSessionIntentServiceTest {

    private static final String TAG = "ManageSessionIntentService";
    @Before
    public void setUp() {
        // The session calls here pass no context, so an activity is supplied through
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void sessionCallReachesTheServerAndItsAnswerIsLogged() throws Exception {
        GameServer server = new GameServer(0, Path.of("stubs/server/notifications.json"));
        try {
            PluginClass.startSessionApiCall(server.url());
            PlayServicesSide.runStartedService();
        } finally {
            server.stop();
        }
        assertEquals(1, server.sessions.get());
        // The first entry under the tag is the response-code line, so the answer body is the entry
        // at index 1.
        assertTrue(ShadowLog.getLogsForTag(TAG).get(1).msg.contains("\"sessions\":1"));
    }

    @Test
    public void sessionCallToNothingStillEndsInTheListener() throws Exception {
        int port;
        // The socket is bound to a free port and then closed, so the call goes to a port where
        // nothing is listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PluginClass.startSessionApiCall("http://localhost:" + port + "/");
        PlayServicesSide.runStartedService();
        assertEquals(">>>>> responseCode -1", ShadowLog.getLogsForTag(TAG).get(0).msg);
    }
}
