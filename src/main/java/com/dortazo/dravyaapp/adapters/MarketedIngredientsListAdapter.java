/*
 * Shows a numbered list of marketed ingredient products. Each row shows the name, shows the
 * optional part used, form and availability only when present, and shows a shop button only when
 * the item has a link. The OnSelectListener has two callbacks: one for a tap on the row, which
 * gets the whole object, and one for the shop button, which gets the link text. notifyList
 * replaces the array and rebinds every row, which also renumbers them.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketedIngredientsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Must be non-null and hold JSON objects; only "name" is read unconditionally.
     */
    private JSONArray item;
    /**
     * Read on each tap, so it must be set before the user taps a row or a shop button.
     */
    private OnSelectListener onSelectListener;

    public MarketedIngredientsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    /**
     * onItemClick receives the row's JSON object. onShopClick receives only the "link" string, and
     * opening it is up to the implementer.
     */
    public interface OnSelectListener {
        void onItemClick(JSONObject jsonObject);
        void onShopClick(String url);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_marketed_ingredients, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {
            // If "name" is missing, getString throws and the catch ends binding. The optional
            // fields and click handlers then keep their values from an earlier row.
            JSONObject jsonObject = item.getJSONObject(position);

            // The number comes from the adapter position, not from the data: position 0 shows "1."
            // and position 4 shows "5.".
            recyclerViewHolders.itemListMarketedIngredientsSlNoTV.setText((position+1) + ".");
            recyclerViewHolders.itemListMarketedIngredientsNameTV.setText(jsonObject.getString("name"));

            // Each optional field is hidden with GONE when it is null or empty, so the remaining
            // fields close the gap. Setting visibility in both branches resets a recycled row.
            if(!jsonObject.isNull("part_used") && !jsonObject.getString("part_used").isEmpty()) {
                recyclerViewHolders.itemListMarketedIngredientsPartUsedTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListMarketedIngredientsPartUsedTV.setText(jsonObject.getString("part_used"));
            }else{
                recyclerViewHolders.itemListMarketedIngredientsPartUsedTV.setVisibility(View.GONE);
            }

            if(!jsonObject.isNull("form") && !jsonObject.getString("form").isEmpty()) {
                recyclerViewHolders.itemListMarketedIngredientsFormTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListMarketedIngredientsFormTV.setText(jsonObject.getString("form"));
            }else{
                recyclerViewHolders.itemListMarketedIngredientsFormTV.setVisibility(View.GONE);
            }

            if(!jsonObject.isNull("availability") && !jsonObject.getString("availability").isEmpty()) {
                recyclerViewHolders.itemListMarketedIngredientsAvailabilityTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListMarketedIngredientsAvailabilityTV.setText(jsonObject.getString("availability"));
            }else{
                recyclerViewHolders.itemListMarketedIngredientsAvailabilityTV.setVisibility(View.GONE);
            }

            // The shop card is shown only when there is a non-empty link. Its click handler is set
            // either way, but a GONE view cannot be tapped.
            if(!jsonObject.isNull("link") && !jsonObject.getString("link").isEmpty()){
                recyclerViewHolders.itemListMarketedIngredientsShopCV.setVisibility(View.VISIBLE);
            }else{
                recyclerViewHolders.itemListMarketedIngredientsShopCV.setVisibility(View.GONE);
            }

            // The link is read when the button is clicked, from the object captured at bind time.
            // The try is needed because getString throws a checked JSONException, which onClick
            // cannot declare.
            recyclerViewHolders.itemListMarketedIngredientsShopCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onSelectListener.onShopClick(jsonObject.getString("link"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The row handler is set after the shop handler, and both capture the same object, so
            // either tap reports this row's data.
            recyclerViewHolders.itemListMarketedIngredientsMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

    /**
     * Replaces the data and rebinds every row, so the serial numbers follow the new order.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Holds the five text views, the shop card and the row container of one row, looked up once
     * per inflated view.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListMarketedIngredientsSlNoTV, itemListMarketedIngredientsNameTV, itemListMarketedIngredientsPartUsedTV, itemListMarketedIngredientsFormTV, itemListMarketedIngredientsAvailabilityTV;
        CardView itemListMarketedIngredientsShopCV;
        LinearLayout itemListMarketedIngredientsMainLL;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListMarketedIngredientsSlNoTV = itemView.findViewById(R.id.itemListMarketedIngredientsSlNoTV);
            itemListMarketedIngredientsNameTV = itemView.findViewById(R.id.itemListMarketedIngredientsNameTV);
            itemListMarketedIngredientsPartUsedTV = itemView.findViewById(R.id.itemListMarketedIngredientsPartUsedTV);
            itemListMarketedIngredientsFormTV = itemView.findViewById(R.id.itemListMarketedIngredientsFormTV);
            itemListMarketedIngredientsAvailabilityTV = itemView.findViewById(R.id.itemListMarketedIngredientsAvailabilityTV);
            itemListMarketedIngredientsShopCV = itemView.findViewById(R.id.itemListMarketedIngredientsShopCV);
            itemListMarketedIngredientsMainLL = itemView.findViewById(R.id.itemListMarketedIngredientsMainLL);
        }
    }
}
