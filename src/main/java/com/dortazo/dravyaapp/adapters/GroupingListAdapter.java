/*
 * Lists grouping entries from a JSONArray as cards. Each card shows a name line, other names, a
 * comma-joined list of reference titles, a nested list of tags, and a highlight for featured
 * entries. onBindViewHolder reads the JSON object at each position, restyles the card, and builds
 * a fresh SearchTagListAdapter over the entry's tags for the nested RecyclerView inside the row.
 * Taps on the row's main layout pass the whole entry to the OnSelectListener set through
 * setOnSelectListener. notifyList replaces the array and rebinds every row.
 */
package com.dortazo.dravyaapp.adapters;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupingListAdapter extends RecyclerView.Adapter<ViewHolder> implements WebConstants {
    /**
     * Used both to resolve card colours and to build the nested tag list's layout manager and
     * adapter.
     */
    private final Context context;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public GroupingListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_grouping, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecyclerViewHolders viewHolders = (RecyclerViewHolders) holder;

        // A JSONException at any step is printed and ends this row's binding there. Views set
        // after that point keep their previous contents.
        try {
            final JSONObject jsonObject = item.getJSONObject(position);

            // Featured entries get a light blue card and the featured icon, and an absent or null
            // is_featured counts as not featured. The else branch restores white and hides the
            // icon, because a recycled card may still carry a featured row's styling.
            if (!jsonObject.isNull("is_featured") && jsonObject.getBoolean("is_featured")) {
                viewHolders.itemListGroupingMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lightBlue));
                viewHolders.itemListGroupingFTIV.setVisibility(VISIBLE);
            } else {
                viewHolders.itemListGroupingFTIV.setVisibility(GONE);
                viewHolders.itemListGroupingMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }

            // For name X, native script Z and language Y the line reads "X (Z) - Y". Without a
            // native script it reads "X - Y".
            if (!jsonObject.isNull("native_script") && !jsonObject.getString("native_script").isEmpty()) {
                viewHolders.itemListGroupingNameTV.setText(jsonObject.getString("name") +
                        " (" + jsonObject.getString("native_script") + ") " + "- " + jsonObject.getString("language"));

            } else {
                viewHolders.itemListGroupingNameTV.setText(jsonObject.getString("name") + " - " + jsonObject.getString("language"));
            }
            // other_names has no null check, so a missing key throws here and stops the bind for
            // this row.
            viewHolders.itemListGroupingsOtherNameTV.setText(jsonObject.getString("other_names"));

            // reference_titles must be present as an array or a JSONException is thrown, and an
            // empty array shows a dash. The array is looked up again on each loop pass. Every
            // title, including the last, is followed by a comma and space, so titles A and B show
            // as "A, B, ".
            if(jsonObject.getJSONArray("reference_titles").length()>0){
                StringBuilder referenceTitle = new StringBuilder();
                for (int i = 0; i < jsonObject.getJSONArray("reference_titles").length(); i++) {
                    referenceTitle.append(jsonObject.getJSONArray("reference_titles").getString(i)).append(", ");
                }
                viewHolders.itemListGroupingsReferenceTitleTV.setText(referenceTitle);
            }else{
                viewHolders.itemListGroupingsReferenceTitleTV.setText("-");
            }


            // The tags go into a nested RecyclerView with a vertical LinearLayoutManager. A new
            // manager and adapter are created on each bind, so a recycled row never keeps another
            // row's tags. With no tags the list is GONE and takes no space.
            if (!jsonObject.isNull("tags") && jsonObject.getJSONArray("tags").length() > 0) {
                viewHolders.itemListGroupingRV.setVisibility(VISIBLE);
                viewHolders.itemListGroupingRV.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                viewHolders.itemListGroupingRV.setAdapter(new SearchTagListAdapter(context, jsonObject.getJSONArray("tags")));
            } else {
                viewHolders.itemListGroupingRV.setVisibility(GONE);
            }

            // The listener sits on the inner LinearLayout rather than the card and is reassigned
            // on each bind, so it reports the current row's object.
            viewHolders.itemListGroupingMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelectListener.onClick(jsonObject);
                }
            });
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

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }

    /**
     * Caches the row's text views, main layout, nested tag list, featured icon and card, looked up
     * once at inflation.
     */
    private class RecyclerViewHolders extends ViewHolder {
        TextView itemListGroupingNameTV, itemListGroupingsOtherNameTV, itemListGroupingsReferenceTitleTV;
        LinearLayout itemListGroupingMainLL;
        RecyclerView itemListGroupingRV;
        AppCompatImageView itemListGroupingFTIV;
        CardView itemListGroupingMainCV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListGroupingNameTV = itemView.findViewById(R.id.itemListGroupingNameTV);
            itemListGroupingsOtherNameTV = itemView.findViewById(R.id.itemListGroupingsOtherNameTV);
            itemListGroupingsReferenceTitleTV = itemView.findViewById(R.id.itemListGroupingsReferenceTitleTV);
            itemListGroupingMainLL = itemView.findViewById(R.id.itemListGroupingMainLL);
            itemListGroupingRV = itemView.findViewById(R.id.itemListGroupingRV);
            itemListGroupingMainCV = itemView.findViewById(R.id.itemListGroupingMainCV);
            itemListGroupingFTIV = itemView.findViewById(R.id.itemListGroupingFTIV);
        }
    }
}
