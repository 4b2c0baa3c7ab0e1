/*
 * Builds launch intents and notifications. On Android O and later it also registers the three
 * notification channels the notifications are posted to. createNotificationChannels must run
 * before notifications posted to these channels can appear on O and later. getNotificationWithView
 * picks the channel, icon and sound. generateNotification builds the notification and posts it
 * under an id given by the caller or read from preferences.
 */
package com.lannoren.appmakerstorenative.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.gcm.Prefs;

public class LauncherUtils {
    /**
     * Channel ids are kept by the system once created, so changing one of these strings creates a
     * new channel instead of renaming the old one.
     */
    public static final String GADGETS_UPDATE_CHANNEL = "com.mobilesapp.appLandBcompanygadgets_update_channel";
    public static final String AMS_NOTIFICATION_CHANNEL = "com.mobilesapp.appLandBcompanynotification_channel";
    public static final String AMS_MUTED_NOTIFICATION_CHANNEL = "com.mobilesapp.appLandBcompanymuted_notification_channel";

    /**
     * SINGLE_TOP reuses MainActivity when it is already on top of the stack; it then gets the
     * intent through onNewIntent.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * A generic view intent; the system picks the app that handles the URL's scheme.
     */
    public static Intent getLaunchIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    public static void createNotificationChannels(Context context) {
        // Channels only exist from Android O on, so earlier versions skip this. Creating a channel
        // that already exists does not reset the user's settings for it, so calling this more than
        // once is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel importantChannel = new NotificationChannel(
                    AMS_NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(importantChannel);
            // The muted and gadget-update channels use low importance with vibration turned off.
            // Notifications sent to them make no sound and do not interrupt.
            NotificationChannel notificationChannel = new NotificationChannel(
                    AMS_MUTED_NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationChannel gadgetsUpdateNotificationChannel = new NotificationChannel(
                    GADGETS_UPDATE_CHANNEL, context.getString(R.string.notification_updating_gadgets), NotificationManager.IMPORTANCE_LOW);
            gadgetsUpdateNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(gadgetsUpdateNotificationChannel);
        }

    }

    /**
     * Builds an auto-cancelling notification with sound on the default channel.
     */
    public static NotificationCompat.Builder getNotificationWithView(Context context, String msg, String title, PendingIntent contentIntent) {
        return getNotificationWithView(context, msg, title, contentIntent, 0, false);
    }

    /**
     * Builds an auto-cancelling notification on the default channel, or on the muted one when
     * isSilent is set; falls back to the launcher icon when iconResId is 0.
     */
    protected static NotificationCompat.Builder getNotificationWithView(Context context, String msg, String title, PendingIntent contentIntent,
                                                                     int iconResId, boolean isSilent) {
        Log.i("LOG", "notification");
        // For example, iconResId 0 gives R.mipmap.ic_launcher, and any other value is used as it
        // is.
        final int icon = iconResId == 0 ? R.mipmap.ic_launcher : iconResId;

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // From Android O the channel decides the sound, so a silent notification goes to the muted
        // channel; before O it is silent because no sound is attached.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, isSilent ? AMS_MUTED_NOTIFICATION_CHANNEL : AMS_NOTIFICATION_CHANNEL)
                .setTicker(title)
                .setContentText(msg)
                .setContentTitle(title)
                .setSmallIcon(icon);
        if (!isSilent) {
            mBuilder.setSound(alarmSound);
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        return mBuilder;
    }

    public static void generateNotification(Context context, String msg, String title, PendingIntent contentIntent,
                                            boolean isSilent, int notificationId) {
        // An id of -1 means the id is read from the stored "notificationID" preference, which
        // defaults to 0. Each such call posts under that same id and replaces the notification
        // already shown there.
        int notificationID = notificationId == -1 ? Prefs.INSTANCE.get(context).getInt("notificationID", 0) : notificationId;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = getNotificationWithView(context, msg, title, contentIntent,
                0, isSilent);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(notificationID, notification);
    }

    /**
     * Returns the private preference file "notification_prefs". generateNotification reads its id
     * through Prefs.INSTANCE, not through this method.
     */
    protected static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE);
    }
}
