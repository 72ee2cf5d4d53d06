/*
 * Lists cultivation entries from a JSONArray, each row showing its "name" as a title and its
 * "value" as description text, plus a nested wrapping reference list via ReferenceMiniListAdapter
 * when the "reference" array is non-empty. Binding reads the object at the bound position, and
 * notifyList swaps the array and redraws. The rows take no clicks.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CultivationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    /**
     * Replaced wholesale by notifyList; its length sets the row count.
     */
    private JSONArray item;

    public CultivationListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_cultivation, viewGroup, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

        final RecyclerViewHolders rvh = (RecyclerViewHolders) viewHolder;

        try {
            final JSONObject jsonObject = item.getJSONObject(i);

            // Both "name" and "value" are required: if either is missing, getString throws, the
            // exception is only logged and the rest of the row keeps the recycled holder's
            // previous content.
            rvh.itemListCultivationNameTV.setText(jsonObject.getString("name"));

            rvh.itemListCultivationDescriptionTV.setText(jsonObject.getString("value"));

            // "reference" must be present as an array, since it is read without an isNull check;
            // an empty array hides the nested list.
            if (jsonObject.getJSONArray("reference").length() > 0) {

                rvh.itemListCultivationReferenceRV.setVisibility(View.VISIBLE);
                // A fresh wrapping layout manager and adapter are set on each bind because the
                // holder may have come from another row.
                rvh.itemListCultivationReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                rvh.itemListCultivationReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {

                rvh.itemListCultivationReferenceRV.setVisibility(View.GONE);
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
     * Rebinds every visible row from the new array, rebuilding each nested reference list as it
     * goes.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Caches the title, description and nested list views once per inflated row.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListCultivationNameTV, itemListCultivationDescriptionTV;
        RecyclerView itemListCultivationReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListCultivationNameTV = itemView.findViewById(R.id.itemListCultivationNameTV);
            itemListCultivationDescriptionTV = itemView.findViewById(R.id.itemListCultivationDescriptionTV);
            itemListCultivationReferenceRV = itemView.findViewById(R.id.itemListCultivationReferenceRV);
        }
    }
}
