/*
 * Binds each element of a JSON array to one text row, and the row count is the array's length. The
 * adapter keeps a reference to the array, not a copy, so changes to it appear only after a notify
 * call.
 */
package com.dortazo.dravyaapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The items of one tag group, one line each. An item is a string or an object with "name".
 */
public class TagMiniListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private JSONArray item;

    public TagMiniListAdapter(JSONArray item) {
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_tag_mini, parent, false);
        return new RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        // opt returns null for an index past the end instead of throwing.
        Object object = item.opt(position);
        // An object shows its name field, or "" when that field is absent. JSON null or a missing
        // element shows "". Any other value, such as the number 12, shows its toString, "12".
        String name = object instanceof JSONObject ? ((JSONObject) object).optString(NAME) : (object == null || object == JSONObject.NULL ? "" : object.toString());
        recyclerViewHolders.itemListTagMiniTV.setText(name);
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Holds the single TextView so that binding does not search the row again each time.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListTagMiniTV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListTagMiniTV = itemView.findViewById(R.id.itemListTagMiniTV);
        }
    }
}
