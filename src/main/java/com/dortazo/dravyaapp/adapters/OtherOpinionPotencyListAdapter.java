/*
 * Binds a JSON array of entries to rows that show a potency label, an optional description and,
 * when references exist, a nested wrapping list of them. For every bind the nested RecyclerView
 * gets a new FlexboxLayoutManager and a new ReferenceMiniListAdapter over that entry's reference
 * array. notifyList replaces the array and triggers a full rebind.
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

public class OtherOpinionPotencyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item = null;
    /**
     * Used only to build the nested layout manager and reference adapter for each row.
     */
    private final Context context;

    public OtherOpinionPotencyListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_taste, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders mHolder = (RecyclerViewHolders) holder;
        try {
            JSONObject object = item.getJSONObject(position);
            // A missing potency key throws, and nothing further in the row is updated.
            mHolder.itemListTasteTV.setText(object.getString("potency"));
            // The null check comes first and also catches an absent key. Null, missing and empty
            // descriptions are all hidden, and the visible branch resets state left by a recycled
            // holder.
            if(!object.isNull("description") && !object.getString("description").isEmpty()){
                mHolder.itemListTasteDescriptionTV.setVisibility(View.VISIBLE);
                mHolder.itemListTasteDescriptionTV.setText(object.getString("description"));
            }else{
                mHolder.itemListTasteDescriptionTV.setVisibility(View.GONE);
            }
            // A missing reference key or a non-array value throws, skipping the nested list
            // update. Zero references hide the nested list.
            if(object.getJSONArray("reference").length() > 0){
                mHolder.itemListTasteReferenceRV.setVisibility(View.VISIBLE);
                // Flex rows that wrap let references of varying width flow onto further lines.
                mHolder.itemListTasteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                mHolder.itemListTasteReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, object.getJSONArray("reference")));
            }else {
                mHolder.itemListTasteReferenceRV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Only logged; views already set stay, and the rest keep old values.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The array must be non-null; an empty array shows nothing.
        return this.item.length();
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

    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }
}
