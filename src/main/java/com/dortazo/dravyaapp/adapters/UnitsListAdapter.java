/*
 * Binds a JSON array of units into selectable rows. Each row shows "name", followed by
 * "name_native_script" in parentheses when that is non-empty, and a "synonyms_list" line only when
 * it is non-empty. A tap on the row passes the row's JSONObject to the OnSelectListener. The
 * listener is set separately through setOnSelectListener and must be in place before rows are
 * tapped; notifyList swaps the array and rebinds every row.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;
    /**
     * Assigned after construction; the row click handler calls it directly, so it must be set
     * before any row is tapped.
     */
    private OnSelectListener onSelectListener;

    public UnitsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_units, parent, false);
        return new RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // All three keys are required. For example, {"name":"A","name_native_script":"B"}
            // shows "A ( B )", while an empty native script shows just "A".
            if (!jsonObject.getString("name_native_script").isEmpty()) {
                recyclerViewHolders.itemListUnitsTV.setText(jsonObject.getString("name") + " ( " + jsonObject.getString("name_native_script") + " )");
            } else {
                recyclerViewHolders.itemListUnitsTV.setText(jsonObject.getString("name"));
            }
            // The synonyms are read as one ready-made string and shown as is. Visibility is set in
            // both branches because holders are recycled.
            if (!jsonObject.getString("synonyms_list").isEmpty()) {
                recyclerViewHolders.itemListUnitsSynonymsTV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListUnitsSynonymsTV.setText(jsonObject.getString("synonyms_list"));
            } else {
                recyclerViewHolders.itemListUnitsSynonymsTV.setVisibility(View.GONE);
            }
            // Reattached on every bind so the lambda captures this position's object. If an
            // earlier key throws, this line is skipped and a recycled row keeps its old listener.
            recyclerViewHolders.itemListUnitsMainLL.setOnClickListener(view -> onSelectListener.onClick(jsonObject));
        } catch (JSONException e) {
            // Only prints the failure; the row keeps whatever was set before the missing key.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Replaces the backing array and redraws all rows, with no diff computed.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onClick(JSONObject selected);
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        LinearLayout itemListUnitsMainLL;
        TextView itemListUnitsTV, itemListUnitsSynonymsTV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListUnitsMainLL = itemView.findViewById(R.id.itemListUnitsMainLL);
            itemListUnitsTV = itemView.findViewById(R.id.itemListUnitsTV);
            itemListUnitsSynonymsTV = itemView.findViewById(R.id.itemListUnitsSynonymsTV);
        }
    }
}
