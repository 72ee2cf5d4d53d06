/*
 * Shows a list of name and value entries in the cultivation row layout. Each entry can carry a
 * "reference" array, shown as a nested list of wrapping chips through ReferenceMiniListAdapter.
 * notifyList replaces the array and rebinds all rows.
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
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketSampleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    /**
     * Used to build the nested reference list's layout manager and adapter.
     */
    private final Context context;
    /**
     * Must be non-null and hold JSON objects, each with "name", "value" and a "reference" array.
     */
    private JSONArray item;

    public MarketSampleListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_cultivation, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {
            // If any of the three keys is missing, or "reference" is not an array, the catch stops
            // binding there, and the reference list keeps its state from an earlier row.
            JSONObject jsonObject = item.getJSONObject(position);

            recyclerViewHolders.itemListCultivationNameTV.setText(jsonObject.getString("name"));
            recyclerViewHolders.itemListCultivationDescriptionTV.setText(jsonObject.getString("value"));
            // Only a non-empty array shows the list, and a new layout manager and adapter are
            // created for it on each bind. An empty array hides the list with GONE, so it takes no
            // space.
            if(jsonObject.getJSONArray("reference").length() > 0){
                recyclerViewHolders.itemListCultivationReferenceRV.setVisibility(View.VISIBLE);
                // ROW with WRAP places the references left to right and starts a new line when the
                // width runs out.
                recyclerViewHolders.itemListCultivationReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                recyclerViewHolders.itemListCultivationReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            }else{
                recyclerViewHolders.itemListCultivationReferenceRV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Replaces the data and rebinds every row.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Holds the name, description and nested reference list of one row.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListCultivationNameTV, itemListCultivationDescriptionTV;
        RecyclerView itemListCultivationReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListCultivationNameTV = itemView.findViewById(R.id.itemListCultivationNameTV);
            itemListCultivationDescriptionTV = itemView.findViewById(R.id.itemListCultivationDescriptionTV);
            itemListCultivationReferenceRV = itemView.findViewById(R.id.itemListCultivationReferenceRV);
        }
    }
}
