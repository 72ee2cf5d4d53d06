/*
 * Shows a grid of brand images from a JSON array. Each cell is a square of cardSize pixels, and
 * its image is loaded from the entry's "image" URL through a Fresco SimpleDraweeView. Tapping a
 * cell passes that entry's whole JSONObject to the listener registered with setOnSelectListener,
 * so the listener must be set before the user can tap. notifyList replaces the array and rebinds
 * all cells.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopBrandsGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;
    /**
     * Set after construction through setOnSelectListener; the click handler calls it directly, so
     * it must be assigned before cells can be tapped.
     */
    private OnSelectListener onSelectListener;
    /**
     * Cell width and height in pixels, applied once per holder when it is created rather than on
     * every bind.
     */
    int cardSize;

    public TopBrandsGridAdapter(Context context, JSONArray item, int cardSize) {
        this.context = context;
        this.item = item;
        this.cardSize = cardSize;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_top_brands, parent, false);
        return new RecyclerViewHolders(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // The "image" string is parsed into a Uri and handed to the drawee, which loads it. A
            // missing key throws before the click listener is attached.
            recyclerViewHolders.itemGridTopBrandsImageSDV.setImageURI(Uri.parse(jsonObject.getString("image")));
            // A new listener is attached on each bind and captures this position's object, so a
            // recycled cell reports the entry it currently shows rather than the one it first
            // showed.
            recyclerViewHolders.itemGridTopBrandsLL.setOnClickListener(new View.OnClickListener() {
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

    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onClick(JSONObject selected);
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        LinearLayout itemGridTopBrandsLL;
        SimpleDraweeView itemGridTopBrandsImageSDV;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemGridTopBrandsLL = itemView.findViewById(R.id.itemGridTopBrandsLL);
            itemGridTopBrandsImageSDV = itemView.findViewById(R.id.itemGridTopBrandsImageSDV);
            // Overrides the container's layout size with square LinearLayout params. For example,
            // cardSize 300 makes each cell 300 by 300 pixels, whatever the layout file declares.
            itemGridTopBrandsLL.setLayoutParams(new LinearLayout.LayoutParams(cardSize, cardSize));
        }
    }
}
