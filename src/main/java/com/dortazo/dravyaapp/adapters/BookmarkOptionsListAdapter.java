/*
 * Shows a JSONArray of objects as a RecyclerView list, one row per object, each showing its "name"
 * text and handing the tapped row's whole JSONObject to an OnSelectListener. The array in item is
 * the only data source: getItemCount reads its length, onBindViewHolder reads the object at the
 * bound position, and notifyList swaps in a new array and redraws every row. The click handler
 * calls the stored listener directly, so setOnSelectListener has to be called before any row can
 * be tapped.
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

public class BookmarkOptionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    /**
     * Not final because notifyList replaces the whole array rather than editing it in place.
     */
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public BookmarkOptionsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_bookmark_options, viewGroup, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

        final RecyclerViewHolders rvh = (RecyclerViewHolders) viewHolder;

        try {
            // If the object at this position is missing or has no "name", a JSONException is
            // thrown and only logged, so the recycled holder keeps the text and click handler from
            // the row it last showed.
            final JSONObject jsonObject = item.getJSONObject(i);

            rvh.itemListBookmarkOptionsTV.setText(jsonObject.getString("name"));

            // The handler sits on the row's whole LinearLayout and captures this row's JSONObject,
            // so each rebind replaces it with the newly bound row's object.
            rvh.itemListBookmarkOptionsMainLL.setOnClickListener(new View.OnClickListener() {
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


    /**
     * notifyDataSetChanged makes RecyclerView rebind every visible row from the new array, with no
     * per-item change tracking.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Looks up the row's layout and text view once per inflated row, so binding does no view
     * lookups.
     */
    private static class RecyclerViewHolders extends RecyclerView.ViewHolder {
        LinearLayout itemListBookmarkOptionsMainLL;
        TextView itemListBookmarkOptionsTV;


        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListBookmarkOptionsMainLL = itemView.findViewById(R.id.itemListBookmarkOptionsMainLL);
            itemListBookmarkOptionsTV = itemView.findViewById(R.id.itemListBookmarkOptionsTV);
        }
    }


    /**
     * Receives the full JSON object of the tapped row, not only its name, so callers can read any
     * other keys it carries.
     */
    public interface OnSelectListener {
        void onClick(JSONObject resultObj);
    }
}
