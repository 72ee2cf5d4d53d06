/*
 * Runs the app's main screen: a pager with four pages, a bottom bar of tabs that selects them, and
 * a navigation drawer whose header shows the user's name, email, photo or initial and subscription
 * status from UserDataSource. Tab clicks and back presses move the pager. The pager's page-change
 * callback then recolors the tab icons, and currentSelectedPage is written from both sides. The
 * third page opens only for premium users; everyone else gets a subscription dialog. onCreate may
 * show a free-trial reminder at most once per stored calendar day, and onResume refreshes the
 * days-left count in the drawer header.
 */
package com.dortazo.dravyaapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dortazo.dravyaapp.adapters.MainViewPagerAdapter;
import com.dortazo.dravyaapp.core.CViewPager;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Registers itself as the drawer's item listener in onCreate, so onNavigationItemSelected handles
 * every drawer tap.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, WebConstants {

    DrawerLayout activityMainDrawer;
    NavigationView activityMainNavView;
    /**
     * The tappable tab containers of the bottom bar; the menu one opens the drawer instead of
     * selecting a page.
     */
    RelativeLayout activityMainHomeRL, activityMainMenuRL, activityMainSearchRL, activityMainUpgradeRL, activityMainScanRL;
    CViewPager activityMainViewPager;
    SimpleDraweeView menuHeaderImageSDV;
    TextView menuHeaderInitialTV, menuHeaderNameTV, menuHeaderMailTV, menuHeaderSubscriptionTypeTV, menuHeaderSubscriptionDaysTV;
    LinearLayout menuHeaderSubscriptionLL;

    MainViewPagerAdapter mainViewPagerAdapter;
    /**
     * Icons inside the tab containers; onPageSelected swaps their drawables so the selected tab
     * shows a green variant.
     */
    AppCompatImageView activityMainHomeIV, activityMainMenuIV, activityMainSearchIV, activityMainUpgradeIV, activityMainScanIV;
    /**
     * Index 0 to 3 of the page on screen. Tab clicks, onBackPressed and onPageSelected write it;
     * it is read to skip redundant moves and to decide what Back does.
     */
    int currentSelectedPage = 0;

    UserDataSource userDataSource;
    /**
     * Armed for 3 seconds by the first Back press on page 0; a second press while it is true
     * finishes the activity.
     */
    private boolean exit = false;
    /**
     * currentDayPrefs keeps today's date as dd-MM-yyyy under "currentDate"; updatePrefs keeps the
     * day the free-trial reminder last appeared under "updateDate".
     */
    SharedPreferences currentDayPrefs, updatePrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userDataSource = UserDataSource.sharedInstance(this);

        activityMainDrawer = findViewById(R.id.activityMainDrawer);
        activityMainNavView = findViewById(R.id.activityMainNavView);
        activityMainHomeRL = findViewById(R.id.activityMainHomeRL);
        activityMainMenuRL = findViewById(R.id.activityMainMenuRL);
        activityMainSearchRL = findViewById(R.id.activityMainSearchRL);
        activityMainUpgradeRL = findViewById(R.id.activityMainUpgradeRL);
        activityMainScanRL = findViewById(R.id.activityMainScanRL);

        activityMainHomeIV = findViewById(R.id.activityMainHomeIV);
        activityMainMenuIV = findViewById(R.id.activityMainMenuIV);
        activityMainSearchIV = findViewById(R.id.activityMainSearchIV);
        activityMainUpgradeIV = findViewById(R.id.activityMainUpgradeIV);
        activityMainScanIV = findViewById(R.id.activityMainScanIV);

        // The header is inflated in code here, so its views must be looked up on navHeader rather
        // than through the activity's findViewById.
        View navHeader = activityMainNavView.inflateHeaderView(R.layout.menu_header);
        menuHeaderImageSDV = navHeader.findViewById(R.id.menuHeaderImageSDV);
        menuHeaderInitialTV = navHeader.findViewById(R.id.menuHeaderInitialTV);
        menuHeaderNameTV = navHeader.findViewById(R.id.menuHeaderNameTV);
        menuHeaderMailTV = navHeader.findViewById(R.id.menuHeaderMailTV);
        menuHeaderSubscriptionTypeTV = navHeader.findViewById(R.id.menuHeaderSubscriptionTypeTV);
        menuHeaderSubscriptionDaysTV = navHeader.findViewById(R.id.menuHeaderSubscriptionDaysTV);
        menuHeaderSubscriptionLL = navHeader.findViewById(R.id.menuHeaderSubscriptionLL);

        activityMainViewPager = findViewById(R.id.activityMainViewPager);
        mainViewPagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());
        activityMainViewPager.setAdapter(mainViewPagerAdapter);
        activityMainViewPager.setPagingEnabled(false);
        activityMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case sets all four tab icons, so only the selected tab is green. The menu
                // icon is never changed, and an index outside 0 to 3 leaves the icons as they
                // were.
                currentSelectedPage = position;
                switch (currentSelectedPage) {
                    case 0:

                        activityMainHomeIV.setImageResource(R.drawable.image_home_green);
                        activityMainSearchIV.setImageResource(R.drawable.image_search);
                        activityMainUpgradeIV.setImageResource(R.drawable.image_bookmark);
                        activityMainScanIV.setImageResource(R.drawable.image_barcode);
                        break;
                    case 1:
                        activityMainHomeIV.setImageResource(R.drawable.image_home);
                        activityMainSearchIV.setImageResource(R.drawable.image_search_green);
                        activityMainUpgradeIV.setImageResource(R.drawable.image_bookmark);
                        activityMainScanIV.setImageResource(R.drawable.image_barcode);
                        break;
                    case 2:
                        activityMainHomeIV.setImageResource(R.drawable.image_home);
                        activityMainSearchIV.setImageResource(R.drawable.image_search);
                        activityMainUpgradeIV.setImageResource(R.drawable.image_bookmark_filled_green);
                        activityMainScanIV.setImageResource(R.drawable.image_barcode);
                        break;
                    case 3:
                        activityMainHomeIV.setImageResource(R.drawable.image_home);
                        activityMainSearchIV.setImageResource(R.drawable.image_search);
                        activityMainUpgradeIV.setImageResource(R.drawable.image_bookmark);
                        activityMainScanIV.setImageResource(R.drawable.image_barcode_green);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        activityMainNavView.setNavigationItemSelectedListener(this);
        activityMainHomeRL.setOnClickListener(view -> {
            // The guard skips a move to the page already shown. The field is set before
            // setCurrentItem, so it is already correct before onPageSelected runs.
            if (currentSelectedPage != 0) {
                currentSelectedPage = 0;
                activityMainViewPager.setCurrentItem(0, true);
            }
        });
        activityMainSearchRL.setOnClickListener(view -> {
            if (currentSelectedPage != 1) {
                currentSelectedPage = 1;
                activityMainViewPager.setCurrentItem(1, true);
            }
        });
        activityMainUpgradeRL.setOnClickListener(view -> {
            if (currentSelectedPage != 2) {
                // Premium status is checked on every tap, so a non-premium user never reaches page
                // 2 from this tab and sees showSubscriptionDialog instead.
                if (userDataSource.isPremiumUser()) {
                    currentSelectedPage = 2;
                    activityMainViewPager.setCurrentItem(2, true);
                } else {
                    showSubscriptionDialog();
                }
            }
        });
        activityMainScanRL.setOnClickListener(view -> {
            if (currentSelectedPage != 3) {
                currentSelectedPage = 3;
                activityMainViewPager.setCurrentItem(3, true);
            }
        });

        menuHeaderNameTV.setText(userDataSource.getUserFullName());
        menuHeaderMailTV.setText(userDataSource.getUserEmail());
        // The photo is used only when the stored image string is non-null and not blank. Otherwise
        // the header falls back to the user's initial.
        if (userDataSource.getUserImage() != null && !userDataSource.getUserImage().trim().equals("")) {
            menuHeaderImageSDV.setVisibility(View.VISIBLE);
            menuHeaderInitialTV.setVisibility(View.GONE);
            // Backslashes are removed before parsing, so a JSON-escaped value such as "img\/a.jpg"
            // becomes "img/a.jpg".
            menuHeaderImageSDV.setImageURI(Uri.parse(userDataSource.getUserImage().replace("\\", "")));
        } else {
            menuHeaderImageSDV.setVisibility(View.GONE);
            menuHeaderInitialTV.setVisibility(View.VISIBLE);
            menuHeaderInitialTV.setText(userDataSource.getUserInitial());
        }

        activityMainMenuRL.setOnClickListener(view -> activityMainDrawer.openDrawer(Gravity.START));

        Date currentTime = Calendar.getInstance().getTime();
        // Date only, in the device's default time zone, so the string compared below changes once
        // per calendar day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate = sdf.format(currentTime);
        currentDayPrefs = getSharedPreferences("currentDate", Context.MODE_PRIVATE);
        // Today's date is overwritten on every onCreate, so the comparison further down is always
        // today versus the last reminder day.
        currentDayPrefs.edit().putString("currentDate", formattedDate).apply();
        updatePrefs = getSharedPreferences("updateDate", Context.MODE_PRIVATE);
        // Reminder logic for free-trial users only. Trace: the first launch with no "updateDate"
        // stores today and shows the dialog. Later launches the same day find equal strings and
        // skip it. The first launch on a new day finds the strings differ, stores the new day and
        // shows the dialog again.
        if (userDataSource.isInFreeTrial()) {
            if (!updatePrefs.contains("updateDate")) {
                updatePrefs.edit().putString("updateDate", currentDayPrefs.getString("currentDate", "")).apply();
                showFreeTrialSubscriptionDialog();
            } else {
                if (!currentDayPrefs.getString("currentDate", "").equals(updatePrefs.getString("updateDate", ""))) {
                    // the day has changed since the reminder was last shown
                    updatePrefs.edit().putString("updateDate", currentDayPrefs.getString("currentDate", "")).apply();
                    showFreeTrialSubscriptionDialog();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the header is rebuilt from the current subscription data each
        // time this screen comes back to the foreground.
        setSubscriptionDetails();
    }

    private void setSubscriptionDetails() {
        // For non-premium users the whole subscription block is hidden and no dates are parsed.
        if (userDataSource.isPremiumUser()) {
            menuHeaderSubscriptionLL.setVisibility(View.VISIBLE);
            // The quoted 'Z' is a literal; valid_till is UTC, so both sides are read in UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Formatting and then parsing the current time gives the present instant in the
                // same representation as the expiry value.
                String currentTime = sdf.format(new Date());
                // valid_till must match the pattern exactly. A missing key throws JSONException
                // and a mismatched text throws ParseException; both are caught, and the type and
                // days text keep whatever they showed before.
                String subscriptionEndsOn = userDataSource.getSubscriptionData().getString("valid_till");
                Date currentDate = sdf.parse(currentTime);
                Date expiryDate = sdf.parse(subscriptionEndsOn);
                long diff = expiryDate.getTime() - currentDate.getTime();
                // Conversion truncates toward zero: expiry 36 hours ahead gives "1 days", 20 hours
                // ahead gives "0 days", and 12 hours past also gives "0 days".
                String daysCount = String.valueOf(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
                // Free-trial users pass the premium check above, so here they are labelled "Free"
                // rather than "Premium".
                if (userDataSource.isInFreeTrial()) {
                    menuHeaderSubscriptionTypeTV.setText("Free");
                } else {
                    menuHeaderSubscriptionTypeTV.setText("Premium");
                }
                menuHeaderSubscriptionDaysTV.setText(daysCount + " days");
            } catch (ParseException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            menuHeaderSubscriptionLL.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Each item either starts another screen or calls a helper in this class; ids not listed
        // do nothing except close the drawer.
        switch (menuItem.getItemId()) {
            case R.id.drawerMenuNotification:
                startActivity(new Intent(this, NotificationListActivity.class));
                break;
            case R.id.drawerMenuUnit:
                startActivity(new Intent(this, UnitConverterActivity.class));
                break;
            case R.id.drawerMenuProfessionalPack:
                startActivity(new Intent(this, SubscriptionActivity.class));
                break;
            case R.id.drawerMenuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.drawerMenuShare:
                shareDravya();
                break;
            case R.id.drawerMenuReview:
                setReview();
                break;
            case R.id.drawerMenuFeedback:
                sendFeedback();
                break;
            case R.id.drawerMenuHelp:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.drawerMenuLogOut:
                showLogOutDialog(this);
                break;
        }
        // The drawer closes after every tap, logout included, and returning true marks the tapped
        // item as handled.
        activityMainDrawer.closeDrawer(Gravity.START);
        return true;
    }

    private void shareDravya() {
        // Fixed promotional text with the store listing, sent through a chooser so the user picks
        // the app to share with.
        String shareBody = "The Power of Ayurveda, in your fingertips. Download the DRAVYA app..\n\n" +
                "https://play.google.com/store/apps/details?id=com.dortazo.dravyaapp";
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    private void sendFeedback() {
        Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
        // A bare mailto: data URI limits the matches to email clients; the recipient and subject
        // travel as extras.
        sendEmail.setData(Uri.parse("mailto:")); // only email apps should handle this
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Dravya Feedback");
        startActivity(Intent.createChooser(sendEmail, "Send email..."));
    }

    private void setReview() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_review);
        // A transparent window background lets only the layout's own shape show. requireNonNull
        // throws at once if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        // Views are looked up on the dialog, not the activity, because they belong to
        // dialog_review.
        AppCompatImageView backIV = dialog.findViewById(R.id.dialogReviewBackIV);
        TextView cancelTV = dialog.findViewById(R.id.dialogReviewCancelTV);
        TextView okTV = dialog.findViewById(R.id.dialogReviewOkTV);

        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the store app's market: scheme first. If no activity handles it,
                // ActivityNotFoundException falls back to the same listing over https.
                dialog.dismiss();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Two-press exit on page 0: the first press shows a toast and arms exit, and a second
        // press within 3 seconds finishes. On any other page, Back returns to page 0 without
        // arming.
        if (exit) {
            finish();
        } else {
            if (currentSelectedPage == 0) {
                Toast.makeText(MainActivity.this, "Press Back again to Exit.",
                        Toast.LENGTH_SHORT).show();
                exit = true;
                // Posts to the current thread's looper and clears the flag after 3000 ms, which
                // closes the exit window.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);
            } else {
                currentSelectedPage = 0;
                activityMainViewPager.setCurrentItem(0, true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 123 is handled here; other codes get just the super call.
        if(requestCode == 123) {
            // An empty grantResults array, as in an interrupted request, is treated the same as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The grant is relayed as a local broadcast with action "CAMERA_PERMISSION",
                // reaching only receivers registered with LocalBroadcastManager in this app.
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("CAMERA_PERMISSION"));
            } else {
                Toast.makeText(getApplicationContext(), "Camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shown when a non-premium user taps the page-2 tab. OK opens SubscriptionActivity and then
     * dismisses; Back and Later only dismiss.
     */
    private void showSubscriptionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_subscription);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        TextView laterTV = dialog.findViewById(R.id.dialogSubscriptionLaterTV);
        TextView okTV = dialog.findViewById(R.id.dialogSubscriptionOkTV);
        AppCompatImageView backIV = dialog.findViewById(R.id.dialogSubscriptionBackIV);

        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        laterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
                dialog.dismiss();
            }
        });
    }

    /**
     * Reuses the dialog_subscription layout, replaces its message text and fills in the free-trial
     * line with the days left.
     */
    private void showFreeTrialSubscriptionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_subscription);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        TextView messageTV, freeTrialTV, laterTV, okTV;
        AppCompatImageView backIV;

        messageTV = dialog.findViewById(R.id.dialogSubscriptionTV);
        freeTrialTV = dialog.findViewById(R.id.dialogSubscriptionFreeTrialTV);
        laterTV = dialog.findViewById(R.id.dialogSubscriptionLaterTV);
        okTV = dialog.findViewById(R.id.dialogSubscriptionOkTV);
        backIV = dialog.findViewById(R.id.dialogSubscriptionBackIV);
        messageTV.setText("Subscribe to Dravya Professional Pack and enjoy all the premium features");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The free-trial line is shown only while the user is in a free trial; otherwise it is
        // hidden and no dates are parsed.
        if (userDataSource.isInFreeTrial()) {
            freeTrialTV.setVisibility(View.VISIBLE);
            try {
                String currentTime = sdf.format(new Date());
                String subscriptionEndsOn = userDataSource.getSubscriptionData().getString("valid_till");
                Date currentDate = sdf.parse(currentTime);
                Date expiryDate = sdf.parse(subscriptionEndsOn);
                long diff = expiryDate.getTime() - currentDate.getTime();
                long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                // Shows the truncated day count plus one, in bold: 36 hours left gives 1, shown as
                // "2"; 20 hours left gives 0, shown as "1". On a parse or JSON failure the line
                // stays visible with the layout's own text.
                freeTrialTV.setText(Html.fromHtml("<b>" + (days + 1) + "</b> days of Free Trial remaining!"));
            } catch (ParseException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            freeTrialTV.setVisibility(View.GONE);
        }
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        laterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
                dialog.dismiss();
            }
        });
    }

}
