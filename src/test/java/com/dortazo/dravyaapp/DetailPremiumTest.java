/*
 * Drives the ingredient, product and grouping detail screens under Robolectric to check what a
 * signed-in user sees with and without a stored subscription. Each test signs in, may store a
 * subscription, and then opens screens through open. open waits for the title text, so the details
 * answer has been applied before any assertion. Free users are checked for the subscription
 * dialog. Premium users are checked for the reference list and dialogs, the full-screen image and
 * bookmarks that a reopened screen still shows.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.wasabeef.fresco.processors.BlurPostprocessor;

/** Premium gates on the detail screens: references, reference chips, the ingredient image, bookmarks. */
public class DetailPremiumTest extends AppTestCase {

    /**
     * Builds and sets up the screen with the id extra, then waits until its title starts with the
     * expected text. The prefix match lets a title carry more after the name, such as a bracketed
     * second name on a grouping.
     */
    private static <T extends Activity> T open(Class<T> screen, String id, int titleId, String title) {
        T a = Robolectric.buildActivity(screen, new Intent().putExtra("id", id)).setup().get();
        TextView titleTV = a.findViewById(titleId);
        waitFor(() -> titleTV.getText().toString().startsWith(title));
        return a;
    }

    private IngredientDetailsActivity ashwagandha() {
        // Ingredient 101 is the screen every ingredient check in this class opens, and only the
        // start of its title is compared.
        return open(IngredientDetailsActivity.class, "101", R.id.activityIngredientDetailsTitleTV, "A\u015bvagandh\u0101");
    }

    /**
     * True only while the latest dialog is showing and holds the subscription OK button, so a
     * reference or bookmark dialog does not count. The dialog is dismissed here so that a later
     * call cannot see it still showing and pass when no second dialog opened.
     */
    private static boolean subscriptionDialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        boolean shown = d != null && d.isShowing() && d.findViewById(R.id.dialogSubscriptionOkTV) != null;
        if (shown) d.dismiss();
        return shown;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The first reference chip of the first row of a list. */
    private static View chip(View row, int listId) {
        RecyclerView chips = row.findViewById(listId);
        // Takes the first child of the chip list, so that list must already be bound and laid out,
        // or getChildAt returns null and this throws.
        return chips.getChildAt(0).findViewById(R.id.itemListReferenceMiniCV);
    }

    /**
     * Relies on the controller's string form naming both the requested uri and its postprocessor.
     * The uri assertion makes a wrong image fail instead of passing as unblurred.
     */
    private static boolean blurred(IngredientDetailsActivity a) {
        SimpleDraweeView image = a.findViewById(R.id.activityIngredientDetailsImageSDV);
        String request = String.valueOf(image.getController());
        assertTrue(request.contains("uri=https://core.herbindex.example/media/ashwagandha-root.jpg"));
        return request.contains("postprocessor=" + BlurPostprocessor.class.getName());
    }

