/*
 * Receives Firebase Cloud Messaging events. A refreshed registration token is saved with the
 * device's Android ID through the settings data source. Each incoming data message becomes a
 * system notification that opens SplashActivity, with the whole payload passed as a JSON string
 * extra. A payload with a non-empty "image" URL gets its image downloaded and shown as a
 * big-picture notification; any other payload gets a big-text notification, and a "pushType" of
 * "201" also sends an in-app "push" broadcast. The data sources are fetched in onCreate, which the
 * framework calls before the callbacks that use them.
 */
package com.dortazo.dravyaapp.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.SplashActivity;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class FCMService extends FirebaseMessagingService implements WebConstants {

    /**
     * All builders and the channel share CHANNEL_ID. On an installed app, a different id creates a
     * second channel rather than renaming this one.
     */
    String CHANNEL_NAME = "Dravya";
    String CHANNEL_ID = "DravyaNotificationChannel";
    UserDataSource userDataSource;
    SettingsDataSource settingsDataSource;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both data sources are fetched once per service instance; onNewToken relies on
        // settingsDataSource being set here first.
        userDataSource = UserDataSource.sharedInstance(this);
        settingsDataSource = SettingsDataSource.sharedInstance(this);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // ANDROID_ID is the per-device identifier from secure settings; it is passed to the data
        // source together with the new token.
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        settingsDataSource.updateUserSettings(token, android_id);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // getData() is a map of strings, so every value, pushType included, arrives as a
            // string. A missing pushTitle or pushBody makes getString throw JSONException before
            // anything is posted. A missing pushType throws only after the notification is already
            // shown.
            JSONObject dataObject = new JSONObject(remoteMessage.getData());
            // isNull is true for both a missing key and a JSON null, so the image branch needs a
            // present, non-empty string. For example, "image":"" takes the text branch.
            if ((!dataObject.isNull("image")) && (!dataObject.getString("image").isEmpty())) {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(dataObject.getString("image").replace("\\", "")).openConnection().getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    System.out.println(e);
                }

                // The full payload goes to SplashActivity as the string extra "data".
                // FLAG_ACTIVITY_NEW_TASK is required because a service context has no task of its
                // own to start an activity in.
                Intent intent = new Intent(FCMService.this, SplashActivity.class);
                intent.putExtra("data", dataObject.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The request code comes from the clock, so each message gets a distinct
                // PendingIntent. If two intents were equal and shared a request code, the existing
                // PendingIntent, with the first message's extras, would be returned.
                PendingIntent resultIntent = PendingIntent.getActivity(
                        getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);

                // The millisecond clock is truncated to its low 32 bits, so the id can be
                // negative. Separate messages normally get separate notifications. Two messages in
                // the same millisecond share an id, and the second replaces the first.
                int notificationId = (int) System.currentTimeMillis();
                showNotificationWithImageIntent(dataObject.getString("pushTitle")
                        , dataObject.getString("pushBody")
                        , bitmap
                        , resultIntent
                        , notificationId);
            } else {
                Intent intent = new Intent(FCMService.this, SplashActivity.class);
                intent.putExtra("data", dataObject.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent resultIntent = PendingIntent.getActivity(
                        getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);

                int notificationId = (int) System.currentTimeMillis();
                showNotificationWithIntent(dataObject.getString("pushTitle")
                        , dataObject.getString("pushBody")
                        , resultIntent
                        , notificationId);
            }
            // This runs only after a notification was posted, and it matches only the exact string
            // "201". The broadcast has action "push" and no extras, and it reaches only receivers
            // registered with LocalBroadcastManager.
            if (dataObject.getString("pushType").equals("201")) {
                LocalBroadcastManager.getInstance(FCMService.this).
                        sendBroadcast(new Intent("push"));
            }
        } catch (Exception e) {
            // Any failure in the handler, including JSON errors, is logged and the message is
            // dropped without retry.
            Log.e("Error", Log.getStackTraceString(e));
        }
    }

    /**
     * Posts a text notification that opens resultIntent when tapped and is dismissed on tap. The
     * notificationId decides whether it replaces an earlier notification.
     */
    private void showNotificationWithIntent(String title, String text
            , PendingIntent resultIntent, int notificationId) {
        Notification notification;
        // Notification channels exist from Android 8.0 (API 26). Below that, the else branch only
        // posts the notification, and NotificationCompat ignores the channel id passed to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // The channel is rebuilt on every call. Registering an id that already exists keeps
            // the user's existing importance and sound settings.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.image_logo)
                    .setContentIntent(resultIntent)
                    .setChannelId(CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // If the notification service is unavailable, the notification is skipped without any
            // error.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(notificationId, notification);
            }

        } else {
            // This pre-Oreo builder has the same content but omits setChannelId.
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.image_logo)
                    .setContentIntent(resultIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true).build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Behaves like showNotificationWithIntent, except the expanded view is a BigPictureStyle
     * showing largeIconBitmap. The collapsed view still shows the title and text.
     */
    private void showNotificationWithImageIntent(String title, String text
            , Bitmap largeIconBitmap, PendingIntent resultIntent, int notificationId) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel matches the text variant's, so both kinds of message share one
            // user-controlled channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.image_logo)
                    .setContentIntent(resultIntent)
                    .setChannelId(CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(largeIconBitmap))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(notificationId, notification);
            }
        } else {
            // The pre-Oreo twin of the branch above: the same picture style, without a channel id.
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.image_logo)
                    .setContentIntent(resultIntent)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(largeIconBitmap))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Builds the same big-text notification as showNotificationWithIntent but sets no content
     * intent, so tapping it launches nothing.
     */
    private void showNotification(String title, String text, int notificationId) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);

            // The title, text, icon and defaults match the other builders, so notifications from
            // all three paths look alike apart from the tap action and the style.
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.image_logo)
                    .setChannelId(CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(notificationId, notification);
            }
        } else {
            // The pre-Oreo branch again leaves out the channel id and only posts.
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.image_logo)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
        }
    }
}
