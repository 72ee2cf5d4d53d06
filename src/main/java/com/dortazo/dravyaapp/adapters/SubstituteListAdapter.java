/*
 * Binds a JSON array of substitutes into rows. Each row shows one line joining "substitute" and
 * "language" with a dash, and, when the "reference" array is non-empty, a wrapping flow of
 * references built by ReferenceMiniListAdapter. Rows are read by position from the current array,
 * and notifyList replaces the array and rebinds every row.
 */
package com.dortazo.dravyaapp.adapters;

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

public class SubstituteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;

    public SubstituteListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_substitute, parent, false);
        return new RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);

            // Both keys are required. For example, {"substitute":"X","language":"Y"} shows "X -
            // Y", while a missing key throws before anything on this row is changed.
            recyclerViewHolders.itemListSubstituteDescTV.setText(jsonObject.getString("substitute") + " - " + jsonObject.getString("language"));
            // The reference list is shown or hidden in both branches because recycled holders keep
            // their last visibility; a missing "reference" key throws here and leaves the list as
            // it was.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                recyclerViewHolders.itemListSubstituteReferenceRV.setVisibility(View.VISIBLE);
                // A fresh layout manager and adapter are set on each bind so a recycled holder
                // shows only this entry's references.
                recyclerViewHolders.itemListSubstituteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                recyclerViewHolders.itemListSubstituteReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                recyclerViewHolders.itemListSubstituteReferenceRV.setVisibility(View.GONE);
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
     * Swaps in a new array and rebinds all rows; getItemCount reads its length from then on.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListSubstituteDescTV;
        RecyclerView itemListSubstituteReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListSubstituteDescTV = itemView.findViewById(R.id.itemListSubstituteDescTV);
            itemListSubstituteReferenceRV = itemView.findViewById(R.id.itemListSubstituteReferenceRV);
        }
    }
}
