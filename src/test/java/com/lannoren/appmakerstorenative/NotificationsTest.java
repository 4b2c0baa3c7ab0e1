package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lannoren.appmakerstorenative.gadgets.radio.MediaStreamingService;
import com.lannoren.appmakerstorenative.utils.LauncherUtils;
import com.lannoren.server.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        Host.runStartedServices();
        // The update runs off the main thread; the main looper stays still, so the notification stays until looked at.
        for (int i = 0; i < 250 && shadowOf(notifications).getNotification(GadgetUpdateService.NOTIFICATION_ID) == null; i++) Thread.sleep(20);
        Notification update = shadowOf(notifications).getNotification(GadgetUpdateService.NOTIFICATION_ID);
        assertEquals(LauncherUtils.GADGETS_UPDATE_CHANNEL, update.getChannelId());
        assertNotNull(notifications.getNotificationChannel(update.getChannelId()));
    }

    @Test
    public void theRadioNotificationShowsItsActions() {
        String url = "http://radio.example/stream";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.startService(MediaStreamingService.getPlayIntent(app, url, "Demo FM"));
        assertTrue(Host.runUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(10);
            return n != null && n.actions != null && n.actions.length == 2;
        }, 5000));
        Notification playing = shadowOf(notifications).getNotification(10);
        assertEquals("Pause", playing.actions[0].title.toString());
        assertEquals("Stop", playing.actions[1].title.toString());
        assertEquals(LauncherUtils.AMS_MUTED_NOTIFICATION_CHANNEL, playing.getChannelId());
        assertNotNull(notifications.getNotificationChannel(playing.getChannelId()));
    }
}
