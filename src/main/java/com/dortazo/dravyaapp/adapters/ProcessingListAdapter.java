/*
 * Lists processing steps from a JSON array: each row shows the process name, an optional method
 * text and, when there are references, a nested wrapping list of them. It shares the cultivation
 * row layout and ids. onCreateViewHolder inflates a row and finds its views once, onBindViewHolder
 * fills them from the object at the position, and getItemCount and notifyList use the same array.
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

public class ProcessingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;

    public ProcessingListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_cultivation, parent, false);
        return new ProcessingListAdapter.RecyclerViewHolders(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ProcessingListAdapter.RecyclerViewHolders r_holder = (ProcessingListAdapter.RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);

            r_holder.itemListCultivationNameTV.setText(jsonObject.getString("process"));

            // isNull is tested first so an absent or JSON null method is hidden without calling
            // getString; an empty string is hidden too. Both branches set visibility because rows
            // are recycled.
            if (jsonObject.isNull("method") || jsonObject.getString("method").isEmpty()) {
                r_holder.itemListCultivationDescriptionTV.setVisibility(View.GONE);
            } else {
                r_holder.itemListCultivationDescriptionTV.setVisibility(View.VISIBLE);
                r_holder.itemListCultivationDescriptionTV.setText(jsonObject.getString("method"));
            }

            // An absent "reference" key makes getJSONArray throw, which ends the bind; an empty
            // array takes the hide branch.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                StringBuilder fullList = new StringBuilder();
                for (int i = 0; i < jsonObject.getJSONArray("reference").length(); i++) {
                    fullList.append(jsonObject.getJSONArray("reference").getString(i)).append(", ");
                }

                // The nested list is shown and, on each bind, given a row-wrapping flexbox layout
                // manager and a new ReferenceMiniListAdapter over the same "reference" array.
                r_holder.itemListCultivationReferenceRV.setVisibility(View.VISIBLE);
                r_holder.itemListCultivationReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                r_holder.itemListCultivationReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                // Hidden explicitly since this recycled row may have shown references for another
                // entry.
                r_holder.itemListCultivationReferenceRV.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // The error is only printed; the row keeps whatever was set before the failing lookup.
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
        TextView itemListCultivationNameTV;
        TextView itemListCultivationDescriptionTV;
        RecyclerView itemListCultivationReferenceRV;


        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListCultivationNameTV = itemView.findViewById(R.id.itemListCultivationNameTV);
            itemListCultivationDescriptionTV = itemView.findViewById(R.id.itemListCultivationDescriptionTV);
            itemListCultivationReferenceRV = itemView.findViewById(R.id.itemListCultivationReferenceRV);
        }
    }
}
