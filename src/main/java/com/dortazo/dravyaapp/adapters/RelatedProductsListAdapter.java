/*
 * Lists related products from a JSONArray as numbered rows from item_list_related_products. Each
 * row shows the product name and up to three optional percentage-match labels. When
 * "matching_actions" or "matching_indications" is non-empty, it adds comma-joined texts for them
 * under their titles, plus a toggle row that expands or collapses a card. Tapping the main row
 * sends the row's JSONObject to the OnSelectListener set through setOnSelectListener, which has to
 * be set first. The expand state is held only in the card's own visibility, with no separate
 * field.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedProductsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;
    /**
     * Stays null until setOnSelectListener runs; the main-row handler calls it without a null
     * check.
     */
    private OnSelectListener onSelectListener;

    public RelatedProductsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_related_products, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // Numbers are 1-based display positions, so position 0 shows "1.".
            recyclerViewHolders.itemListRelatedProductsSlNoTV.setText((position + 1) + ".");
            // A missing "name" throws here and skips every later step for this row, including both
            // click listeners.
            recyclerViewHolders.itemListRelatedProductsNameTV.setText(jsonObject.getString("name"));
            // Each match label is shown only for a present, non-null, non-empty value, which is
            // used as is before the suffix, so "72" becomes "72% Ingredients match"; otherwise the
            // label is GONE.
            if (!jsonObject.isNull("ingredient_match") && !jsonObject.getString("ingredient_match").isEmpty()) {
                recyclerViewHolders.itemListRelatedProductsIngredientsMTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListRelatedProductsIngredientsMTV.setText(jsonObject.getString("ingredient_match") + "% Ingredients match");
            } else
                recyclerViewHolders.itemListRelatedProductsIngredientsMTV.setVisibility(View.GONE);
            if (!jsonObject.isNull("action_match") && !jsonObject.getString("action_match").isEmpty()) {
                recyclerViewHolders.itemListRelatedProductsActionsMTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListRelatedProductsActionsMTV.setText(jsonObject.getString("action_match") + "% Actions match");
            } else
                recyclerViewHolders.itemListRelatedProductsActionsMTV.setVisibility(View.GONE);
            if (!jsonObject.isNull("indication_match") && !jsonObject.getString("indication_match").isEmpty()) {
                recyclerViewHolders.itemListRelatedProductsIndicationsMTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListRelatedProductsIndicationsMTV.setText(jsonObject.getString("indication_match") + "% Indications match");
            } else
                recyclerViewHolders.itemListRelatedProductsIndicationsMTV.setVisibility(View.GONE);
            // Unlike the match fields, "matching_actions" and "matching_indications" are read with
            // getJSONArray, so an absent or non-array value throws and skips every later step for
            // this row, including the click listeners.
            if (jsonObject.getJSONArray("matching_actions").length() > 0) {
                StringBuilder act = new StringBuilder();
                if (jsonObject.getJSONArray("matching_actions").length() >= 1)
                    act.append(jsonObject.getJSONArray("matching_actions").getString(0));

                // The first element is appended without a separator and the loop starts at 1, so
                // ["a", "b", "c"] becomes "a ,b ,c", with the separator placed before each later
                // element.
                for (int i = 1; i < jsonObject.getJSONArray("matching_actions").length(); i++) {
                    act.append(" ,").append(jsonObject.getJSONArray("matching_actions").getString(i));
                }
                // The title and its text are shown and hidden together, so a title never appears
                // without its list.
                recyclerViewHolders.itemListRelatedProductsVLMATitleTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListRelatedProductsVLMATV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListRelatedProductsVLMATV.setText(act);
            } else {
                recyclerViewHolders.itemListRelatedProductsVLMATitleTV.setVisibility(View.GONE);
                recyclerViewHolders.itemListRelatedProductsVLMATV.setVisibility(View.GONE);
            }
            // The same join as for actions, applied to the indications array.
            if (jsonObject.getJSONArray("matching_indications").length() > 0) {
                StringBuilder indications = new StringBuilder();
                if (jsonObject.getJSONArray("matching_indications").length() >= 1)
                    indications.append(jsonObject.getJSONArray("matching_indications").getString(0));

                for (int i = 1; i < jsonObject.getJSONArray("matching_indications").length(); i++) {
                    indications.append(" ,").append(jsonObject.getJSONArray("matching_indications").getString(i));
                }
                recyclerViewHolders.itemListRelatedProductsVLMITitleTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListRelatedProductsVLMITV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListRelatedProductsVLMITV.setText(indications);
            } else {
                recyclerViewHolders.itemListRelatedProductsVLMITitleTV.setVisibility(View.GONE);
                recyclerViewHolders.itemListRelatedProductsVLMITV.setVisibility(View.GONE);
            }
            // The toggle row is shown when at least one of the two lists has entries; when both
            // are empty it is GONE, so its click handler cannot run.
            if (jsonObject.getJSONArray("matching_actions").length() > 0
                    || jsonObject.getJSONArray("matching_indications").length() > 0) {
                recyclerViewHolders.itemListRelatedProductsViewListLL.setVisibility(View.VISIBLE);
            } else {
                recyclerViewHolders.itemListRelatedProductsViewListLL.setVisibility(View.GONE);
            }
            // The lambda captures this row's jsonObject, so a tap reports the object bound to this
            // holder.
            recyclerViewHolders.itemListRelatedProductsMainLL.setOnClickListener(view -> onSelectListener.onItemClick(jsonObject));
            // The card's current visibility decides the next state: a visible card is hidden and
            // the arrow icon turned to 90 degrees, and a hidden one is shown and turned to -90
            // degrees.
            recyclerViewHolders.itemListRelatedProductsViewListLL.setOnClickListener(view -> {
                if (recyclerViewHolders.itemListRelatedProductsViewListCV.getVisibility() == View.VISIBLE) {
                    recyclerViewHolders.itemListRelatedProductsViewListCV.setVisibility(View.GONE);
                    recyclerViewHolders.itemListRelatedProductsViewListIV.setRotation(90);
                } else {
                    recyclerViewHolders.itemListRelatedProductsViewListCV.setVisibility(View.VISIBLE);
                    recyclerViewHolders.itemListRelatedProductsViewListIV.setRotation(-90);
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

    /**
     * Replaces the array and redraws every row; the expand state lives in the views, not in the
     * data.
     */
    public void notifyList(JSONArray pItem) {
        item = pItem;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onItemClick(JSONObject jsonObject);
    }

    /**
     * Holds the lookups for the nine text views, two rows, arrow icon and expandable card, each
     * found once per inflated row.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListRelatedProductsSlNoTV, itemListRelatedProductsNameTV, itemListRelatedProductsIngredientsMTV,
                itemListRelatedProductsActionsMTV, itemListRelatedProductsIndicationsMTV, itemListRelatedProductsVLMATitleTV,
                itemListRelatedProductsVLMATV, itemListRelatedProductsVLMITV,itemListRelatedProductsVLMITitleTV;
        LinearLayout itemListRelatedProductsMainLL, itemListRelatedProductsViewListLL;
        AppCompatImageView itemListRelatedProductsViewListIV;
        CardView itemListRelatedProductsViewListCV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListRelatedProductsSlNoTV = itemView.findViewById(R.id.itemListRelatedProductsSlNoTV);
            itemListRelatedProductsNameTV = itemView.findViewById(R.id.itemListRelatedProductsNameTV);
            itemListRelatedProductsIngredientsMTV = itemView.findViewById(R.id.itemListRelatedProductsIngredientsMTV);
            itemListRelatedProductsActionsMTV = itemView.findViewById(R.id.itemListRelatedProductsActionsMTV);
            itemListRelatedProductsIndicationsMTV = itemView.findViewById(R.id.itemListRelatedProductsIndicationsMTV);
            itemListRelatedProductsVLMATitleTV = itemView.findViewById(R.id.itemListRelatedProductsVLMATitleTV);
            itemListRelatedProductsVLMATV = itemView.findViewById(R.id.itemListRelatedProductsVLMATV);
            itemListRelatedProductsVLMITV = itemView.findViewById(R.id.itemListRelatedProductsVLMITV);
            itemListRelatedProductsVLMITitleTV = itemView.findViewById(R.id.itemListRelatedProductsVLMITitleTV);
            itemListRelatedProductsMainLL = itemView.findViewById(R.id.itemListRelatedProductsMainLL);
            itemListRelatedProductsViewListLL = itemView.findViewById(R.id.itemListRelatedProductsViewListLL);
            itemListRelatedProductsViewListIV = itemView.findViewById(R.id.itemListRelatedProductsViewListIV);
            itemListRelatedProductsViewListCV = itemView.findViewById(R.id.itemListRelatedProductsViewListCV);
        }
    }
}
