/*
 * Exercises Share and Save QR on the ingredient, product, grouping and provider detail screens.
 * The tests visit these screens by index 0 to 3 through parallel arrays of screen class, item id,
 * title view, expected name and button ids. open builds a screen for an id and returns it once its
 * title has loaded, and sharedText unwraps the chooser that a share started. MediaStoreProvider
 * takes the media store's place, so saved QR images land in the cache directory, where the test
 * decodes them. Storage permission is granted before sharing and saving; the last test withholds
 * it and checks that nothing is shared or stored.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Share and Save QR on the four detail screens. */
public class ShareAndQrTest extends AppTestCase {

    /** The device's media store, as far as the app uses it: inserted rows and the files written to them. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every inserted row in order; a row's index is also the id in the Uri returned for it and
         * the number in its file name.
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Backing file for a row: row 0 is media-0 in the app's cache directory, so the test reads
         * back what the app wrote for that insert.
         */
        File file(int row) {
            return new File(getContext().getCacheDir(), "media-" + row);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        // Nothing else is called by the app.
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Index i in each array below describes the same screen, and the link type asserted in the
     * tests is i + 1.
     */
    private static final Class<?>[] SCREENS = {IngredientDetailsActivity.class, ProductDetailsActivity.class, GroupingDetailsActivity.class, ProviderDetailsActivity.class};
    private static final String[] IDS = {"101", "201", "301", "401"};
    private static final int[] TITLES = {R.id.activityIngredientDetailsTitleTV, R.id.activityProductDetailsTitleTV, R.id.activityGroupingTitleTV, R.id.activityProviderDetailsTitleTV};
    /**
     * Expected title prefixes, including non-ASCII text for the ingredient.
     */
    private static final String[] NAMES = {"A\u015bvagandh\u0101", "Triphala Churna", "Triphala", "Green Valley Herbals"};
    private static final int[] SHARE = {R.id.activityIngredientDetailsShareIV, R.id.activityProductDetailsShareIV, R.id.activityGroupingShareIV, R.id.activityProviderDetailsShareIV};
    private static final int[] QR = {R.id.activityIngredientDetailsDownloadQRLL, R.id.activityProductDetailsDownloadQRLL, R.id.activityGroupingDownloadQRLL, R.id.activityProviderDetailsDownloadQRLL};

    /**
     * Builds the screen with the item id as the "id" extra and returns it once the title starts
     * with the expected name, so buttons are tapped only after the item has loaded.
     */
    private static Activity open(int screen, String id, String name) {
        @SuppressWarnings("unchecked")
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) SCREENS[screen], new Intent().putExtra("id", id)).setup().get();
        TextView title = a.findViewById(TITLES[screen]);
        waitFor(() -> title.getText().toString().startsWith(name));
        return a;
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String sharedText() {
        // Share goes through a chooser that wraps a plain-text ACTION_SEND; the shared body is the
        // text extra of that send intent.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsFieldsAndLinkOnEachScreen() {
        signIn(R.id.activityLoginGoogleCV);
        grantStorage();
        // Each body lists the item's fields one per line and ends with the item's link; the
        // product and provider bodies also carry an image address.
        String[] expected = {
                "Withania somnifera (L.) Dunal\nAshwagandha\nIndian Ginseng\nRoot\nhttp://herbindex.example?type=1&id=101",
                "Triphala Churna\nContext : Digestive care\nProvider : Green Valley Herbals\nhttps://core.herbindex.example/media/triphala-churna.jpg\nhttp://herbindex.example?type=2&id=201",
                "Triphala\nGroup of three fruits\nhttp://herbindex.example?type=3&id=301",
                "Green Valley Herbals\nMaker of classical powders\nhttps://core.herbindex.example/media/green-valley-logo.png\nhttp://herbindex.example?type=4&id=401"};
        for (int i = 0; i < 4; i++) {
            tap(word(open(i, IDS[i], NAMES[i]).findViewById(SHARE[i])));
            assertEquals(expected[i], sharedText());
        }
        // A proprietary product says so.
        tap(word(open(1, "203", "Vital Rasayana Tablets").findViewById(SHARE[1])));
        // Item 203 is a second product, whose body carries a "Proprietary product" line after the
        // name.
        assertTrue(sharedText().startsWith("Vital Rasayana Tablets\nProprietary product\nContext : General vitality\n"));
    }

    @Test
    public void saveQrStoresDecodableCodeOnEachScreen() throws Exception {
        // Registers the provider under the media store authority, so the app's inserts land in
        // media.rows.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        signIn(R.id.activityLoginGoogleCV);
        grantStorage();
        for (int i = 0; i < 4; i++) {
            // Reset so that the toast checked below is the one from this screen's save.
            ShadowToast.reset();
            tap(open(i, IDS[i], NAMES[i]).findViewById(QR[i]));
            // One row per screen so far, so row i and file i belong to screen i.
            assertEquals(i + 1, media.rows.size());
            String fileName = media.rows.get(i).getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            assertTrue(fileName, fileName.startsWith(NAMES[i] + "_Dravya_QR_") && fileName.endsWith(".jpg"));
            assertEquals("image/jpg", media.rows.get(i).getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QR code downloaded successfully\n"));

            // The file written for row i must decode as a 300-pixel-wide image whose QR text is
            // the same link that ends the shared body.
            Bitmap saved = BitmapFactory.decodeFile(media.file(i).getPath());
            assertEquals(300, saved.getWidth());
            int[] pixels = new int[saved.getWidth() * saved.getHeight()];
            saved.getPixels(pixels, 0, saved.getWidth(), 0, 0, saved.getWidth(), saved.getHeight());
            // zxing reads the bitmap's pixels through a luminance source and a hybrid binarizer.
            String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(saved.getWidth(), saved.getHeight(), pixels)))).getText();
            assertEquals("http://herbindex.example?type=" + (i + 1) + "&id=" + IDS[i], link);
        }
    }

    @Test
    public void withoutStoragePermissionShareAndQrAskForIt() {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        signIn(R.id.activityLoginGoogleCV);
        for (int i = 0; i < 4; i++) {
            Activity a = open(i, IDS[i], NAMES[i]);
            for (int button : new int[]{SHARE[i], QR[i]}) {
                // Apart from the grouping share, each of the seven taps must trigger a request.
                if (button == R.id.activityGroupingShareIV) continue; // the grouping screen shares without asking
                tap(word(a.findViewById(button)));
                // Each request must use request code 1 and carry write storage as its second
                // permission.
                ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
                assertEquals(1, request.requestCode);
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
            }
        }
        // Drains every started activity; none may be a share chooser, and no media row may have
        // been inserted.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(0, media.rows.size());
    }
}