    @Test
    public void freeUserGetsSubscriptionDialogAndBlurredImage() {
        signIn(R.id.activityLoginGoogleCV);
        IngredientDetailsActivity a = ashwagandha();
        // Without a subscription, the image request carries the blur postprocessor and the premium
        // badge is visible.
        assertTrue(blurred(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activityIngredientDetailsPremiumIV).getVisibility());

        // The references header shows its title only, before and after a tap.
        assertEquals("References\n", texts(a, R.id.activityIngredientReferencesLL));
        IngredientDetailsActivityTest.tapHeader(a, R.id.activityIngredientReferencesLL);
        // The header tap opens the dialog but neither changes the header text nor shows the list.
        assertTrue(subscriptionDialogShown());
        assertEquals("References\n", texts(a, R.id.activityIngredientReferencesLL));
        assertFalse(a.findViewById(R.id.activityIngredientReferencesRV).isShown());
        tap(a.findViewById(R.id.activityIngredientDetailsImageCV));
        assertTrue(subscriptionDialogShown());
        RecyclerView names = a.findViewById(R.id.activityIngredientCommonNamesRV);
        tap(chip(names.getChildAt(0), R.id.itemListCommonNameReferenceRV));
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the chip's dialog is followed through: its OK opens the subscription screen and
        // closes the dialog.
        tap(d.findViewById(R.id.dialogSubscriptionOkTV));
        assertStarted(SubscriptionActivity.class, nextStarted());
        assertFalse(d.isShowing());
        // Nothing else was started, so the chip tap and OK led to exactly one new screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void premiumUserOpensReferencesChipsAndImages() {
        signIn(R.id.activityLoginGoogleCV);
        // The monthly subscription is stored before the screen is opened, so the screen loads for
        // a premium user: the image is not blurred and the badge is gone.
        storeSubscription("monthly", 30);
        IngredientDetailsActivity a = ashwagandha();
        assertFalse(blurred(a));
        assertEquals(View.GONE, a.findViewById(R.id.activityIngredientDetailsPremiumIV).getVisibility());

        View references = a.findViewById(R.id.activityIngredientReferencesRV);
        // The header toggles the list: the first tap shows it with its texts, and the second tap
        // hides it again.
        IngredientDetailsActivityTest.tapHeader(a, R.id.activityIngredientReferencesLL);
        assertTrue(references.isShown());
        assertTrue(texts(references).contains("Charaka Samhita"));
        IngredientDetailsActivityTest.tapHeader(a, R.id.activityIngredientReferencesLL);
        assertFalse(references.isShown());

        // Bhavaprakasha: a publisher, a chapter without a commentary, no link.
        RecyclerView names = a.findViewById(R.id.activityIngredientCommonNamesRV);
        tap(chip(names.getChildAt(0), R.id.itemListCommonNameReferenceRV));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Bhavaprakasha Nighantu", text(d, R.id.dialogReferenceTitleTV));
        assertEquals("Bhavamishra", text(d, R.id.dialogReferenceAuthorTV));
        assertEquals("Classical Texts Press", text(d, R.id.dialogReferencePublisherNameTV));
        assertEquals("1", text(d, R.id.dialogReferenceChapterTV));
        assertEquals(View.GONE, d.findViewById(R.id.dialogReferenceReadTV).getVisibility());
        d.dismiss();

        // Charaka Samhita, cited by the chemical constituent: every field and the Read link.
        tap(chip(((RecyclerView) a.findViewById(R.id.activityIngredientChemConstRV)).getChildAt(0), R.id.itemListChemicalConstituentReferenceRV));
        d = ShadowDialog.getLatestDialog();
        assertEquals("Charaka Samhita", text(d, R.id.dialogReferenceTitleTV));
        assertEquals("Charaka, Dridhabala", text(d, R.id.dialogReferenceCoAuthorTV));
        assertEquals("4", text(d, R.id.dialogReferenceChapterTV));
        // Read starts the shop web view with the reference's link in the url extra and closes the
        // reference dialog.
        tap(d.findViewById(R.id.dialogReferenceReadTV));
        Intent read = nextStarted();
        assertStarted(ShopWebViewActivity.class, read);
        assertEquals("https://library.herbindex.example/texts/cs-su-4", read.getStringExtra("url"));
        assertFalse(d.isShowing());

        // With a subscription, the image card opens the full-screen pager with type, id and name
        // extras instead of a dialog.
        tap(a.findViewById(R.id.activityIngredientDetailsImageCV));
        Intent images = nextStarted();
        assertStarted(FullScreenImageActivity.class, images);
        assertEquals("Ingredient", images.getStringExtra("type"));
        assertEquals("101", images.getStringExtra("id"));
        assertTrue(images.getStringExtra("name").startsWith("A\u015bvagandh\u0101"));
    }

