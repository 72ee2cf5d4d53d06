/*
 * Shows market price records as a read-only list, with no click handling. Each row turns one JSON
 * object into labelled text: the location, the commodity and quantity, and two price ranges, each
 * with its own date. notifyList replaces the array and rebinds all rows.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketPriceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Must be non-null and hold JSON objects. Every key read in onBindViewHolder is required.
     */
    private JSONArray item;

    public MarketPriceListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_market_price, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {
            // getString turns numbers into text, for example 250 becomes "250", and turns a JSON
            // null into the text "null". A missing key throws, and the catch leaves the fields
            // after it as they were for an earlier row.
            JSONObject jsonObject = item.getJSONObject(position);

            recyclerViewHolders.itemListMarketPriceCountryTV.setText(jsonObject.getString("country"));
            // For example, state "S" and locality "L" are shown as "S, L".
            recyclerViewHolders.itemListMarketPriceStateTV.setText(jsonObject.getString("state") + ", " + jsonObject.getString("locality"));
            recyclerViewHolders.itemListMarketPriceCommodityTV.setText(jsonObject.getString("commodity") + " : " + jsonObject.getString("quantity"));
            // The values ending in 1 form the range shown with date1; for example, "200" and "250"
            // are shown as "200 to 250".
            recyclerViewHolders.itemListMarketPriceMinToMaxPriceTV.setText(jsonObject.getString("minimum_price1") + " to " + jsonObject.getString("maximum_price1"));
            recyclerViewHolders.itemListMarketPriceDate1TV.setText(jsonObject.getString("date1"));
            // The values ending in 2 form the second range, shown with date2, in the same "min to
            // max" format.
            recyclerViewHolders.itemListMarketPricePrevMinToMaxPriceTV.setText(jsonObject.getString("minimum_price2") + " to " + jsonObject.getString("maximum_price2"));
            recyclerViewHolders.itemListMarketPriceDate2TV.setText(jsonObject.getString("date2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Replaces the data and rebinds every row, with no item-level change events.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Holds the seven text views of one row, looked up once when the row is inflated.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListMarketPriceCountryTV, itemListMarketPriceStateTV, itemListMarketPriceCommodityTV, itemListMarketPriceMinToMaxPriceTV, itemListMarketPriceDate1TV, itemListMarketPricePrevMinToMaxPriceTV, itemListMarketPriceDate2TV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListMarketPriceCountryTV = itemView.findViewById(R.id.itemListMarketPriceCountryTV);
            itemListMarketPriceStateTV = itemView.findViewById(R.id.itemListMarketPriceStateTV);
            itemListMarketPriceCommodityTV = itemView.findViewById(R.id.itemListMarketPriceCommodityTV);
            itemListMarketPriceMinToMaxPriceTV = itemView.findViewById(R.id.itemListMarketPriceMinToMaxPriceTV);
            itemListMarketPriceDate1TV = itemView.findViewById(R.id.itemListMarketPriceDate1TV);
            itemListMarketPricePrevMinToMaxPriceTV = itemView.findViewById(R.id.itemListMarketPricePrevMinToMaxPriceTV);
            itemListMarketPriceDate2TV = itemView.findViewById(R.id.itemListMarketPriceDate2TV);
        }
    }
}
