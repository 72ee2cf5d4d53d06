/*
 * Binds a JSON array of entries to rows that show a taste label, an optional description and, when
 * the entry has references, a nested wrapping list of them. The nested RecyclerView is given a
 * fresh FlexboxLayoutManager and ReferenceMiniListAdapter on every bind, built from that entry's
 * reference array. notifyList replaces the array and rebinds all rows.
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

public class OtherOpinionTasteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item = null;
    /**
     * Supplies the nested layout manager and reference adapter built during each bind.
     */
    private final Context context;

    public OtherOpinionTasteListAdapter(Context context, JSONArray item) {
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
            // Throws if taste is missing, which stops the bind before the description and
            // references are updated.
            mHolder.itemListTasteTV.setText(object.getString("taste"));
            // isNull returns true for an absent key or a JSON null, so those and an empty string
            // hide the description. Both branches set visibility so recycled rows never carry a
            // stale state.
            if(!object.isNull("description") && !object.getString("description").isEmpty()){
                mHolder.itemListTasteDescriptionTV.setVisibility(View.VISIBLE);
                mHolder.itemListTasteDescriptionTV.setText(object.getString("description"));
            }else{
                mHolder.itemListTasteDescriptionTV.setVisibility(View.GONE);
            }
            // A missing or non-array reference throws here and leaves the nested list as it was.
            // An empty array hides the nested list.
            if(object.getJSONArray("reference").length() > 0){
                mHolder.itemListTasteReferenceRV.setVisibility(View.VISIBLE);
                // Wrapping row direction lets references continue onto a new line when a line
                // fills.
                mHolder.itemListTasteReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                mHolder.itemListTasteReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, object.getJSONArray("reference")));
            }else {
                mHolder.itemListTasteReferenceRV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Only logged; later views in the row keep their previous values.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Requires a non-null array; an empty one yields no rows.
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
