/*
 * Shows a JSONArray of provider objects in a RecyclerView, one row per provider, with its name,
 * optional availability text, optional image and optional shop card. onCreateViewHolder inflates
 * the row and caches its views, and onBindViewHolder fills them from the object at that position.
 * A tap on the shop card is forwarded as the link string to an OnSelectListener, which must be set
 * through setOnSelectListener before a tap reaches it. notifyList swaps in a new array and redraws
 * all rows.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketedProviderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public MarketedProviderListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_marketed_provider, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // provider is required, so a missing key throws and the rest of this row's binding,
            // including the click listener, is skipped.
            holders.itemListMarketedProviderNameTV.setText(jsonObject.getString("provider"));

            // Availability is shown only when present and non-empty, and is set to GONE otherwise
            // so recycled rows never keep stale text.
            if (!jsonObject.isNull("availability") && !jsonObject.getString("availability").isEmpty()) {
                holders.itemListMarketedProviderAvailabilityTV.setVisibility(View.VISIBLE);
                holders.itemListMarketedProviderAvailabilityTV.setText(jsonObject.getString("availability"));
            } else {
                holders.itemListMarketedProviderAvailabilityTV.setVisibility(View.GONE);
            }
            // Only a null value hides the image, and any string, including an empty one, is parsed
            // into a Uri for the view. INVISIBLE rather than GONE keeps the image's space, so rows
            // line up the same with or without a picture.
            if (!jsonObject.isNull("image")) {
                holders.itemListMarketedProviderImageSDV.setVisibility(View.VISIBLE);
                // SimpleDraweeView loads and displays the image from the Uri by itself.
                holders.itemListMarketedProviderImageSDV.setImageURI(Uri.parse(jsonObject.getString("image")));
            } else {
                holders.itemListMarketedProviderImageSDV.setVisibility(View.INVISIBLE);
            }
            if (!jsonObject.isNull("link") && !jsonObject.getString("link").isEmpty()) {
                holders.itemListMarketedProviderShopCV.setVisibility(View.VISIBLE);
            } else {
                holders.itemListMarketedProviderShopCV.setVisibility(View.GONE);
            }
            // The listener is reattached on each bind so it reads this row's link. A JSONException
            // inside it is only printed and nothing is forwarded.
            holders.itemListMarketedProviderShopCV.setOnClickListener(view -> {
                try {
                    onSelectListener.onClick(jsonObject.getString("link"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // The row count follows the current array, so an empty array shows no rows.
        return item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Caches the four child views of one inflated row for reuse across binds.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListMarketedProviderNameTV, itemListMarketedProviderAvailabilityTV;
        CardView itemListMarketedProviderShopCV;
        SimpleDraweeView itemListMarketedProviderImageSDV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListMarketedProviderNameTV = itemView.findViewById(R.id.itemListMarketedProviderNameTV);
            itemListMarketedProviderAvailabilityTV = itemView.findViewById(R.id.itemListMarketedProviderAvailabilityTV);
            itemListMarketedProviderShopCV = itemView.findViewById(R.id.itemListMarketedProviderShopCV);
            itemListMarketedProviderImageSDV = itemView.findViewById(R.id.itemListMarketedProviderImageSDV);
        }
    }

    /**
     * A single callback that receives the provider's shop link.
     */
    public interface OnSelectListener {
        void onClick(String link);
    }
}
