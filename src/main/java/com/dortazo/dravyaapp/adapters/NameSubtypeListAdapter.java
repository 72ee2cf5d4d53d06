/*
 * Shows a numbered list of names, each followed by its subtypes joined into one comma-separated
 * line. onBindViewHolder reads the object at the row's position, numbers it from one and builds
 * the subtype text, hiding that line when there are no subtypes. notifyList replaces the array and
 * redraws all rows.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NameSubtypeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;

    public NameSubtypeListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_name_subtype, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // The number and name share one view, so position 2 with name X shows "3. X".
            holders.itemListNameTV.setText((position + 1) + ". " + jsonObject.getString("name"));
            // subtypes must be present as an array, because a missing key throws and leaves the
            // subtype view as the recycled holder had it.
            if (jsonObject.getJSONArray("subtypes").length() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < jsonObject.getJSONArray("subtypes").length(); i++) {
                    // The separator goes before every element except the first, so [a, b, c]
                    // becomes "a, b, c" with no trailing comma.
                    if (i > 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(jsonObject.getJSONArray("subtypes").getString(i));
                }
                holders.itemListSubtypeTV.setVisibility(View.VISIBLE);
                // The StringBuilder is passed as a CharSequence, so its current contents become
                // the text.
                holders.itemListSubtypeTV.setText(stringBuilder);
            } else {
                holders.itemListSubtypeTV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListNameTV, itemListSubtypeTV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListNameTV = itemView.findViewById(R.id.itemListNameTV);
            itemListSubtypeTV = itemView.findViewById(R.id.itemListSubtypeTV);
        }
    }
}
