/*
 * Binds a JSON array of tag groups into a vertical list, one row per group, with a title from
 * "name" and a nested vertical list built by TagMiniListAdapter from that group's "items" array.
 * Rows are read from the array by position on demand, so getItemCount and onBindViewHolder both
 * depend on whichever array is current. notifyList swaps that array and forces a full rebind.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    /**
     * Not final because notifyList replaces it; each element must be an object with a "name"
     * string and an "items" array.
     */
    private JSONArray item;

    public SearchTagListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_tag, parent, false);
        return new RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            recyclerViewHolders.itemListSearchTagNameTV.setText(jsonObject.getString("name"));
            // A fresh layout manager and inner adapter are set on every bind because the holder
            // may be recycled from another position, and its inner list must show only this
            // group's items.
            recyclerViewHolders.itemListSearchTagRV.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recyclerViewHolders.itemListSearchTagRV.setAdapter(new TagMiniListAdapter(jsonObject.getJSONArray("items")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Replaces the backing array and redraws every row; no diff is computed, so all visible rows
     * are rebound even if few entries changed.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListSearchTagNameTV;
        RecyclerView itemListSearchTagRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListSearchTagNameTV = itemView.findViewById(R.id.itemListSearchTagNameTV);
            itemListSearchTagRV = itemView.findViewById(R.id.itemListSearchTagRV);
        }
    }
}
