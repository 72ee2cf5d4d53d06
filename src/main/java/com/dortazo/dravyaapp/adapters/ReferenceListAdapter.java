/*
 * Lists reference objects as numbered citation lines from item_list_reference, with a read card on
 * rows that carry a non-empty "url". Binding joins optional author, co-author, title and
 * commentary parts with the required commentary author, section, chapter and verse fields into one
 * text. Tapping the read card passes the row's url string to the OnSelectListener set through
 * setOnSelectListener, which has to be set before any tap. notifyList replaces the array and
 * redraws all rows.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;
    /**
     * Set through setOnSelectListener; the read-card handler calls it without a null check.
     */
    private OnSelectListener onSelectListener;

    public ReferenceListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_reference, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // Each optional part starts empty and, when present, carries its own trailing
            // separator, so a missing part leaves no stray comma or "by" in the text.
            String author = "";
            String coAuthor = "";
            String title = "";
            String commentary = "";
            if (!jsonObject.isNull("author") && !jsonObject.getString("author").isEmpty()) {
                author = jsonObject.getString("author") + ", ";
            }
            if (!jsonObject.isNull("co_authors") && !jsonObject.getString("co_authors").isEmpty()) {
                coAuthor = jsonObject.getString("co_authors") + ", ";
            }
            if (!jsonObject.isNull("title") && !jsonObject.getString("title").isEmpty()) {
                title = jsonObject.getString("title");
            }
            if (!jsonObject.isNull("commentry_name") && !jsonObject.getString("commentry_name").isEmpty()) {
                commentary = jsonObject.getString("commentry_name") + " by ";
            }
            // Example at position 0 with author "A", empty co_authors, title "T", commentry_name
            // "C", commentry_author "D", sthāna_part "S", chapter_number "3" and verse_numbers
            // "4-5": the text is "1.  A, T.\nC by D. S. 3. 4-5". The last four keys are read with
            // getString, so a missing one throws and skips the read-card steps.
            recyclerViewHolders.itemListReferenceTV.setText((position + 1) + ".  " +
                    author +
                    coAuthor + title + ".\n" +
                    commentary + jsonObject.getString("commentry_author") + ". " +
                    jsonObject.getString("sthāna_part") + ". " +
                    jsonObject.getString("chapter_number") + ". " +
                    jsonObject.getString("verse_numbers"));
            // The card is hidden for an absent, null or empty url, so the click listener below can
            // only be reached when a url exists.
            if (!jsonObject.isNull("url") && !jsonObject.getString("url").isEmpty())
                recyclerViewHolders.itemListReferenceReadCV.setVisibility(View.VISIBLE);
            else
                recyclerViewHolders.itemListReferenceReadCV.setVisibility(View.GONE);

            // The url is read again inside the handler, which needs its own try because the lambda
            // cannot throw the checked JSONException.
            recyclerViewHolders.itemListReferenceReadCV.setOnClickListener(view -> {
                try {
                    onSelectListener.onClick(jsonObject.getString("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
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
     * Swaps the array and rebinds every row, renumbering them from 1.
     */
    public void notifyList(JSONArray pItem) {
        item = pItem;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onClick(String url);
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListReferenceTV;
        CardView itemListReferenceReadCV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListReferenceTV = itemView.findViewById(R.id.itemListReferenceTV);
            itemListReferenceReadCV = itemView.findViewById(R.id.itemListReferenceReadCV);
        }
    }
}
