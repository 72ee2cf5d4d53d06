/*
 * Binds a JSON array of entries to rows that show a property label, an optional description and,
 * when the entry has references, a nested wrapping list of them. On each bind the nested
 * RecyclerView receives a fresh FlexboxLayoutManager and ReferenceMiniListAdapter built from that
 * entry's reference array. notifyList swaps in a new array and rebinds every row.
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

public class OtherOpinionPropertyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item = null;
    /**
     * Context for the nested layout manager and reference adapter created per bind.
     */
    private final Context context;

    public OtherOpinionPropertyListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_taste, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders mHolder = (RecyclerViewHolders) holder;
        try {
            JSONObject object = item.getJSONObject(position);
            // getString throws when property is missing, ending this bind before the description
            // or references are touched.
            mHolder.itemListTasteTV.setText(object.getString("property"));
            // isNull is true for both a JSON null and an absent key, so those and an empty string
            // hide the description. Setting visibility in both branches keeps recycled rows
            // correct.
            if(!object.isNull("description") && !object.getString("description").isEmpty()){
                mHolder.itemListTasteDescriptionTV.setVisibility(View.VISIBLE);
                mHolder.itemListTasteDescriptionTV.setText(object.getString("description"));
            }else{
                mHolder.itemListTasteDescriptionTV.setVisibility(View.GONE);
            }
            // getJSONArray throws for a missing or non-array reference, leaving the nested list
            // untouched. An empty array hides it.
            if(object.getJSONArray("reference").length() > 0){
                mHolder.itemListTasteReferenceRV.setVisibility(View.VISIBLE);
                // Row layout with wrapping lets references fill a line and continue on the next.
                mHolder.itemListTasteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                mHolder.itemListTasteReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, object.getJSONArray("reference")));
            }else {
                mHolder.itemListTasteReferenceRV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Logged only; the row keeps whatever the failing call had not yet replaced.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Needs a non-null array; with an empty array the list has no rows.
        return this.item.length();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListTasteTV, itemListTasteDescriptionTV;
        RecyclerView itemListTasteReferenceRV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListTasteTV = itemView.findViewById(R.id.itemListTasteTV);
            itemListTasteDescriptionTV = itemView.findViewById(R.id.itemListTasteDescriptionTV);
            itemListTasteReferenceRV = itemView.findViewById(R.id.itemListTasteReferenceRV);
        }
    }

    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }
}
