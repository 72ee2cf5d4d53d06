/*
 * Shows name and value pairs from a JSONArray, each with an optional wrapping list of references,
 * using the distribution row layout and its view ids. onBindViewHolder reads the object at the
 * row's position and writes name into the country view and value into the habitat view. It then
 * builds a fresh nested reference list when the entry has references. notifyList swaps the array
 * and redraws every row.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModernHerbologyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    /**
     * Needed to build the nested layout manager and reference adapter on each bind.
     */
    private final Context context;
    private JSONArray item;

    public ModernHerbologyListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_distribution, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // Both name and value are required. If either key is missing, the exception ends
            // binding for this row and the reference list stays as the holder last had it.
            holders.itemListDistributionCountryTV.setText(jsonObject.getString("name"));
            holders.itemListDistributionDistributionHabitatTV.setText(jsonObject.getString("value"));
            // An empty reference array hides the nested list, but the key itself must exist or
            // binding stops here.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                holders.itemListDistributionReferenceRV.setVisibility(View.VISIBLE);
                // A new wrapping layout manager and adapter are created on each bind, so the
                // nested list always shows this row's references.
                holders.itemListDistributionReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                holders.itemListDistributionReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                holders.itemListDistributionReferenceRV.setVisibility(View.GONE);
            }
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

    /**
     * Caches the row's two text views and nested list for reuse across binds.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListDistributionCountryTV, itemListDistributionDistributionHabitatTV;
        RecyclerView itemListDistributionReferenceRV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListDistributionCountryTV = itemView.findViewById(R.id.itemListDistributionCountryTV);
            itemListDistributionDistributionHabitatTV = itemView.findViewById(R.id.itemListDistributionDistributionHabitatTV);
            itemListDistributionReferenceRV = itemView.findViewById(R.id.itemListDistributionReferenceRV);
        }
    }
}
