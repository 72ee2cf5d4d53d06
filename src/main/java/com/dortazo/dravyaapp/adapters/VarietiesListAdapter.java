/*
 * Binds a JSON array of variety groupings into rows. Each row shows a heading "Based on <based_on>
 * : <total_number>" and up to two nested lists: a wrapping flow of references from
 * ReferenceMiniListAdapter, and a vertical list of names from NameSubtypeListAdapter. Each nested
 * list is shown only when its array is non-empty, and its layout manager and adapter are rebuilt
 * on every bind. Rows are read by position, and notifyList replaces the array and rebinds all
 * rows.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VarietiesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;

    public VarietiesListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_varieties, parent, false);
        return new RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // For example, {"based_on":"colour","total_number":"3"} shows "Based on colour : 3"; a
            // missing key throws before either nested list is touched.
            recyclerViewHolders.itemListVarietiesBasedOnTV.setText("Based on " + jsonObject.getString("based_on") + " : " + jsonObject.getString("total_number"));
            // References are bound before names, so a missing "reference" key throws here and also
            // skips the names list, which keeps what the recycled holder last showed.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                recyclerViewHolders.itemListVarietiesReferenceRV.setVisibility(View.VISIBLE);
                // A new Flexbox manager with ROW and WRAP is made on each bind, so references flow
                // side by side and wrap, and no adapter from another row survives recycling.
                recyclerViewHolders.itemListVarietiesReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                recyclerViewHolders.itemListVarietiesReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                recyclerViewHolders.itemListVarietiesReferenceRV.setVisibility(View.GONE);
            }
            // "names" must be present as an array; an empty array hides the list, and visibility
            // is set in both branches for recycled holders.
            if (jsonObject.getJSONArray("names").length() > 0) {
                recyclerViewHolders.itemListVarietiesNameRV.setVisibility(View.VISIBLE);
                // The names stack vertically, unlike the references; a fresh manager and adapter
                // are built on each bind for the same recycling reason.
                recyclerViewHolders.itemListVarietiesNameRV.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                recyclerViewHolders.itemListVarietiesNameRV.setAdapter(new NameSubtypeListAdapter(context, jsonObject.getJSONArray("names")));
            } else {
                recyclerViewHolders.itemListVarietiesNameRV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Only prints the failure; views bound before the failing key keep their new state.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Swaps the backing array and redraws every row, with no diff computed.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListVarietiesBasedOnTV;
        RecyclerView itemListVarietiesReferenceRV, itemListVarietiesNameRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListVarietiesBasedOnTV = itemView.findViewById(R.id.itemListVarietiesBasedOnTV);
            itemListVarietiesReferenceRV = itemView.findViewById(R.id.itemListVarietiesReferenceRV);
            itemListVarietiesNameRV = itemView.findViewById(R.id.itemListVarietiesNameRV);
        }
    }
}
