/*
 * Lists bookmarked entries as numbered rows, each showing a name and its language. Tapping a row,
 * or its remove icon, passes that row's JSON object to the OnSelectListener registered through
 * setOnSelectListener. The listener is read when the tap happens and is not checked for null, so
 * it must be set before the user can tap. notifyList swaps in a new array and redraws all rows.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;
    /**
     * Shared by every row's click handlers; it stays unset until setOnSelectListener is called.
     */
    private OnSelectListener onSelectListener;

    public BookmarkListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_bookmarks, parent, false);
        return new BookmarkListAdapter.RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final BookmarkListAdapter.RecyclerViewHolders holders = (BookmarkListAdapter.RecyclerViewHolders) holder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);

            // The number is the position plus one, so the first entry with
            // names_with_transliteration "Tulsi" and language "Sanskrit" reads "1. Tulsi -
            // Sanskrit". After the array changes, the numbers follow the new positions.
            holders.itemListBookmarkTV.setText((position + 1) + ". " + jsonObject.getString("names_with_transliteration") + " - " + jsonObject.getString("language"));
            // Both handlers capture this binding's JSON object. Each rebind replaces them, so a
            // recycled row never reports its old item.
            holders.itemListBookmarkMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectListener.onClick(jsonObject);
                }
            });
            holders.itemListBookmarkRemoveIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectListener.onRemoveClick(jsonObject);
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
     * Replaces the array and forces a full rebind, which also renumbers the rows.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * It is static because it uses no state from the adapter instance.
     */
    private static class RecyclerViewHolders extends RecyclerView.ViewHolder {
        AppCompatImageView itemListBookmarkRemoveIV;
        TextView itemListBookmarkTV;
        LinearLayout itemListBookmarkMainLL;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListBookmarkMainLL = itemView.findViewById(R.id.itemListBookmarkMainLL);
            itemListBookmarkRemoveIV = itemView.findViewById(R.id.itemListBookmarkRemoveIV);
            itemListBookmarkTV = itemView.findViewById(R.id.itemListBookmarkTV);
        }
    }

    /**
     * Can be called at any time, because the click handlers read the field when a tap occurs
     * rather than at bind time.
     */
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Callbacks receive the bound JSON object itself: onClick for a tap on the row body,
     * onRemoveClick for a tap on the remove icon.
     */
    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
        void onRemoveClick(JSONObject jsonObject);
    }
}
