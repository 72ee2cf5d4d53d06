/*
 * Binds a JSON array of special actions into rows of the shared taste layout. Each row shows the
 * "special_action" label, an optional "description" line, and a wrapping flow of references built
 * by ReferenceMiniListAdapter. The description is hidden when it is null or empty, and the
 * reference list is hidden when its array is empty. Rows are read by position from the current
 * array, and notifyList swaps the array and rebinds every row.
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

public class SpecialActionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;

    public SpecialActionListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the taste row layout, so the holder looks up the taste view IDs even though the
        // label shown is a special action.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_taste, parent, false);
        return new RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            recyclerViewHolders.itemListTasteTV.setText(jsonObject.getString("special_action"));
            // isNull is checked first because it is true both for a missing key and for a JSON
            // null, so either case hides the line without reaching getString; an empty string also
            // hides it.
            if (jsonObject.isNull("description") || jsonObject.getString("description").isEmpty()) {
                recyclerViewHolders.itemListTasteDescriptionTV.setVisibility(View.GONE);
            } else {
                // Visibility is set in both branches because holders are recycled: a row hidden
                // for an empty description would otherwise stay hidden when reused for an entry
                // that has one.
                recyclerViewHolders.itemListTasteDescriptionTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListTasteDescriptionTV.setText(jsonObject.getString("description"));
            }
            // "reference" must exist as an array; if it is absent, the JSONException skips the
            // rest of this binding. With ROW and WRAP, Flexbox places references side by side and
            // starts a new line when the width runs out.
            if (jsonObject.getJSONArray("reference").length() > 0) {
                recyclerViewHolders.itemListTasteReferenceRV.setVisibility(View.VISIBLE);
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
