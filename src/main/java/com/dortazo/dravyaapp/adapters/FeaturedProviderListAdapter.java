/*
 * Shows a list of provider entries from a JSONArray. Each entry has a name, an optional logo, an
 * optional availability line, and a shop card that appears only when the entry has a website.
 * onCreateViewHolder inflates the provider row and keeps its views in a holder, and
 * onBindViewHolder fills them from the JSON object at that position. Tapping the shop card sends
 * the entry's website string to the OnSelectListener registered through setOnSelectListener.
 * notifyList swaps the array and rebinds all rows.
 */
package com.dortazo.dravyaapp.adapters;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedProviderListAdapter extends RecyclerView.Adapter<ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public FeaturedProviderListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_marketed_provider, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecyclerViewHolders viewHolders = (RecyclerViewHolders) holder;

        try {
            // If this or any later read throws JSONException, the exception is printed and the
            // rest of the row's setup is skipped.
            final JSONObject jsonObject = item.getJSONObject(position);
            viewHolders.itemListMarketedProviderNameTV.setText(jsonObject.getString("name"));
            // Only an absent or JSON-null image key hides the logo. Because INVISIBLE is used, the
            // hidden logo still keeps its space in the row.
            if (!jsonObject.isNull("image")) {
                viewHolders.itemListMarketedProviderImageSDV.setVisibility(VISIBLE);
                viewHolders.itemListMarketedProviderImageSDV.setImageURI(Uri.parse(jsonObject.getString("image")));
            } else {
                viewHolders.itemListMarketedProviderImageSDV.setVisibility(INVISIBLE);
            }
            // The shop card is shown only when website is present and non-empty. Otherwise it is
            // GONE and takes no space, so rows without a website offer nothing to tap.
            if (!jsonObject.isNull("website") && !jsonObject.getString("website").isEmpty()) {
                viewHolders.itemListMarketedProviderShopCV.setVisibility(VISIBLE);
            } else {
                viewHolders.itemListMarketedProviderShopCV.setVisibility(GONE);
            }

            // The availability line follows the same rule. With GONE the row shrinks when there is
            // no availability text, and both branches reset visibility for recycled holders.
            if (!jsonObject.isNull("availability") && !jsonObject.getString("availability").isEmpty()) {
                viewHolders.itemListMarketedProviderAvailabilityTV.setVisibility(VISIBLE);
                viewHolders.itemListMarketedProviderAvailabilityTV.setText(jsonObject.getString("availability"));
            } else {
                viewHolders.itemListMarketedProviderAvailabilityTV.setVisibility(GONE);
            }

            // The lambda runs later, outside the outer try, so it catches its own JSONException.
            // It reads website again at tap time from the object captured for this bind, which
            // keeps a recycled card tied to its current row.
            viewHolders.itemListMarketedProviderShopCV.setOnClickListener(view -> {
                try {
                    onSelectListener.onClick(jsonObject.getString("website"));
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
        return item.length();
    }

    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Receives the website text exactly as stored in the entry, without any parsing.
     */
    public interface OnSelectListener {
        void onClick(String website);
    }

    /**
     * Caches the row's name, availability, shop card and logo views once at inflation.
     */
    private class RecyclerViewHolders extends ViewHolder {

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
}
