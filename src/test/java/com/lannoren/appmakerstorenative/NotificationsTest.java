/*
 * Robolectric tests that read posted notifications back from the shadow NotificationManager. They
 * cover the gadget update's notification, a silent one, and the radio gadget's playback
 * notification as its Pause, Play and Stop actions are fired. Each test checks the channel a
 * notification names, and two of them also check that the channel was created.
 */
package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.lannoren.appmakerstorenative.gadgets.radio.RadioLauncherUtils;
import com.lannoren.appmakerstorenative.utils.LauncherUtils;
import com.lannoren.server.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule public ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void theUpdateNotificationIsPostedOnItsChannel() throws InterruptedException {
        GadgetUpdateService.Companion.start(app, null);
        // Robolectric only records a started service, so the queued start is run here through
        // Host.
        Host.runStartedServices();
        // The update runs off the main thread; the main looper stays still, so the notification stays until looked at.
        for (int i = 0; i < 250 && shadowOf(notifications).getNotification(GadgetUpdateService.NOTIFICATION_ID) == null; i++) Thread.sleep(20);
        // The loop gives up after 250 tries of 20 ms, about five seconds; a notification still
        // missing then fails on getChannelId.
        Notification update = shadowOf(notifications).getNotification(GadgetUpdateService.NOTIFICATION_ID);
        assertEquals(LauncherUtils.GADGETS_UPDATE_CHANNEL, update.getChannelId());
        // getNotificationChannel returns null for a channel that was never created, so this checks
        // the channel was registered and not only named.
        assertNotNull(notifications.getNotificationChannel(update.getChannelId()));
    }

    @Test
    public void aSilentNotificationIsPostedOnTheMutedChannel() {
        // 7 is the id the notification is then looked up by.
        LauncherUtils.generateNotification(app, "Your order is ready", "Shop", null, true, 7);
        assertEquals(LauncherUtils.AMS_MUTED_NOTIFICATION_CHANNEL, shadowOf(notifications).getNotification(7).getChannelId());
    }

    @Test
    @Config(qualifiers = "h3000dp")
    public void tappingTheRadioPlaysItsStreamUnderTheNotification() throws PendingIntent.CanceledException {
        // ShadowMediaPlayer plays only data sources registered in advance. This one is the radio
        // stream under the lannoren.api property, 60000 ms long and ready without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(System.getProperty("lannoren.api") + "/streams/radio.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        RecyclerView list = HomeScreenTest.launch().findViewById(R.id.rvGadgets);
        // The 1 added to the title's index skips the untitled first child, as in HomeScreenTest.
        list.getChildAt(1 + HomeScreenTest.titles(list).indexOf("Radio")).performClick();
        assertTrue(Host.runUntil(() -> radio("Playing") != null, 5000));
        Notification playing = radio("Playing");
        assertEquals("Radio", String.valueOf(playing.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Pause", playing.actions[0].title.toString());
        assertEquals("Stop", playing.actions[1].title.toString());
        assertEquals(LauncherUtils.AMS_MUTED_NOTIFICATION_CHANNEL, playing.getChannelId());
        assertNotNull(notifications.getNotificationChannel(playing.getChannelId()));

        // Sending the action's PendingIntent does what tapping Pause on the notification would.
        playing.actions[0].actionIntent.send();
        assertTrue(Host.runUntil(() -> radio("Paused") != null, 5000));
        assertEquals("Play", radio("Paused").actions[0].title.toString());

        radio("Paused").actions[1].actionIntent.send();
        assertTrue(Host.runUntil(() -> shadowOf(notifications).getNotification(RadioLauncherUtils.PLAY_NOTIFICATION_ID) == null, 5000));
    }

    /** The radio's notification, if it tells this state. */
    private Notification radio(String state) {
        // Returns null both when nothing is posted under the play id and when the posted text
        // names another state, so a wait can poll for one state.
        Notification n = shadowOf(notifications).getNotification(RadioLauncherUtils.PLAY_NOTIFICATION_ID);
        return n != null && state.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) ? n : null;
    }
}
