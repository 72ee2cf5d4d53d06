/*
 * Shows potency entries from a JSON array, each with a title, an optional description and, when it
 * has references, a nested wrapping list of them. onCreateViewHolder inflates a row and finds its
 * views once; onBindViewHolder fills them from the object at the position, and getItemCount and
 * notifyList read and replace the same array.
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

public class PotencyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Replaced whole by notifyList, which then redraws every row.
     */
    private JSONArray item;

    public PotencyListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_taste, parent, false);
        return new PotencyListAdapter.RecyclerViewHolders(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PotencyListAdapter.RecyclerViewHolders r_holder = (PotencyListAdapter.RecyclerViewHolders) holder;
        try {
            // A JSONException, such as from a missing "potency" or "reference" key, stops the bind
            // at that step, leaving any later views as this recycled holder last had them.
            JSONObject jsonObject = item.getJSONObject(position);

            r_holder.itemListTasteTV.setText(jsonObject.getString("potency"));

            // Both branches set visibility, since a recycled row may have hidden or shown this
            // view for another entry; an absent, null or empty description hides it.
            if (jsonObject.isNull("description") || jsonObject.getString("description").isEmpty()) {
                r_holder.itemListTasteDescriptionTV.setVisibility(View.GONE);
            } else {
                r_holder.itemListTasteDescriptionTV.setVisibility(View.VISIBLE);
                r_holder.itemListTasteDescriptionTV.setText(jsonObject.getString("description"));
            }

            // Needs "reference" to be an array, else getJSONArray throws. Each bind gives the
            // nested list a new layout manager and a new ReferenceMiniListAdapter over that array.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                r_holder.itemListTasteReferenceRV.setVisibility(View.VISIBLE);
                // Row direction with wrap lays the reference items left to right and starts a new
                // line when one is full.
                r_holder.itemListTasteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                r_holder.itemListTasteReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                r_holder.itemListTasteReferenceRV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListTasteTV;
        TextView itemListTasteDescriptionTV;
        RecyclerView itemListTasteReferenceRV;


        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListTasteTV = itemView.findViewById(R.id.itemListTasteTV);
            itemListTasteDescriptionTV = itemView.findViewById(R.id.itemListTasteDescriptionTV);
            itemListTasteReferenceRV = itemView.findViewById(R.id.itemListTasteReferenceRV);
        }
    }
}
