/*
 * Shows the titles of a JSONArray of reference objects as small cards from
 * item_list_mini_reference; PropertyListAdapter creates one of these for each property row that
 * has references. Tapping a card asks UserDataSource whether the user is premium. It then opens
 * either the reference dialog for that row's object or the subscription dialog. The constructor
 * builds one ReferenceDialog that every row of this adapter shares.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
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
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.dortazo.dravyaapp.extras.ReferenceDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceMiniListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    /**
     * One dialog helper per adapter, reused by every card's click handler.
     */
    ReferenceDialog referenceDialog;
    UserDataSource userDataSource;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public ReferenceMiniListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
        referenceDialog = new ReferenceDialog(context);
        // Fetched once in the constructor; its premium check is only called from the click
        // handler.
        userDataSource = UserDataSource.sharedInstance(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_mini_reference, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // A missing "title" makes getString throw, so the click listener below is not attached
            // for that row.
            recyclerViewHolders.itemListReferenceMiniTV.setText(jsonObject.getString("title"));
            recyclerViewHolders.itemListReferenceMiniCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check runs inside onClick, so isPremiumUser is called on every tap
                    // rather than once when the row is bound.
                    if (userDataSource.isPremiumUser())
                        referenceDialog.showReferenceDialog(jsonObject);
                    else
                        referenceDialog.showSubscriptionDialog();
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
     * Replaces the array and redraws all rows.
     */
    public void notifyList(JSONArray pItem) {
        item = pItem;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListReferenceMiniTV;
        CardView itemListReferenceMiniCV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListReferenceMiniTV = itemView.findViewById(R.id.itemListReferenceMiniTV);
            itemListReferenceMiniCV = itemView.findViewById(R.id.itemListReferenceMiniCV);
        }
    }
}
