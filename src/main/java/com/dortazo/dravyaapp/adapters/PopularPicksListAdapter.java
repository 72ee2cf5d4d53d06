/*
 * Shows a list of picks from a JSON array, one card per object with an image and a name line, and
 * reports a tapped card's object to a listener. RecyclerView calls onCreateViewHolder to inflate a
 * row and look up its views once, then onBindViewHolder for each position to fill them from item.
 * getItemCount and notifyList read and replace that same array. The listener is read only when a
 * card is clicked, so setOnSelectListener may be called after the list is shown.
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
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularPicksListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    private OnSelectListener onSelectListener;
    /**
     * Backing array; each position maps to the JSONObject at that index, and notifyList swaps it
     * whole.
     */
    private JSONArray item;

    public PopularPicksListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_popular_picks, parent, false);
        return new PopularPicksListAdapter.RecyclerViewHolders(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PopularPicksListAdapter.RecyclerViewHolders r_holder = (PopularPicksListAdapter.RecyclerViewHolders) holder;
        try {
            // A JSONException from this or any later lookup ends the bind at that step; views not
            // yet set keep what an earlier bind of this recycled holder put there.
            JSONObject jsonObject = item.getJSONObject(position);

            // The match is exact and case-sensitive; any other type, such as "grouping", takes the
            // image branch and so needs an "image" key.
            if (jsonObject.getString("type").equals("Grouping")) {
                r_holder.itemListPopularPicksImageSDV.setImageResource(R.drawable.image_grouping_ph);
            } else {
                // Backslashes are stripped before parsing, so an escaped value such as a\/b.png
                // becomes a/b.png.
                r_holder.itemListPopularPicksImageSDV.setImageURI(Uri.parse(jsonObject.getString("image").replace("\\", "")));
            }

            // isNull is tested first so an absent or JSON null native_script never reaches
            // getString. With name "A", language "B" and native_script "C" the text is "A - B"
            // with "(C)" on a second line; without it, just "A - B".
            if (jsonObject.isNull("native_script") || jsonObject.getString("native_script").isEmpty()) {
                r_holder.itemListPopularPicksPrimaryNameTV.setText(jsonObject.getString("name") + " - " + jsonObject.getString("language"));
            } else {
                r_holder.itemListPopularPicksPrimaryNameTV.setText(jsonObject.getString("name") + " - " + jsonObject.getString("language") + "\n(" + jsonObject.getString("native_script") + ")");
            }

            r_holder.itemListPopularPicksMainCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // jsonObject is the object bound at this position, captured in the listener
                    // when the row is bound.
                    onSelectListener.onClick(jsonObject);
                }
            });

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

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onClick(JSONObject result);
    }

    private static class RecyclerViewHolders extends RecyclerView.ViewHolder {
        CardView itemListPopularPicksMainCV;
        SimpleDraweeView itemListPopularPicksImageSDV;
        TextView itemListPopularPicksPrimaryNameTV;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListPopularPicksMainCV = itemView.findViewById(R.id.itemListPopularPicksMainCV);
            itemListPopularPicksImageSDV = itemView.findViewById(R.id.itemListPopularPicksImageSDV);
            itemListPopularPicksPrimaryNameTV = itemView.findViewById(R.id.itemListPopularPicksPrimaryNameTV);
        }
    }
}
