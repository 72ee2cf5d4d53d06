/*
 * Shows a JSONArray of notifications as rows of title, body and a time built from sent_at by
 * getTime, and reports a tapped row to its owner. onBindViewHolder fills the views for one
 * position and attaches a click listener that passes that row's whole object to
 * OnSelectListener.onClick. The listener must be set through setOnSelectListener before a row is
 * tapped. notifyList swaps the array and redraws all rows.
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

public class NotificationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public NotificationsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_notifications, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // title, body and sent_at are all required. A missing key throws, the remaining views
            // keep their earlier content, and no new click listener is attached.
            holders.itemListNotificationsTitleTV.setText(jsonObject.getString("title"));
            holders.itemListNotificationsBodyTV.setText(jsonObject.getString("body"));
            // The raw sent_at string goes through getTime, and its result is shown as the date
            // text.
            holders.itemListNotificationsDateTV.setText(getTime(jsonObject.getString("sent_at")));
            // The listener is set on every bind so it captures this position's object rather than
            // one from the holder's previous use.
            holders.itemListNotificationMainLL.setOnClickListener(new View.OnClickListener() {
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
        // The row count follows the current array, so an empty array shows no rows.
        return item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Caches the row's three text views and its clickable container for reuse across binds.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListNotificationsTitleTV, itemListNotificationsBodyTV, itemListNotificationsDateTV;
        LinearLayout itemListNotificationMainLL;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListNotificationsTitleTV = itemView.findViewById(R.id.itemListNotificationsTitleTV);
            itemListNotificationsBodyTV = itemView.findViewById(R.id.itemListNotificationsBodyTV);
            itemListNotificationsDateTV = itemView.findViewById(R.id.itemListNotificationsDateTV);
            itemListNotificationMainLL = itemView.findViewById(R.id.itemListNotificationMainLL);
        }
    }

    /**
     * A single callback that receives the tapped notification's full JSON object.
     */
    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }
}
