/*
 * Supplies a fixed four-page onboarding pager, each page an inflated layout with an image, a main
 * text and a subtext chosen by position. The pager identifies each page by the View object itself:
 * instantiateItem adds the view to the container and returns it, isViewFromObject compares by
 * identity, and destroyItem removes that same view.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dortazo.dravyaapp.R;

public class OnBoardScreenViewPagerAdapter extends PagerAdapter {

    Context context;

    public OnBoardScreenViewPagerAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The layout is inflated with no parent, then attached explicitly by addView below.
        // Without that call the page would never become a child of the pager.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_list_onboard, null);
        AppCompatImageView itemListOnboardIV = view.findViewById(R.id.itemListOnboardIV);
        TextView itemListOnboardMainTV = view.findViewById(R.id.itemListOnboardMainTV);
        TextView itemListOnboardSubTV = view.findViewById(R.id.itemListOnboardSubTV);

        // Positions 0 to 2 each get their own image and texts. Because getCount returns 4, the
        // default branch serves position 3.
        switch (position) {
            case 0:
                itemListOnboardIV.setImageResource(R.drawable.image_onboard1);
                itemListOnboardMainTV.setText(R.string.onboard_maintext_one);
                itemListOnboardSubTV.setText(R.string.onboard_subtext_one);
                break;
            case 1:
                itemListOnboardIV.setImageResource(R.drawable.image_onboard2);
                itemListOnboardMainTV.setText(R.string.onboard_maintext_two);
                itemListOnboardSubTV.setText(R.string.onboard_subtext_two);
                break;
            case 2:
                itemListOnboardIV.setImageResource(R.drawable.image_onboard3);
                itemListOnboardMainTV.setText(R.string.onboard_maintext_three);
                itemListOnboardSubTV.setText(R.string.onboard_subtext_three);
                break;
            default:
                itemListOnboardIV.setImageResource(R.drawable.image_onboard4);
                itemListOnboardMainTV.setText(R.string.onboard_maintext_four);
                itemListOnboardSubTV.setText(R.string.onboard_subtext_four);
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        // Must stay in step with the switch above: a larger count would repeat the fourth page's
        // content for every extra position.
        return 4;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because the object returned from instantiateItem is the page
        // view itself.
        return view == object;
    }
}
