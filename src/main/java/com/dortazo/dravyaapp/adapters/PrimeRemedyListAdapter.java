/*
 * Lists prime remedy entries from a JSON array, each showing what it is a remedy for, a combined
 * description and, when present, a nested wrapping list of references. It reuses the cultivation
 * row layout and its view ids. RecyclerView inflates rows in onCreateViewHolder and fills them per
 * position in onBindViewHolder, while getItemCount and notifyList share the same array.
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

public class PrimeRemedyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;

    public PrimeRemedyListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_cultivation, parent, false);
        return new PrimeRemedyListAdapter.RecyclerViewHolders(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PrimeRemedyListAdapter.RecyclerViewHolders r_holder = (PrimeRemedyListAdapter.RecyclerViewHolders) holder;
        try {
            // A missing key makes any get call below throw JSONException, caught at the end, so
            // the row is left partly bound.
            JSONObject jsonObject = item.getJSONObject(position);

            r_holder.itemListCultivationNameTV.setText(jsonObject.getString("prime_remedy_for"));
            // With along_with "milk", language "L" and description "D" the text is "milk - L"
            // followed by "D" on a second line. No key here is checked first, so all four must
            // exist.
            r_holder.itemListCultivationDescriptionTV.setText(jsonObject.getString("along_with") + " - " + jsonObject.getString("language") + "\n" + jsonObject.getString("description"));

            // An empty array hides the nested list; a non-empty one gets a new flexbox layout
            // manager and adapter on every bind.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                r_holder.itemListCultivationReferenceRV.setVisibility(View.VISIBLE);
                r_holder.itemListCultivationReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                r_holder.itemListCultivationReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                // Set explicitly because a recycled row may still be visible from an entry that
                // had references.
                r_holder.itemListCultivationReferenceRV.setVisibility(View.GONE);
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
