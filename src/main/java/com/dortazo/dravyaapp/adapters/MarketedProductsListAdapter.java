/*
 * Renders a JSONArray of marketed product objects as numbered rows in a RecyclerView and reports
 * taps back to the screen that owns it. onCreateViewHolder inflates one row layout and caches its
 * views in RecyclerViewHolders, and onBindViewHolder then reads the object at the row's position
 * and fills or hides each field. The owner supplies the data in the constructor and can swap it
 * later through notifyList. An OnSelectListener must be registered through setOnSelectListener
 * before any row is tapped, because both click handlers call it directly. A JSONException while
 * binding is only printed, and the row keeps whatever its views already held.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketedProductsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    /**
     * Backing data, where each element is expected to be a JSON object with at least a name
     * string. notifyList replaces it as a whole rather than editing it in place.
     */
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public MarketedProductsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_marketed_products, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // The serial number is one-based, so position 0 shows "1." and position 4 shows "5.".
            holders.itemListMarketedProductsSlNoTV.setText((position + 1) + ".");
            // name is read with getString, so a missing key throws and skips every later step for
            // this row, including attaching both click listeners.
            holders.itemListMarketedProductsNameTV.setText(jsonObject.getString("name"));
            // Optional text fields are shown only when the key is present, not null and not empty,
            // and are otherwise set to GONE so the row collapses. Both branches set visibility
            // because a recycled holder may still carry the state of an earlier row.
            if (!jsonObject.isNull("part_used") && !jsonObject.getString("part_used").isEmpty()) {
                holders.itemListMarketedProductsPartUsedTV.setVisibility(View.VISIBLE);
                holders.itemListMarketedProductsPartUsedTV.setText(jsonObject.getString("part_used"));
            } else {
                holders.itemListMarketedProductsPartUsedTV.setVisibility(View.GONE);
            }
            if (!jsonObject.isNull("form") && !jsonObject.getString("form").isEmpty()) {
                holders.itemListMarketedProductsFormTV.setVisibility(View.VISIBLE);
                holders.itemListMarketedProductsFormTV.setText(jsonObject.getString("form"));
            } else {
                holders.itemListMarketedProductsFormTV.setVisibility(View.GONE);
            }
            if (!jsonObject.isNull("availability") && !jsonObject.getString("availability").isEmpty()) {
                holders.itemListMarketedProductsAvailabilityTV.setVisibility(View.VISIBLE);
                holders.itemListMarketedProductsAvailabilityTV.setText(jsonObject.getString("availability"));
            } else {
                holders.itemListMarketedProductsAvailabilityTV.setVisibility(View.GONE);
            }
            // The shop card is shown only for a non-empty link, but the click listener below is
            // attached in either case.
            if (!jsonObject.isNull("link") && !jsonObject.getString("link").isEmpty()) {
                holders.itemListMarketedProductsShopCV.setVisibility(View.VISIBLE);
            } else {
                holders.itemListMarketedProductsShopCV.setVisibility(View.GONE);
            }
            // Listeners are reattached on every bind so they capture this row's jsonObject and not
            // the one from the holder's earlier position.
            holders.itemListMarketedProductsShopCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Hands the raw link string to the owner, which decides how to open it.
                        onSelectListener.onShopClick(jsonObject.getString("link"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holders.itemListMarketedProductsMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the whole product object, so the owner can act on it without looking
                    // it up by position.
                    onSelectListener.onItemClick(jsonObject);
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

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Looks up each child view once per inflated row so that later binds reuse the references
     * instead of searching the hierarchy again.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListMarketedProductsSlNoTV, itemListMarketedProductsNameTV, itemListMarketedProductsPartUsedTV, itemListMarketedProductsFormTV, itemListMarketedProductsAvailabilityTV;
        CardView itemListMarketedProductsShopCV;
        LinearLayout itemListMarketedProductsMainLL;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListMarketedProductsSlNoTV = itemView.findViewById(R.id.itemListMarketedProductsSlNoTV);
            itemListMarketedProductsNameTV = itemView.findViewById(R.id.itemListMarketedProductsNameTV);
            itemListMarketedProductsPartUsedTV = itemView.findViewById(R.id.itemListMarketedProductsPartUsedTV);
            itemListMarketedProductsFormTV = itemView.findViewById(R.id.itemListMarketedProductsFormTV);
            itemListMarketedProductsAvailabilityTV = itemView.findViewById(R.id.itemListMarketedProductsAvailabilityTV);
            itemListMarketedProductsShopCV = itemView.findViewById(R.id.itemListMarketedProductsShopCV);
            itemListMarketedProductsMainLL = itemView.findViewById(R.id.itemListMarketedProductsMainLL);
        }
    }

    /**
     * Callbacks for the two tappable areas of a row: the whole row and the shop card.
     */
    public interface OnSelectListener {
        void onItemClick(JSONObject jsonObject);

        void onShopClick(String link);
    }
}
