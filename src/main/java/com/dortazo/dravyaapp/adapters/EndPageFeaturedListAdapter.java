/*
 * Binds a JSON array of featured entries to cards of alternating colour, each with an optional
 * image, a composed name line, and optional context and provider text. onBindViewHolder picks the
 * card colour from the row's position parity and hands the image URL to a Fresco SimpleDraweeView
 * to load. Tapping a card passes its JSON object to the listener registered through
 * setOnSelectListener, and notifyList swaps the array and rebinds every row.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndPageFeaturedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public EndPageFeaturedListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_end_page_featured, parent, false);
        return new EndPageFeaturedListAdapter.RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            // A JSONException at any step from here on ends binding for this row and is only
            // logged.
            JSONObject jsonObject = item.getJSONObject(position);

            // Colour alternates by position, not by data: rows 0, 2 and 4 get oldRose and rows 1,
            // 3 and 5 get mediumBlue3, so a rebind after notifyList recolours rows by their new
            // positions.
            if (position % 2 == 0) {
                holders.itemListEndPageFeaturedMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.oldRose));
            } else {
                holders.itemListEndPageFeaturedMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.mediumBlue3));
            }

            // With no image URL the whole image card is set to GONE and takes no space; otherwise
            // the string is parsed into a Uri for the drawee view.
            if (!jsonObject.isNull("image") && !jsonObject.getString("image").isEmpty()) {
                holders.itemListEndPageFeaturedImageCV.setVisibility(View.VISIBLE);
                holders.itemListEndPageFeaturedImageSDV.setImageURI(Uri.parse(jsonObject.getString("image")));
            } else {
                holders.itemListEndPageFeaturedImageCV.setVisibility(View.GONE);
            }

            // The name line reads "name - language (native_script)" when native_script is
            // non-empty, and "name - language" otherwise.
            if (!jsonObject.getString("native_script").isEmpty()) {
                holders.itemListEndPageFeaturedPrimaryNameTV.setText(
                        jsonObject.getString("name") + " - " + jsonObject.getString("language") + " (" + jsonObject.getString("native_script") + ")");
            } else {
                holders.itemListEndPageFeaturedPrimaryNameTV.setText(
                        jsonObject.getString("name") + " - " + jsonObject.getString("language"));
            }

            if (!jsonObject.isNull("context") && !jsonObject.getString("context").isEmpty()) {
                holders.itemListEndPageFeaturedContextTV.setVisibility(View.VISIBLE);
                holders.itemListEndPageFeaturedContextTV.setText(jsonObject.getString("context"));
            } else {
                // INVISIBLE hides the text but keeps its space in the layout, unlike the GONE used
                // for the image card.
                holders.itemListEndPageFeaturedContextTV.setVisibility(View.INVISIBLE);
            }

            // Provider text follows the same null-or-empty rule and is also made INVISIBLE rather
            // than GONE.
            if (!jsonObject.isNull("provider_name") && !jsonObject.getString("provider_name").isEmpty()) {
                holders.itemListEndPageFeaturedProviderTV.setVisibility(View.VISIBLE);
                holders.itemListEndPageFeaturedProviderTV.setText(jsonObject.getString("provider_name"));
            } else {
                holders.itemListEndPageFeaturedProviderTV.setVisibility(View.INVISIBLE);
            }

            // The whole card is the tap target; it passes the JSONObject bound at this position
            // and reads onSelectListener when tapped.
            holders.itemListEndPageFeaturedMainCV.setOnClickListener(new View.OnClickListener() {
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

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Static, so the holder keeps no reference to the adapter; it only caches the card, image and
     * text views.
     */
    private static class RecyclerViewHolders extends RecyclerView.ViewHolder {

        CardView itemListEndPageFeaturedMainCV,
                itemListEndPageFeaturedImageCV;

        SimpleDraweeView itemListEndPageFeaturedImageSDV;
        TextView itemListEndPageFeaturedPrimaryNameTV,
                itemListEndPageFeaturedContextTV,
                itemListEndPageFeaturedProviderTV;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListEndPageFeaturedMainCV = itemView.findViewById(R.id.itemListEndPageFeaturedMainCV);
            itemListEndPageFeaturedImageCV = itemView.findViewById(R.id.itemListEndPageFeaturedImageCV);
            itemListEndPageFeaturedImageSDV = itemView.findViewById(R.id.itemListEndPageFeaturedImageSDV);
            itemListEndPageFeaturedPrimaryNameTV = itemView.findViewById(R.id.itemListEndPageFeaturedPrimaryNameTV);
            itemListEndPageFeaturedContextTV = itemView.findViewById(R.id.itemListEndPageFeaturedContextTV);
            itemListEndPageFeaturedProviderTV = itemView.findViewById(R.id.itemListEndPageFeaturedProviderTV);
        }
    }

    /**
     * Registers the single receiver for card taps; a later call replaces the earlier one.
     */
    public void setOnSelectListener(EndPageFeaturedListAdapter.OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }
}
