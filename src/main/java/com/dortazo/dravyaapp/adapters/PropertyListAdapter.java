/*
 * Binds a JSONArray of property objects to rows inflated from item_list_taste, one row per
 * element. Each row shows the required "property" text and shows "description" only when it is
 * present and non-empty. When the row has a non-empty "reference" array, it also fills a nested
 * wrapping list driven by a new ReferenceMiniListAdapter. notifyList replaces the array wholesale
 * and redraws every row.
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

public class PropertyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    /**
     * Not final so notifyList can swap it; getItemCount reads its length on each call, so the row
     * count follows whichever array was set last.
     */
    private JSONArray item;

    public PropertyListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_taste, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            // A missing "property" key makes getString throw, which skips every later step for
            // this row; the catch only prints the trace.
            final JSONObject jsonObject = item.getJSONObject(position);
            recyclerViewHolders.itemListTasteTV.setText(jsonObject.getString("property"));
            // isNull is true for an absent key and for JSON null, so either case, like an empty
            // string, hides the description with GONE so it takes no space.
            if (!jsonObject.isNull("description") && !jsonObject.getString("description").isEmpty()) {
                recyclerViewHolders.itemListTasteDescriptionTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListTasteDescriptionTV.setText(jsonObject.getString("description"));
            } else
                recyclerViewHolders.itemListTasteDescriptionTV.setVisibility(View.GONE);
            // An absent, null or empty "reference" hides the nested list.
            if (!jsonObject.isNull("reference") && jsonObject.getJSONArray("reference").length() > 0) {
                recyclerViewHolders.itemListTasteReferenceRV.setVisibility(View.VISIBLE);
                // The flexbox manager lays the references out left to right and wraps them onto
                // new lines instead of scrolling sideways.
                recyclerViewHolders.itemListTasteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                // A new child adapter is built on every bind, so the nested list shows only this
                // row's references even when the holder is recycled from another position.
                final ReferenceMiniListAdapter referenceMiniListAdapter = new ReferenceMiniListAdapter(context,
                        jsonObject.getJSONArray("reference"));
                recyclerViewHolders.itemListTasteReferenceRV.setAdapter(referenceMiniListAdapter);
            } else
                recyclerViewHolders.itemListTasteReferenceRV.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Replaces the whole array and calls notifyDataSetChanged, so every visible row rebinds; no
     * per-item change is computed.
     */
    public void notifyList(JSONArray pItem) {
        item = pItem;
        notifyDataSetChanged();
    }

    /**
     * Caches the three view lookups once per inflated row, so binding needs no findViewById calls.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListTasteTV, itemListTasteDescriptionTV;
        RecyclerView itemListTasteReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListTasteTV = itemView.findViewById(R.id.itemListTasteTV);
            itemListTasteDescriptionTV = itemView.findViewById(R.id.itemListTasteDescriptionTV);
            itemListTasteReferenceRV = itemView.findViewById(R.id.itemListTasteReferenceRV);
        }
    }
}
