/*
 * Binds a JSON array of nutrient entries to RecyclerView rows, one row per element. Each row shows
 * a name, a "value units" text, an optional daily-value badge, and a category header. The header
 * appears only where an entry's category differs from the entry before it, so the array is
 * expected to arrive grouped by category. notifyList swaps in a new array and asks the list to
 * rebind every row.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NutritionalInfoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    /**
     * Read by index on every bind and by length in getItemCount, so it must be non-null.
     * notifyList replaces it as a whole.
     */
    private JSONArray item = null;
    private final Context context;
    String category = "";

    public NutritionalInfoListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_nutritional_info, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders mHolder = (RecyclerViewHolders) holder;
        try {
            JSONObject object = item.getJSONObject(position);
            // The category header is shown only on the first item of each category
            String previousCategory = position > 0 ? item.getJSONObject(position - 1).optString("category") : "";
            // Example: categories A, A, B give a header on rows 0 and 2 only. Row 0 compares
            // against an empty string. optString also yields an empty string when the previous
            // entry lacks a category, so any non-empty category there gets a header.
            if(!previousCategory.equals(object.getString("category"))){
                category = object.getString("category");
                mHolder.itemListNutritionalInfoNutrientCatTV.setVisibility(View.VISIBLE);
                mHolder.itemListNutritionalInfoNutrientCatTV.setText(object.getString("category"));
            }else {
                // Hiding it explicitly matters because holders are recycled: a view that last
                // showed a header would otherwise keep it.
                mHolder.itemListNutritionalInfoNutrientCatTV.setVisibility(View.GONE);
            }
            mHolder.itemListNutritionalInfoNutrientTV.setText(object.getString("name"));
            // For value "12" and units "mg" this shows "12 mg".
            mHolder.itemListNutritionalInfoQuantityUnitTV.setText(object.getString("value") + " " + object.getString("units"));
            // The badge card shows only for a non-empty daily value, so "5" becomes "5%DV".
            // Otherwise it is hidden, so a recycled row does not keep an old percentage.
            if(!object.getString("daily_value").isEmpty() && !object.isNull("daily_value")) {
                mHolder.itemListNutritionalInfoDailyValueCV.setVisibility(View.VISIBLE);
                mHolder.itemListNutritionalInfoDailyValueTV.setText(object.getString("daily_value") + "%DV");
            }else {
                mHolder.itemListNutritionalInfoDailyValueCV.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A missing key or wrong type stops binding at the failing call. The exception is only
            // logged, so views not yet set keep what the recycled holder last showed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.item.length();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListNutritionalInfoNutrientCatTV, itemListNutritionalInfoNutrientTV,
                itemListNutritionalInfoQuantityUnitTV, itemListNutritionalInfoDailyValueTV;
        CardView itemListNutritionalInfoDailyValueCV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListNutritionalInfoNutrientCatTV = itemView.findViewById(R.id.itemListNutritionalInfoNutrientCatTV);
            itemListNutritionalInfoNutrientTV = itemView.findViewById(R.id.itemListNutritionalInfoNutrientTV);
            itemListNutritionalInfoQuantityUnitTV = itemView.findViewById(R.id.itemListNutritionalInfoQuantityUnitTV);
            itemListNutritionalInfoDailyValueTV = itemView.findViewById(R.id.itemListNutritionalInfoDailyValueTV);
            itemListNutritionalInfoDailyValueCV = itemView.findViewById(R.id.itemListNutritionalInfoDailyValueCV);
        }
    }

    /**
     * Replaces the data and triggers a full rebind; no per-item change events are sent.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }
}
