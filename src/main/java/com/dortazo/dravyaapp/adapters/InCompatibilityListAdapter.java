/*
 * Lists incompatibility entries from a JSONArray. Each entry shows its incompatibility text,
 * optional condition and specification lines, and a wrapping strip of references drawn by a nested
 * ReferenceMiniListAdapter. onCreateViewHolder inflates the row and caches its views, and
 * onBindViewHolder fills them from the JSON object at that position. notifyList replaces the array
 * and rebinds every row, and rows take no click input.
 */
package com.dortazo.dravyaapp.adapters;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InCompatibilityListAdapter extends RecyclerView.Adapter<ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;

    public InCompatibilityListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_in_compatibility, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecyclerViewHolders viewHolders = (RecyclerViewHolders) holder;

        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // incompatibility is required: a missing key throws JSONException, which is printed,
            // and the rest of this row's binding is skipped.
            viewHolders.itemListInCompatibilityTypeTV.setText(jsonObject.getString("incompatibility"));

            // Each optional text line is shown only when its key holds a non-empty value.
            // Otherwise it is GONE so the row collapses. Both branches set visibility because the
            // holder may come from a row where the line was visible.
            if (!jsonObject.isNull("incompatible_when") && !jsonObject.getString("incompatible_when").isEmpty()) {
                viewHolders.itemListInCompatibilityWithTV.setVisibility(VISIBLE);
                viewHolders.itemListInCompatibilityWithTV.setText(jsonObject.getString("incompatible_when"));
            } else viewHolders.itemListInCompatibilityWithTV.setVisibility(GONE);

            if (!jsonObject.isNull("specifications") && !jsonObject.getString("specifications").isEmpty()) {
                viewHolders.itemListInCompatibilitySpecTV.setVisibility(VISIBLE);
                viewHolders.itemListInCompatibilitySpecTV.setText(jsonObject.getString("specifications"));
            } else {
                viewHolders.itemListInCompatibilitySpecTV.setVisibility(GONE);
            }

            // reference has no null check, so an absent key or a JSON null value throws
            // JSONException here. A FlexboxLayoutManager with ROW and WRAP lays the references
            // left to right and starts a new line when one fills up. A new manager and adapter are
            // made per bind so recycled rows show only their own references.
            if (jsonObject.getJSONArray("reference").length() > 0) {

                viewHolders.itemListInCompatibilityReferenceRV.setVisibility(VISIBLE);
                viewHolders.itemListInCompatibilityReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                viewHolders.itemListInCompatibilityReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                viewHolders.itemListInCompatibilityReferenceRV.setVisibility(GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Caches the three text views and the nested reference list, looked up once when the row
     * layout is inflated.
     */
    private class RecyclerViewHolders extends ViewHolder {

        TextView itemListInCompatibilityTypeTV, itemListInCompatibilityWithTV, itemListInCompatibilitySpecTV;
        RecyclerView itemListInCompatibilityReferenceRV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);

            itemListInCompatibilityTypeTV = itemView.findViewById(R.id.itemListInCompatibilityTypeTV);
            itemListInCompatibilityWithTV = itemView.findViewById(R.id.itemListInCompatibilityWithTV);
            itemListInCompatibilitySpecTV = itemView.findViewById(R.id.itemListInCompatibilitySpecTV);
            itemListInCompatibilityReferenceRV = itemView.findViewById(R.id.itemListInCompatibilityReferenceRV);
        }
    }

}
