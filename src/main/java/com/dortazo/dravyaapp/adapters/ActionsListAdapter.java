/*
 * Binds a JSON array of action objects to list rows. Each row shows the "action" text and an
 * optional "description". If the object's "reference" array has entries, the row also shows a
 * wrapping inner list built by ReferenceMiniListAdapter. notifyList swaps in a new array and
 * redraws every row.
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

public class ActionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * The array is not final so that notifyList can replace it; adapter positions index straight
     * into it.
     */
    private JSONArray item;

    public ActionsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent for layout params but not attached, because
        // RecyclerView attaches it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_actions, parent, false);
        return new ActionsListAdapter.RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder only ever creates this holder type.
        final ActionsListAdapter.RecyclerViewHolders holders = (ActionsListAdapter.RecyclerViewHolders) holder;
        // A missing key or wrong type throws JSONException, which is only logged. The row then
        // keeps whatever the failing step and later steps would have set, so it can show values
        // from its previous recycled binding.
        try {
            final JSONObject jsonObject = item.getJSONObject(position);

            holders.itemListActionsNameTV.setText(jsonObject.getString("action"));

            // isNull is true for both a missing key and a JSON null, so a missing, null or empty
            // description hides the text. The else branch must reset visibility because recycled
            // rows may have been made visible earlier.
            if(!jsonObject.isNull("description") && !jsonObject.getString("description").isEmpty()) {
                holders.itemListActionsDescTV.setVisibility(View.VISIBLE);
                holders.itemListActionsDescTV.setText(jsonObject.getString("description"));
            } else {
                holders.itemListActionsDescTV.setVisibility(View.GONE);
            }

            // A missing "reference" key throws here. A non-empty array gets a fresh row-wrapping
            // flex layout and inner adapter on every bind.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                holders.itemListActionsReferenceRV.setVisibility(View.VISIBLE);
                holders.itemListActionsReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                holders.itemListActionsReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                holders.itemListActionsReferenceRV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count follows whichever array notifyList last installed.
        return item.length();
    }

    /**
     * Replaces the whole array and calls notifyDataSetChanged, so every visible row rebinds.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Caches the three row views so that binding skips repeated findViewById lookups.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListActionsNameTV, itemListActionsDescTV;
        RecyclerView itemListActionsReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListActionsNameTV = itemView.findViewById(R.id.itemListActionsNameTV);
            itemListActionsDescTV = itemView.findViewById(R.id.itemListActionsDescTV);
            itemListActionsReferenceRV = itemView.findViewById(R.id.itemListActionsReferenceRV);
        }
    }
}