    /**
     * Checks that the filter is a plain SRC_IN tint by comparing it with a filter rebuilt from its
     * own colour, then returns that colour. A filter of another class fails the cast.
     */
    private static int tint(ImageView icon) {
        PorterDuffColorFilter filter = (PorterDuffColorFilter) icon.getColorFilter();
        assertEquals(new PorterDuffColorFilter(filter.getColor(), PorterDuff.Mode.SRC_IN), filter);
        return filter.getColor();
    }

    /**
     * Opens ingredient 101, product 201 and grouping 301 in the same order as BOOKMARK_ICONS, so
     * index i pairs each screen with its icon.
     */
    private Activity[] openAll() {
        return new Activity[]{ashwagandha(),
                open(ProductDetailsActivity.class, "201", R.id.activityProductDetailsTitleTV, "Triphala Churna"),
                open(GroupingDetailsActivity.class, "301", R.id.activityGroupingTitleTV, "Triphala")};
    }

    private static final int[] BOOKMARK_ICONS = {R.id.activityIngredientBookmarkIV, R.id.activityProductDetailsBookmarkIV, R.id.activityGroupingBookmarkIV};

    @Test
    public void premiumUserAddsAndRemovesBookmarks() {
        signIn(R.id.activityLoginGoogleCV);
        // With a yearly subscription, every screen starts with a grey icon, meaning not
        // bookmarked.
        storeSubscription("yearly", 300);
        int green = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.mainGreen);
        int grey = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.darkGrey);
        Activity[] screens = openAll();
        for (int i = 0; i < 3; i++) {
            ImageView icon = screens[i].findViewById(BOOKMARK_ICONS[i]);
            assertEquals(grey, tint(icon));
            tap(word(icon));
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogAddBookmarkOkTV));
            waitFor(() -> "Bookmark Added".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(green, tint(icon));
            // The toast is reset so the next screen's wait cannot match the text already left by
            // this one.
            ShadowToast.reset();
        }
        // The backend holds them: a new visit shows them bookmarked, and Remove deletes them.
        screens = openAll();
        for (int i = 0; i < 3; i++) {
            ImageView icon = screens[i].findViewById(BOOKMARK_ICONS[i]);
            assertEquals(green, tint(icon));
            tap(word(icon));
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogRemoveBookmarkOkTV));
            waitFor(() -> "Bookmark Removed".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(grey, tint(icon));
            ShadowToast.reset();
        }
        // A third visit shows every icon grey again, so the removals were kept too.
        screens = openAll();
        for (int i = 0; i < 3; i++) assertEquals(grey, tint(screens[i].findViewById(BOOKMARK_ICONS[i])));
        // After pending requests settle, the add-bookmark steps on the product screen are run
        // inside refreshFailsAndStops.
        settleRequests();
        Activity product = screens[1];
        refreshFailsAndStops(() -> {
            tap(word(product.findViewById(BOOKMARK_ICONS[1])));
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogAddBookmarkOkTV));
        });
    }

    @Test
    public void freeUserBookmarkAndReferencesGetSubscriptionDialog() {
        // Without a subscription, each of the three bookmark icons opens the subscription dialog.
        signIn(R.id.activityLoginGoogleCV);
        Activity[] screens = openAll();
        for (int i = 0; i < 3; i++) {
            tap(word(screens[i].findViewById(BOOKMARK_ICONS[i])));
            assertTrue(subscriptionDialogShown());
        }
        // A product's and a grouping's references stay hidden, before and after a tap on their header.
        int[][] references = {{R.id.activityProductReferencesLL, R.id.activityProductReferencesRV}, {R.id.activityGroupingReferencesLL, R.id.activityGroupingReferencesRV}};
        for (int i = 0; i < 2; i++) {
            RecyclerView list = screens[i + 1].findViewById(references[i][1]);
            // Each list holds one reference, so the list stays hidden because access is withheld,
            // not because it is empty.
            assertEquals(1, list.getAdapter().getItemCount());
            assertFalse(list.isShown());
            tap(screens[i + 1].findViewById(references[i][0]));
            assertTrue(subscriptionDialogShown());
            assertFalse(list.isShown());
        }
    }
}
