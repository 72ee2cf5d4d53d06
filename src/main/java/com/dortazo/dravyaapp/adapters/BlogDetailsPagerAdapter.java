/*
 * Supplies one ViewPager page for each entry of a JSON array of blog items. instantiateItem
 * inflates a page, adds it to the container and returns that same view as its key.
 * isViewFromObject matches pages by identity, and destroyItem removes the view when the pager
 * drops the page.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dortazo.dravyaapp.R;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;

public class BlogDetailsPagerAdapter extends PagerAdapter {

    private final Context context;
    private final JSONArray item;

    public BlogDetailsPagerAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent, so layout params declared on its root element are
        // not applied.
        View view = layoutInflater.inflate(R.layout.item_list_blog_details, null);

        SimpleDraweeView itemListBlogDetailsImageSDV = view.findViewById(R.id.itemListBlogDetailsImageSDV);
        TextView itemListBlogDetailsTitleTV = view.findViewById(R.id.itemListBlogDetailsTitleTV);
        TextView itemListBlogDetailsExcerptTV = view.findViewById(R.id.itemListBlogDetailsExcerptTV);
        TextView itemListBlogDetailsDetailsTV = view.findViewById(R.id.itemListBlogDetailsDetailsTV);

        // The page has to be added to the container before it is returned, because the pager only
        // shows views that are its children.
        container.addView(view);
        // The returned view also serves as the key that isViewFromObject and destroyItem receive.
        return view;
    }

    @Override
    public int getCount() {
        return item.length();
    }

    /**
     * The container is cast to ViewPager, and the key object, which is the page view itself, is
     * removed from it.
     */
    @Override
    public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Identity comparison works because instantiateItem returns the page view as its own key.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
