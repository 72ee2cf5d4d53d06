/*
 * Shows a list of images, one zoomable PhotoView per row, loading each entry's url field with
 * Picasso. The adapter holds a JSONArray whose length is the row count, and notifyList swaps that
 * array and rebinds all rows. It has no click callback.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageListAdapter extends RecyclerView.Adapter<ViewHolder> implements WebConstants {

    private final Context context;
    private JSONArray item;

    public ImageListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_images, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecyclerViewHolders viewHolders = (RecyclerViewHolders) holder;

        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // Backslashes are removed before parsing, so an escaped a\/b.jpg becomes a/b.jpg.
            // noFade makes the loaded image appear at once without Picasso's fade-in. A missing
            // url key throws JSONException, which is only printed.
            Picasso.get().load(Uri.parse(jsonObject.getString("url").replace("\\", ""))).noFade().into(viewHolders.itemListImagesSDV);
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

    /**
     * Keeps the single PhotoView that each row's image is loaded into.
     */
    private class RecyclerViewHolders extends ViewHolder {

        PhotoView itemListImagesSDV;

        public RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);

            itemListImagesSDV = itemView.findViewById(R.id.itemListImagesSDV);
        }
    }
}
