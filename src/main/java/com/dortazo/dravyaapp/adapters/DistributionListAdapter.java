/*
 * Binds a JSON array of distribution entries to rows that show country and habitat text, each with
 * a nested RecyclerView of references. onBindViewHolder builds a fresh FlexboxLayoutManager and
 * ReferenceMiniListAdapter for every bound row whose reference array is non-empty, so the
 * references wrap across lines. notifyList replaces the array and rebinds every row.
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

public class DistributionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Backing data, one JSONObject per row; notifyList replaces it as a whole.
     */
    private JSONArray item;

    public DistributionListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_distribution, parent, false);
        return new DistributionListAdapter.RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Country and habitat are set first. A missing or null "reference" hides the reference
        // list.
        final RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        // A JSONException at any step ends binding for this row at that step and is only logged.
        try {
            JSONObject jsonObject = item.getJSONObject(position);

            holders.itemListDistributionCountryTV.setText(jsonObject.getString("country"));
            holders.itemListDistributionDistributionHabitatTV.setText(jsonObject.getString("distribution_habitat"));

            // An empty reference array hides the list just as a missing one does. Setting a new
            // layout manager and adapter on every bind means a recycled row never keeps the
            // previous row's references.
            if (!jsonObject.isNull("reference") && jsonObject.getJSONArray("reference").length() > 0) {
                holders.itemListDistributionReferenceRV.setVisibility(View.VISIBLE);
                holders.itemListDistributionReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                holders.itemListDistributionReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                holders.itemListDistributionReferenceRV.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the current array.
        return item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Holds the two text views and the nested reference list, looked up once per inflated row.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        TextView itemListDistributionCountryTV,
                itemListDistributionDistributionHabitatTV;
        RecyclerView itemListDistributionReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListDistributionCountryTV = itemView.findViewById(R.id.itemListDistributionCountryTV);
            itemListDistributionDistributionHabitatTV = itemView.findViewById(R.id.itemListDistributionDistributionHabitatTV);
            itemListDistributionReferenceRV = itemView.findViewById(R.id.itemListDistributionReferenceRV);
        }
    }
}
