/*
 * Lists unit conversion results from a JSONArray, each row showing "quantity" to two decimals, the
 * unit "name" and, when "synonyms_list" is non-empty, the synonyms text. Only rows with synonyms
 * are tappable, and they pass their whole JSONObject to the OnSelectListener given through
 * setOnSelectListener, which has to be set before such a row is tapped. notifyList replaces the
 * array and redraws every row.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertedUnitListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public ConvertedUnitListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_converted_units, viewGroup, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        final RecyclerViewHolders rvh = (RecyclerViewHolders) viewHolder;

        try {
            final JSONObject jsonObject = item.getJSONObject(i);

            // The %.2f format rounds half up to two places using the default locale, so 2.456
            // shows as "2.46" and the decimal separator follows the device language; a missing or
            // non-numeric "quantity" throws and is only logged.
            rvh.itemListConvertedUnitsQuantityTV.setText(String.format("%.2f", jsonObject.getDouble("quantity")));
            rvh.itemListConvertedUnitsNameTV.setText(jsonObject.getString("name"));

            // getString throws if "synonyms_list" is absent; an empty string selects the branch
            // below, which hides the text and makes the row untappable.
            if (!jsonObject.getString("synonyms_list").isEmpty()) {

                rvh.itemListConvertedUnitsSynonymsTV.setVisibility(View.VISIBLE);
                rvh.itemListConvertedUnitsSynonymsTV.setText(jsonObject.getString("synonyms_list"));

                // The handler captures this row's JSONObject, so a tap reports the object bound
                // here, including its quantity, name and synonyms.
                rvh.itemListConvertedUnitMainLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSelectListener.onClick(jsonObject);
                    }
                });
            } else {

                rvh.itemListConvertedUnitsSynonymsTV.setVisibility(View.GONE);
                // Clearing the handler matters because holders are recycled; without it, a row
                // with no synonyms could keep an earlier row's handler and report that row's
                // object.
                rvh.itemListConvertedUnitMainLL.setOnClickListener(null);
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
     * Rebinds every visible row, which also resets each row's click handler according to the new
     * data.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Caches the three text views and the clickable row layout looked up once per inflated row.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListConvertedUnitsQuantityTV, itemListConvertedUnitsNameTV, itemListConvertedUnitsSynonymsTV;
        LinearLayout itemListConvertedUnitMainLL;


        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListConvertedUnitsQuantityTV = itemView.findViewById(R.id.itemListConvertedUnitsQuantityTV);
            itemListConvertedUnitsNameTV = itemView.findViewById(R.id.itemListConvertedUnitsNameTV);
            itemListConvertedUnitsSynonymsTV = itemView.findViewById(R.id.itemListConvertedUnitsSynonymsTV);
            itemListConvertedUnitMainLL = itemView.findViewById(R.id.itemListConvertedUnitMainLL);
        }
    }

    /**
     * Called with the tapped row's full JSON object; only rows with a non-empty synonyms list can
     * trigger it.
     */
    public interface OnSelectListener {
        void onClick(JSONObject resultObj);
    }
}
