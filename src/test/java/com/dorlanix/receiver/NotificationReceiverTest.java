/*
 * Taps the demo push under Robolectric by sending its content intent, then checks the
 * launched-from-notification flag and the activity that the tap started. The flag is cleared
 * between the two rounds, so the second round, posted through the no-argument launchDemoPush, has
 * to set it again.
 */
package com.dorlanix.receiver;

import static com.dorlanix.PlayServicesSide.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorlanix.PlayServicesSide;
import com.dorlanix.PluginClass;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    /**
     * The demo push is looked up by its id, 22, in the shadow notification manager.
     */
    private static Notification demo() {
        return shadowOf(PlayServicesSide.notificationManager()).getNotification(22);
    }

    @Test
    public void tapOnTheDemoPushOpensTheGameAndSetsTheLaunchedFlag() throws Exception {
        // Registers a launcher activity for the package so the tap has a game activity to resolve
        // to; the later assertion expects exactly this component.
        ComponentName game = new ComponentName(app(), "com.unity3d.player.UnityPlayerActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(game, launcher);

        PluginClass.launchDemoPush(app());
        assertEquals("Demo", demo().extras.getString(Notification.EXTRA_TITLE));
        demo().contentIntent.send();
        PlayServicesSide.idle();

        assertTrue(PluginClass.isAppLaunchedFromNotification(app()));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(game, opened.getComponent());
        // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from outside an
        // activity context.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        PluginClass.resetAppLaunchedVariable(app());
        assertFalse(PluginClass.isAppLaunchedFromNotification(app()));

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, a failed second push would leave the first Demo notification under id 22,
        // and the tap below would still pass.
        PlayServicesSide.notificationManager().cancelAll();
        PluginClass.launchDemoPush();
        demo().contentIntent.send();
        PlayServicesSide.idle();
        assertTrue(PluginClass.isAppLaunchedFromNotification(app()));
    }
}
