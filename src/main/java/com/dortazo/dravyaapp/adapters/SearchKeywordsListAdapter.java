/*
 * Lists search keywords from a JSON array, with each row showing the keyword's name beside a
 * remove icon. Tapping the icon hands that row's JSON object to the registered OnSelectListener.
 * The adapter changes no data itself; after construction, a new list arrives only through
 * notifyList, which redraws every row.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchKeywordsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants  {
    private final Context context;

    private JSONArray item;

    /**
     * Must be set through setOnSelectListener before any remove icon is tapped, because the click
     * handler calls it directly.
     */
    private OnSelectListener onSelectListener;

    /**
     * Callback that receives the JSON object of the row whose remove icon was tapped.
     */
    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }

    public SearchKeywordsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_keywords, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders viewHolder = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            viewHolder.itemListSearchKeywordsTV.setText(jsonObject.getString("name"));
            // The handler is replaced on every bind and captures this row's object, so a recycled
            // holder reports the entry it now shows. It reads the listener field at click time, so
            // a later setOnSelectListener call applies to rows that are already bound. If name is
            // missing, the exception skips this step.
            viewHolder.itemListSearchKeywordsRemoveIV.setOnClickListener(new View.OnClickListener() {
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
     * Keeps the given array itself and redraws all rows.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder{
        AppCompatImageView itemListSearchKeywordsRemoveIV;
        TextView itemListSearchKeywordsTV;

        public RecyclerViewHolders(View view) {
            super(view);
            itemListSearchKeywordsRemoveIV = view.findViewById(R.id.itemListSearchKeywordsRemoveIV);
            itemListSearchKeywordsTV = view.findViewById(R.id.itemListSearchKeywordsTV);
        }
    }

    /**
     * Replaces the callback used by every remove icon, including those on rows already bound.
     */
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
