/*
 * Binds a JSONArray of featured entries to cards in a RecyclerView. Each card shows an image, a
 * name line built from name, language and an optional native script, and optional context and
 * provider lines. onCreateViewHolder inflates one card layout and caches its child views in a
 * holder, and onBindViewHolder fills that holder from the JSON object at the row's position. A
 * caller swaps the data with notifyList and receives taps through the OnSelectListener given to
 * setOnSelectListener, which is handed the row's whole JSON object.
 */
package com.dortazo.dravyaapp.adapters;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedListAdapter extends RecyclerView.Adapter<ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Backing data for the list. notifyList replaces it wholesale, and its length is the row
     * count.
     */
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public FeaturedListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_featured, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates RecyclerViewHolders.
        RecyclerViewHolders viewHolders = (RecyclerViewHolders) holder;

        // A missing key or a wrong type raises JSONException, which is printed. The remaining
        // steps for this row are then skipped, so the views after the failing step keep whatever
        // they were last set to.
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // Rows whose type is Grouping get a bundled placeholder drawable instead of a remote
            // image.
            if (jsonObject.getString("type").equals("Grouping")) {
                viewHolders.itemListFeaturedImageSDV.setImageResource(R.drawable.image_grouping_ph);
            } else {
                // Backslashes are stripped before parsing, so an escaped path such as a\/b.png
                // becomes a/b.png.
                viewHolders.itemListFeaturedImageSDV.setImageURI(Uri.parse(jsonObject.getString("image").replace("\\", "")));
            }
            // For name X, language Y and native script Z the line reads "X - Y (Z)". With an empty
            // native_script it reads "X - Y".
            if (!jsonObject.getString("native_script").isEmpty()) {
                viewHolders.itemListFeaturedPrimaryNameTV.setText(jsonObject.getString("name") + " - " +
                        jsonObject.getString("language") + " (" + jsonObject.getString("native_script") + ")");
            } else {
                viewHolders.itemListFeaturedPrimaryNameTV.setText(jsonObject.getString("name") + " - " +
                        jsonObject.getString("language"));
            }
            // isNull is true for both an absent key and a JSON null, so getString only runs when a
            // value is present. Both branches set visibility because a recycled holder may still
            // show an earlier row's state. INVISIBLE hides the line but keeps its space in the
            // card.
            if (!jsonObject.isNull("context") && !jsonObject.getString("context").isEmpty()) {
                viewHolders.itemListFeaturedContextTV.setVisibility(VISIBLE);
                viewHolders.itemListFeaturedContextTV.setText(jsonObject.getString("context"));
            } else {
                viewHolders.itemListFeaturedContextTV.setVisibility(INVISIBLE);
            }

            if (!jsonObject.isNull("provider_name") && !jsonObject.getString("provider_name").isEmpty()) {
                viewHolders.itemListFeaturedProviderTV.setVisibility(VISIBLE);
                viewHolders.itemListFeaturedProviderTV.setText(jsonObject.getString("provider_name"));
            } else {
                viewHolders.itemListFeaturedProviderTV.setVisibility(INVISIBLE);
            }

            // A new listener is set on every bind, so a recycled card reports the object of the
            // row it now shows. setOnSelectListener must have been called before a tap reaches
            // onSelectListener.
            viewHolders.itemListFeaturedMainCV.setOnClickListener(new View.OnClickListener() {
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
     * Replaces the whole array and rebinds every row; no per-item change events are sent.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }

    /**
     * Holds the card's child views, found once at inflation so that binding does not search the
     * view tree again.
     */
    private static class RecyclerViewHolders extends ViewHolder {
        CardView itemListFeaturedMainCV;
        SimpleDraweeView itemListFeaturedImageSDV;
        TextView itemListFeaturedPrimaryNameTV, itemListFeaturedContextTV, itemListFeaturedProviderTV;

        RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);

            itemListFeaturedMainCV = itemView.findViewById(R.id.itemListFeaturedMainCV);
            itemListFeaturedImageSDV = itemView.findViewById(R.id.itemListFeaturedImageSDV);
            itemListFeaturedPrimaryNameTV = itemView.findViewById(R.id.itemListFeaturedPrimaryNameTV);
            itemListFeaturedContextTV = itemView.findViewById(R.id.itemListFeaturedContextTV);
            itemListFeaturedProviderTV = itemView.findViewById(R.id.itemListFeaturedProviderTV);
        }
    }
}
