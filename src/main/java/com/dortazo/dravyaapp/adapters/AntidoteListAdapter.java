/*
 * Binds a JSON array of antidote objects to rows that reuse the substitute row layout. Each row
 * shows the object's "description". A non-empty "reference" array adds a row-wrapping inner list
 * from ReferenceMiniListAdapter under it. notifyList replaces the array and redraws every row.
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

public class AntidoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Replaced wholesale by notifyList; each adapter position is an index into this array.
     */
    private JSONArray item;

    public AntidoteListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The same substitute layout is used, so the holder looks up that layout's ids.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_substitute, parent, false);
        return new AntidoteListAdapter.RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AntidoteListAdapter.RecyclerViewHolders holders = (AntidoteListAdapter.RecyclerViewHolders) holder;
        try {
            // A JSONException from a missing key is only logged, leaving the recycled row with its
            // previous contents.
            final JSONObject jsonObject = item.getJSONObject(position);

            // "description" is read without a null check; its absence throws and skips the
            // reference step.
            holders.itemListSubstituteDescTV.setText(jsonObject.getString("description"));

            // Hiding the inner list in the else branch clears references left from a recycled
            // row's previous item.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                holders.itemListSubstituteReferenceRV.setVisibility(View.VISIBLE);
                holders.itemListSubstituteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                holders.itemListSubstituteReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                holders.itemListSubstituteReferenceRV.setVisibility(View.GONE);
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
     * Replaces the backing array and forces every row to rebind, so getItemCount and the rows
     * match the new data.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Caches the description text and the reference list of one substitute-layout row.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListSubstituteDescTV;
        RecyclerView itemListSubstituteReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListSubstituteDescTV = itemView.findViewById(R.id.itemListSubstituteDescTV);
            itemListSubstituteReferenceRV = itemView.findViewById(R.id.itemListSubstituteReferenceRV);
        }
    }
}
