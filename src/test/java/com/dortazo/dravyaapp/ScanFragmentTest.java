/*
 * Tests the scan page of MainActivity: its camera permission request and the QR codes it accepts.
 * The request uses code 123, and the result is delivered to MainActivity, which passes it on to
 * the page. A denial shows a toast and leaves no scanner, while a grant builds the scanner and
 * starts its preview. QR bitmaps made with QRGEncoder are fed straight into decodeFrame, so no
 * camera frames are involved. Links built from the WebConstants scheme and authority with types 1
 * to 4 open the matching details screen with the id as a string extra. Plain text, type 9 or a
 * foreign URL give the Invalid QR Code toast, a beep and a preview that keeps running. The last
 * test checks that after leaving, returning and recreating, the grant reaches the page now on
 * screen.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.fragments.ScanFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import androidmads.library.qrgenearator.QRGEncoder;

/** The scan page: the camera permission relayed by MainActivity and QR codes opening detail screens. */
public class ScanFragmentTest extends AppTestCase {

    /**
     * Runs before each test, because a ShadowMediaPlayer needs media info for its data source
     * before the beep can be prepared and played.
     */
    @Before
    public void playableBeep() {
        // The beep's raw resource plays as a short silent sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private CodeScannerView openScanPage(MainActivity main) {
        tap(word(main.findViewById(R.id.activityMainScanRL)));
        // A one-element array lets the lambda store the found fragment, since lambdas may only
        // capture effectively final locals.
        Fragment[] scan = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof ScanFragment && f.getView() != null) scan[0] = f;
            return scan[0] != null;
        });
        // Returns the scanner view of the page found, which the tests then decode into and check
        // for a scanner and a running preview.
        return scan[0].getView().findViewById(R.id.scanner_view);
    }

    private static void scan(CodeScannerView view, String text) throws Exception {
        // Encodes the text as a 300-pixel QR bitmap and decodes it directly; getScanner must
        // already be non-null here or the call fails.
        view.getScanner().decodeFrame(new QRGEncoder(text, null, "TEXT_TYPE", 300).encodeAsBitmap());
    }

    private static String link(int type, int id) {
        // For example link(2, 201) gives a URI with the WebConstants scheme and authority and the
        // query type=2&id=201.
        return new Uri.Builder().scheme(WebConstants.SCHEME).authority(WebConstants.AUTHORITY)
                .appendQueryParameter("type", String.valueOf(type)).appendQueryParameter("id", String.valueOf(id)).toString();
    }

    @Test
    public void permissionRelayedByMainStartsScannerAndCodeOpensDetailScreen() throws Exception {
        MainActivity main = startSignedIn();
        CodeScannerView view = openScanPage(main);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The page asks with code 123, and the relay calls below pass the same code back.
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The result goes to the activity, not to the fragment, so MainActivity's relay is what
        // gets exercised.
        main.onRequestPermissionsResult(123, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(view.getScanner());

        // Granted on the application first, so a permission check made by the page agrees with the
        // granted result delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(123, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> view.getScanner() != null && view.getScanner().isPreviewActive());

        Class<?>[] screens = {IngredientDetailsActivity.class, ProductDetailsActivity.class,
                GroupingDetailsActivity.class, ProviderDetailsActivity.class};
        int[] ids = {101, 201, 301, 401};
        // Type t maps to screens[t - 1] and ids[t - 1]; for t = 3 a link with id 301 must open
        // GroupingDetailsActivity with extra "301".
        for (int type = 1; type <= 4; type++) {
            scan(view, link(type, ids[type - 1]));
            Intent opened = nextStarted();
            assertStarted(screens[type - 1].asSubclass(Activity.class), opened);
            assertEquals(String.valueOf(ids[type - 1]), opened.getStringExtra("id"));
            tap(view);
        }
    }

    @Test
    public void codesWithoutAppLinkAreRejectedAndPreviewRestarts() throws Exception {
        // Granted beforehand, the page builds the scanner itself and previews once resumed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CodeScannerView granted = openScanPage(startSignedIn());
        waitFor(() -> granted.getScanner() != null && granted.getScanner().isPreviewActive());
        CodeScanner scanner = granted.getScanner();
        List<ShadowMediaPlayer> beeps = new ArrayList<>();
        // Registered only after the page is up, so the list collects the players created during
        // the loop; the newest must be STARTED.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
        // Three rejected codes: text with no link, an app link with the unknown type 9, and a URL
        // of another host.
        for (String code : new String[]{"Ashwagandha", link(9, 101), "https://video.example/watch?id=77&mimetype=mp4"}) {
            // Resetting the toasts makes the assertion read this code's toast rather than one left
            // by the previous code.
            ShadowToast.reset();
            scan(granted, code);
            assertEquals("Invalid QR Code", ShadowToast.getTextOfLatestToast());
            assertTrue(scanner.isPreviewActive());
            assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(beeps.size() - 1).getState());
            // A rejected code starts no activity.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void scanPageOpenedTwiceThenTurnedListensOnlyOnTheTurnedScreen() throws Exception {
        // Opened, left for home, opened again and turned: the camera grant reaches only the page on screen.
        freshBroadcasts();
        // Built through a controller so the activity can be recreated later in the test.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signIn(R.id.activityLoginGoogleCV)).setup();
        CodeScannerView first = openScanPage(main.get());
        tap(word(main.get().findViewById(R.id.activityMainHomeRL)));
        // Letting the scroll of the first page's view settle completes the move home before the
        // page is opened again.
        settleScrolls(first);
        HomeFragmentTest.loadedHome(main.get());
        openScanPage(main.get());
        // Recreating replaces the activity and its fragments; the grant below is delivered to the
        // new activity, and the scanner must appear on the page found after it.
        main.recreate();
        CodeScannerView view = openScanPage(main.get());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.get().onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> view.getScanner() != null && view.getScanner().isPreviewActive());
    }
}
