/*
 * Binds a JSON array of tastes into rows. Each row shows the "taste" text, an optional
 * "description" line, and a wrapping flow of references built by ReferenceMiniListAdapter. The
 * description line is hidden when it is null or empty, and the reference list is hidden when its
 * array is empty. Rows are read by position from the current array, and notifyList swaps the array
 * and rebinds every row.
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

public class TasteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;

    public TasteListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_taste, parent, false);
        return new RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // "taste" is required; if it is missing, the exception skips the whole row, so a
            // recycled holder keeps the previous entry's text.
            recyclerViewHolders.itemListTasteTV.setText(jsonObject.getString("taste"));
            // The null check comes first so that a missing key or a JSON null hides the line
            // without calling getString. For example, {"description":""} and {"description":null}
            // both hide it.
            if (jsonObject.isNull("description") || jsonObject.getString("description").isEmpty()) {
                recyclerViewHolders.itemListTasteDescriptionTV.setVisibility(View.GONE);
            } else {
                // VISIBLE is set again because a recycled holder may have been hidden by an
                // earlier entry without a description.
                recyclerViewHolders.itemListTasteDescriptionTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListTasteDescriptionTV.setText(jsonObject.getString("description"));
            }
            // "reference" must be present as an array, even if empty. An empty array hides the
            // list; a missing key throws and skips it.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                recyclerViewHolders.itemListTasteReferenceRV.setVisibility(View.VISIBLE);
                // A new Flexbox manager with ROW and WRAP is created on each bind, so references
                // flow left to right and wrap, and a recycled holder never keeps another row's
                // adapter.
                recyclerViewHolders.itemListTasteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                recyclerViewHolders.itemListTasteReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {
                recyclerViewHolders.itemListTasteReferenceRV.setVisibility(View.GONE);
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
     * Replaces the backing array and redraws every row, with no diff computed.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListTasteTV;
        TextView itemListTasteDescriptionTV;
        RecyclerView itemListTasteReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListTasteTV = itemView.findViewById(R.id.itemListTasteTV);
            itemListTasteDescriptionTV = itemView.findViewById(R.id.itemListTasteDescriptionTV);
            itemListTasteReferenceRV = itemView.findViewById(R.id.itemListTasteReferenceRV);
        }
    }
}
