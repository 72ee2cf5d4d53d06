/*
 * Binds a JSON array of beneficial-in objects to rows that reuse the actions row layout. The title
 * joins the "prefix", "beneficial_in" and "suffix" values, and an optional description follows it.
 * A non-empty "reference" array adds a row-wrapping inner list from ReferenceMiniListAdapter.
 * notifyList replaces the array and redraws every row.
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

public class BeneficialInListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Replaced by notifyList; each adapter position is an index into this array.
     */
    private JSONArray item;

    public BeneficialInListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This adapter reuses the actions row layout, so the holder looks up the actions view ids.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_actions, parent, false);
        return new BeneficialInListAdapter.RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BeneficialInListAdapter.RecyclerViewHolders holders = (BeneficialInListAdapter.RecyclerViewHolders) holder;
        try {
            // A missing key throws JSONException, which is only logged; a recycled row can then
            // keep values from its last binding.
            final JSONObject jsonObject = item.getJSONObject(position);

            // The parts are joined with single spaces, so prefix "Useful", beneficial_in "fever"
            // and suffix "relief" give "Useful fever relief". All three keys must be present or
            // the bind stops here.
            holders.itemListActionsNameTV.setText(jsonObject.getString("prefix") + " " + jsonObject.getString("beneficial_in") + " " + jsonObject.getString("suffix"));

            // A missing, JSON null or empty description hides the view. Setting GONE explicitly
            // undoes a VISIBLE state left on a recycled row.
            if (!jsonObject.isNull("description") && !jsonObject.getString("description").isEmpty()) {
                holders.itemListActionsDescTV.setVisibility(View.VISIBLE);
                holders.itemListActionsDescTV.setText(jsonObject.getString("description"));
            } else {
                holders.itemListActionsDescTV.setVisibility(View.GONE);
            }

            // Each bind with references builds a fresh flex layout manager and inner adapter. An
            // empty array hides the list.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                holders.itemListActionsReferenceRV.setVisibility(View.VISIBLE);
                holders.itemListActionsReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                holders.itemListActionsReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                holders.itemListActionsReferenceRV.setVisibility(View.GONE);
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
     * Replaces the backing array and triggers a full rebind so that the row count and contents
     * match.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Caches the views of one actions-layout row for reuse during binding.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListActionsNameTV, itemListActionsDescTV;
        RecyclerView itemListActionsReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListActionsNameTV = itemView.findViewById(R.id.itemListActionsNameTV);
            itemListActionsDescTV = itemView.findViewById(R.id.itemListActionsDescTV);
            itemListActionsReferenceRV = itemView.findViewById(R.id.itemListActionsReferenceRV);
        }
    }
}
