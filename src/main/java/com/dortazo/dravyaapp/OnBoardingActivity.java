/*
 * Shows the onboarding screen: a ViewPager filled by OnBoardScreenViewPagerAdapter that advances
 * itself on a timer, plus links to terms, privacy, login and register. A java.util.Timer ticks on
 * its own thread and posts a Runnable to a main-thread Handler, which moves the pager. The
 * page-change listener and that Runnable share currentPage, so manual swipes and automatic
 * advances stay in step. The timer is cancelled in onDestroy.
 */
package com.dortazo.dravyaapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.dortazo.dravyaapp.adapters.OnBoardScreenViewPagerAdapter;
import com.rd.PageIndicatorView;

import java.util.Timer;
import java.util.TimerTask;

public class OnBoardingActivity extends AppCompatActivity {

    ViewPager activityOnBoardViewPager;
    PageIndicatorView activityOnBoardingPageIndicatorView;
    TextView activityOnBoardTOUTV, activityOnBoardPPTV, activityOnBoardingLoginTV;
    CardView activityOnBoardingRegisterCV;

    OnBoardScreenViewPagerAdapter onBoardScreenViewPagerAdapter;

    Timer timer;
    /**
     * Index of the page the next tick will show.
     */
    int currentPage = 0;
    final long DELAY_MS = 500; //delay in milliseconds before task is to be executed
    final long PERIOD_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        activityOnBoardViewPager = findViewById(R.id.activityOnBoardViewPager);
        activityOnBoardingPageIndicatorView = findViewById(R.id.activityOnBoardingPageIndicatorView);
        activityOnBoardTOUTV = findViewById(R.id.activityOnBoardTOUTV);
        activityOnBoardPPTV = findViewById(R.id.activityOnBoardPPTV);
        activityOnBoardingLoginTV = findViewById(R.id.activityOnBoardingLoginTV);
        activityOnBoardingRegisterCV = findViewById(R.id.activityOnBoardingRegisterCV);
        onBoardScreenViewPagerAdapter = new OnBoardScreenViewPagerAdapter(this);
        activityOnBoardViewPager.setAdapter(onBoardScreenViewPagerAdapter);
        activityOnBoardViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Aims the next automatic advance at the page after the one just shown, whether a
                // swipe or a tick selected it; selecting page 1 makes the next tick go to page 2.
                currentPage = position + 1;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Both links open WebViewActivity and differ only in the boolean extra they set, isTerms
        // or isPrivacy.
        activityOnBoardTOUTV.setOnClickListener(view -> startActivity(new Intent(OnBoardingActivity.this, WebViewActivity.class).putExtra("isTerms",true)));

        activityOnBoardPPTV.setOnClickListener(view -> startActivity(new Intent(OnBoardingActivity.this, WebViewActivity.class).putExtra("isPrivacy",true)));

        // Login and register both open LoginActivity; the isLogin extra, true here and false for
        // the register card, tells them apart.
        activityOnBoardingLoginTV.setOnClickListener(view -> {
            startActivity(new Intent(OnBoardingActivity.this, LoginActivity.class).putExtra("isLogin",true));
        });

        activityOnBoardingRegisterCV.setOnClickListener(view -> {
            startActivity(new Intent(OnBoardingActivity.this, LoginActivity.class).putExtra("isLogin",false));
        });

        // Created on the main thread in onCreate, so Update runs there, where the pager may be
        // changed.
        final Handler handler = new Handler();
        final Runnable Update = () -> {
            // Wraps around: after page 3 is shown currentPage is 4, so the next run resets it and
            // shows page 0.
            if (currentPage == 4) {
                currentPage = 0;
            }
            activityOnBoardViewPager.setCurrentItem(currentPage++, true);
        };

        timer = new Timer(); // This will create a new Thread
        timer .schedule(new TimerTask() { // task to be scheduled
            @Override
            public void run() {
                // Runs on the timer thread, so the page change is handed to the main-thread
                // handler instead of being done here.
                handler.post(Update);
            }
        }, DELAY_MS, PERIOD_MS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks; without it the timer thread would keep posting page changes after
        // the activity is gone.
        timer.cancel();
    }
}
