/*
 * Shows a numbered list of the items a product contains, read from a JSON array, and reports a
 * tapped row's object to a listener. onCreateViewHolder inflates a row and finds its views once;
 * onBindViewHolder fills the number, name and optional system from the object at the position.
 * getItemCount and notifyList read and replace the same array, and the listener is read only when
 * a row is clicked.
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
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductContainsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public ProductContainsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_product_contains, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders r_holder = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);

            // Numbers start at 1 from the adapter position: position 0 shows "1.  " and position 4
            // shows "5.  ", each with two trailing spaces. After notifyList the numbers follow the
            // new array's order.
            r_holder.itemListProductContainsSlNoTV.setText((position + 1) + ".  ");

            r_holder.itemListProductContainsNameTV.setText(jsonObject.getString("name"));

            // An absent, null or empty system hides its view; otherwise it is shown and filled.
            // Both branches set visibility because the holder may be reused from a row in the
            // other state.
            if (jsonObject.isNull("system") || jsonObject.getString("system").isEmpty()) {
                r_holder.itemListProductContainSystemTV.setVisibility(View.GONE);
            } else {
                r_holder.itemListProductContainSystemTV.setVisibility(View.VISIBLE);
                r_holder.itemListProductContainSystemTV.setText(jsonObject.getString("system"));
            }

            // The lambda captures this row's object, so a tap reports the entry bound here,
            // through whatever listener is set at the time of the tap.
            r_holder.itemListProductContainMainLL.setOnClickListener(view -> onSelectListener.onItemClick(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public interface OnSelectListener {
        void onItemClick(JSONObject jsonObject);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListProductContainsSlNoTV;
        TextView itemListProductContainsNameTV;
        TextView itemListProductContainSystemTV;
        LinearLayout itemListProductContainMainLL;


        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListProductContainsSlNoTV = itemView.findViewById(R.id.itemListProductContainsSlNoTV);
            itemListProductContainsNameTV = itemView.findViewById(R.id.itemListProductContainsNameTV);
            itemListProductContainSystemTV = itemView.findViewById(R.id.itemListProductContainSystemTV);
            itemListProductContainMainLL = itemView.findViewById(R.id.itemListProductContainMainLL);
        }
    }
}
