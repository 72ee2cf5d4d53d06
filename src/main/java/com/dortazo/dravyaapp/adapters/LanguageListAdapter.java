/*
 * Shows a list of language names, one per row, in the bookmark-options row layout.
 * onBindViewHolder sets each row's text from the "name" key and sets a click handler that passes
 * the row's JSON object to OnSelectListener. notifyList replaces the array and rebinds every row.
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

public class LanguageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    /**
     * The array must be non-null and hold JSON objects, because getItemCount and binding read it
     * directly.
     */
    public LanguageListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    public interface OnSelectListener {
        void onClick(JSONObject itemObject);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_bookmark_options, parent, false);
        return new LanguageListAdapter.RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {
            // If "name" is missing, getString throws and the click handler is not set, so a
            // recycled row keeps its earlier handler.
            JSONObject jsonObject = item.getJSONObject(position);

            recyclerViewHolders.itemListBookmarkOptionsTV.setText(jsonObject.getString("name"));
            // The handler captures this row's object, and reads the listener field only on click,
            // so setOnSelectListener must have been called by then.
            recyclerViewHolders.itemListBookmarkOptionsMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

    /**
     * Replaces the data and rebinds all rows, with no item-level change events.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Being static, it holds no reference to the adapter, only the two views looked up once per
     * row.
     */
    private static class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListBookmarkOptionsTV;
        LinearLayout itemListBookmarkOptionsMainLL;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListBookmarkOptionsMainLL = itemView.findViewById(R.id.itemListBookmarkOptionsMainLL);
            itemListBookmarkOptionsTV = itemView.findViewById(R.id.itemListBookmarkOptionsTV);
        }
    }
}
