/*
 * Lists metabolic effect entries, each with a title, an optional description and a nested,
 * wrapping list of references, reusing the taste row layout and its view ids. For each bound row,
 * onBindViewHolder builds a new FlexboxLayoutManager and a ReferenceMiniListAdapter over that
 * entry's reference array, so the inner list is rebuilt rather than updated. notifyList replaces
 * the outer array and redraws all rows.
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

public class MetabolicEffectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    /**
     * Kept so each bind can construct the nested layout manager and reference adapter.
     */
    private final Context context;
    private JSONArray item;

    public MetabolicEffectListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_taste, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // metabolic_effect fills the title view, and a missing key throws, which skips the
            // description and references for this row.
            holders.itemListTasteTV.setText(jsonObject.getString("metabolic_effect"));
            // The description is shown only when present and non-empty, and otherwise collapses
            // with GONE.
            if (!jsonObject.isNull("description") && !jsonObject.getString("description").isEmpty()) {
                holders.itemListTasteDescriptionTV.setVisibility(View.VISIBLE);
                holders.itemListTasteDescriptionTV.setText(jsonObject.getString("description"));
            } else {
                holders.itemListTasteDescriptionTV.setVisibility(View.GONE);
            }
            // reference must exist as an array, because a missing key throws, while an empty array
            // simply hides the nested list.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                holders.itemListTasteReferenceRV.setVisibility(View.VISIBLE);
                // ROW direction with WRAP lays references out side by side and starts a new line
                // when the current one is full.
                holders.itemListTasteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                holders.itemListTasteReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                holders.itemListTasteReferenceRV.setVisibility(View.GONE);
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

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListTasteTV, itemListTasteDescriptionTV;
        RecyclerView itemListTasteReferenceRV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListTasteTV = itemView.findViewById(R.id.itemListTasteTV);
            itemListTasteDescriptionTV = itemView.findViewById(R.id.itemListTasteDescriptionTV);
            itemListTasteReferenceRV = itemView.findViewById(R.id.itemListTasteReferenceRV);
        }
    }
}
