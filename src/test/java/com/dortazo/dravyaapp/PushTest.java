/*
 * Drives FCMService under Robolectric from an incoming data message to what the user sees. The
 * message must post one notification whose title and body come from the payload, and whose tap
 * starts SplashActivity with every payload field in a JSON "data" extra. A pushType of 201 lights
 * the home screen's notification dot until the bell is tapped, while a 202 message carrying an
 * image shows the picture and leaves the dot hidden. Last, a new token is stored next to the
 * device id. The posted helper cancels what it reads, so each read sees only notifications posted
 * since the previous one.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.services.FCMService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** FCMService: the posted notification, its picture and tap, the "push" dot on home, and a new token. */
public class PushTest extends AppTestCase {

    /**
     * Wraps the fixed payload in a HashMap because Map.of is immutable and callers add keys such
     * as image; only pushType differs between calls.
     */
    private static Map<String, String> push(String type) {
        return new HashMap<>(Map.of("pushTitle", "New herb added", "pushBody", "Read about Ashwagandha", "pushType", type,
                "type", "Ingredient", "id", "101"));
    }

    /** The notifications posted since the last call (ids are time-based, so order says nothing). */
    private static List<Notification> posted() {
        // Reads through the Robolectric shadow of the system notification manager rather than a
        // real status bar.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Cancelling here empties the list for the next call; without it the second message's
        // posted().get(0) could return the first notification.
        manager.cancelAll();
        return all;
    }

    @Test
    public void messageNotifiesTapOpensSplashType201ShowsDotUntilBellAndTokenIsStored() throws Exception {
        // Home is loaded before any message so the dot exists and its GONE starting state can be
        // checked.
        View home = HomeFragmentTest.loadedHome(startSignedIn());
        View dot = home.findViewById(R.id.fragmentHomeNotificationColorCV);
        assertEquals(View.GONE, dot.getVisibility());
        // The service is built and created directly; onMessageReceived is then called by hand
        // instead of through a real delivery.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push("201")));
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        assertEquals("New herb added", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read about Ashwagandha", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Fires the notification's PendingIntent as a tap would, which puts the started intent
        // where nextStarted reads it.
        posted.get(0).contentIntent.send();
        Intent tap = nextStarted();
        assertStarted(SplashActivity.class, tap);
        JSONObject data = new JSONObject(tap.getStringExtra("data"));
        // Every payload key, including pushType and id, must come back unchanged, as a string,
        // from the JSON in the "data" extra.
        for (Map.Entry<String, String> e : push("201").entrySet()) assertEquals(e.getValue(), data.getString(e.getKey()));
        // The dot turns visible asynchronously after a 201 message, so the test polls instead of
        // asserting at once.
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        tap(home.findViewById(R.id.fragmentHomeNotificationLL));
        assertEquals(View.GONE, dot.getVisibility());
        assertStarted(NotificationListActivity.class, nextStarted());

        // A picture from the given URL; another type shows no dot.
        File png = File.createTempFile("push", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 6 PNG served through a file URI; the width check of 8 below proves this very
            // bitmap was decoded and attached as EXTRA_PICTURE.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, String> other = push("202");
        other.put("image", png.toURI().toString());
        service.onMessageReceived(new RemoteMessage(other));
        Notification notification = posted().get(0);
        assertEquals("New herb added", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(8, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // Runs everything pending on the main looper, so a dot update from the 202 message would
        // already have happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dot.getVisibility());

        service.onNewToken("token-42");
        // The token is read back through the shared SettingsDataSource, and the device id must
        // still equal DEVICE_ID.
        SettingsDataSource settings = SettingsDataSource.sharedInstance(service);
        assertEquals("token-42", settings.getFcmToken());
        assertEquals(DEVICE_ID, settings.getDeviceId());
    }
}
