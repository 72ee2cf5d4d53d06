/*
 * Lists chemical constituents from a JSONArray, one row per object, with name and category always
 * written, activity and quantity shown only when present and non-empty, and references shown as a
 * nested wrapping list built by ReferenceMiniListAdapter. Each bind reads the object at its
 * position and then sets every optional view to VISIBLE or GONE explicitly, so recycled rows don't
 * carry over a previous row's optional fields. The stored context is used to build the nested
 * layout manager and adapter. notifyList replaces the array and redraws all rows; the rows take no
 * clicks.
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

public class ChemicalConstituentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    /**
     * Replaced wholesale by notifyList; getItemCount and onBindViewHolder always read the current
     * array.
     */
    private JSONArray item;

    public ChemicalConstituentListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_chemical_constituent, viewGroup, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

        final RecyclerViewHolders rvh = (RecyclerViewHolders) viewHolder;

        try {
            // getString throws when a key is missing, so a row without "chemical_constituent" or
            // "chemical_constituent_category" stops binding here; the exception is only logged and
            // the later views keep whatever the recycled holder last showed.
            final JSONObject jsonObject = item.getJSONObject(i);

            rvh.itemListChemicalConstituentTV.setText(jsonObject.getString("chemical_constituent"));
            rvh.itemListChemicalConstituentCatTV.setText(jsonObject.getString("chemical_constituent_category"));


            // isNull is true both for an absent key and for a JSON null, so it guards the
            // getString call; for example {"activity": null}, no "activity" key, or "activity": ""
            // all hide the view.
            if (!jsonObject.isNull("activity") && !jsonObject.getString("activity").isEmpty()) {

                rvh.itemListChemicalConstituentActivityTV.setVisibility(View.VISIBLE);
                rvh.itemListChemicalConstituentActivityTV.setText(jsonObject.getString("activity"));
            } else {

                rvh.itemListChemicalConstituentActivityTV.setVisibility(View.GONE);
            }


            // Same rule as activity: an absent, null or empty "quantity" hides its view, and any
            // other string is shown as is.
            if (!jsonObject.isNull("quantity") && !jsonObject.getString("quantity").isEmpty()) {

                rvh.itemListChemicalConstituentQuantityTV.setVisibility(View.VISIBLE);
                rvh.itemListChemicalConstituentQuantityTV.setText(jsonObject.getString("quantity"));
            } else {

                rvh.itemListChemicalConstituentQuantityTV.setVisibility(View.GONE);
            }

            // A missing or null "reference" hides the nested list, as an empty one does.
            if (!jsonObject.isNull("reference") && jsonObject.getJSONArray("reference").length() > 0) {

                rvh.itemListChemicalConstituentReferenceRV.setVisibility(View.VISIBLE);
                // A ROW direction with WRAP lays the reference chips left to right and wraps them
                // onto new lines; a new layout manager and adapter are made on every bind because
                // the holder may have been showing another row's references.
                rvh.itemListChemicalConstituentReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                rvh.itemListChemicalConstituentReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {

                rvh.itemListChemicalConstituentReferenceRV.setVisibility(View.GONE);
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
     * Redraws every row from the new array; the nested reference adapters are rebuilt as rows
     * rebind.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Caches the five views of one inflated row so binding does no view lookups.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        TextView itemListChemicalConstituentTV, itemListChemicalConstituentCatTV;
        TextView itemListChemicalConstituentActivityTV;
        TextView itemListChemicalConstituentQuantityTV;
        RecyclerView itemListChemicalConstituentReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListChemicalConstituentTV = itemView.findViewById(R.id.itemListChemicalConstituentTV);
            itemListChemicalConstituentCatTV = itemView.findViewById(R.id.itemListChemicalConstituentCatTV);
            itemListChemicalConstituentActivityTV = itemView.findViewById(R.id.itemListChemicalConstituentActivityTV);
            itemListChemicalConstituentQuantityTV = itemView.findViewById(R.id.itemListChemicalConstituentQuantityTV);
            itemListChemicalConstituentReferenceRV = itemView.findViewById(R.id.itemListChemicalConstituentReferenceRV);
        }
    }
}
