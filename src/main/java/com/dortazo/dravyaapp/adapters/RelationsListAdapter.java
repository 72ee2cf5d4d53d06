/*
 * Binds a JSON array of relation entries into rows inflated from the cultivation item layout. Each
 * row shows the entry's name, shows its value text only when one is present, and nests a wrapping
 * flexbox list of the entry's references through ReferenceMiniListAdapter. The owner supplies the
 * array at construction and can swap it later through notifyList, which redraws every row.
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

public class RelationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants  {
    /**
     * Needed at bind time to build each nested row's FlexboxLayoutManager and
     * ReferenceMiniListAdapter.
     */
    private final Context context;

    /**
     * Rows are read straight from this array by position, and its length is the row count.
     */
    private JSONArray item;

    public RelationsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_cultivation, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders viewHolder = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            viewHolder.itemListCultivationNameTV.setText(jsonObject.getString("name"));
            // isNull is true both for a missing key and for JSON null, so those cases, like an
            // empty string, hide the description instead of showing blank text; VISIBLE is set
            // explicitly because a recycled holder may have been hidden by an earlier row.
            if(!jsonObject.isNull("value") && !jsonObject.getString("value").isEmpty()) {
                viewHolder.itemListCultivationDescriptionTV.setVisibility(View.VISIBLE);
                viewHolder.itemListCultivationDescriptionTV.setText(jsonObject.getString("value"));
            } else {
                viewHolder.itemListCultivationDescriptionTV.setVisibility(View.GONE);
            }
            // A missing reference key throws here and ends binding for the row, while an empty
            // array hides the nested list. Each bind gives the nested list a fresh wrapping row
            // layout and a fresh adapter over this entry's references.
            if (jsonObject.getJSONArray("reference").length()>0) {
                viewHolder.itemListCultivationReferenceRV.setVisibility(View.VISIBLE);
                viewHolder.itemListCultivationReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                viewHolder.itemListCultivationReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                viewHolder.itemListCultivationReferenceRV.setVisibility(View.GONE);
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
     * Stores the given array itself in place of the old one and redraws all rows, with no per-item
     * change notices.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder{
        TextView itemListCultivationNameTV, itemListCultivationDescriptionTV;
        RecyclerView itemListCultivationReferenceRV;

        public RecyclerViewHolders(View view) {
            super(view);
            itemListCultivationNameTV = view.findViewById(R.id.itemListCultivationNameTV);
            itemListCultivationDescriptionTV = view.findViewById(R.id.itemListCultivationDescriptionTV);
            itemListCultivationReferenceRV = view.findViewById(R.id.itemListCultivationReferenceRV);
        }
    }
}
