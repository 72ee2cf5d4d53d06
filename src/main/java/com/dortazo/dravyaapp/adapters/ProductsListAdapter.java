/*
 * Lists products from a JSON array as cards. A featured product gets the lightOrange card colour
 * and a marker icon, and each card shows a name with optional native script, optional context,
 * provider and form lines, an optional image and a nested vertical list of tags. RecyclerView
 * inflates a row and looks up its ten views once in onCreateViewHolder, then onBindViewHolder
 * fills them from the object at the position. getItemCount and notifyList share the item array. A
 * tap on the row's main layout passes that row's object to the listener set by
 * setOnSelectListener, which is read at tap time.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Backing array, swapped whole by notifyList.
     */
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public ProductsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_products, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders r_holder = (RecyclerViewHolders) holder;
        try {
            // Each optional field below is checked with isNull before getString, so an absent key
            // or JSON null takes the hide branch; a JSONException from a required lookup such as
            // "name" ends the bind at that step.
            JSONObject jsonObject = item.getJSONObject(position);

            // An absent or null is_featured counts as not featured. Both branches set the card
            // colour and the icon visibility because holders are recycled, and a reused featured
            // card would otherwise keep its colour.
            if (jsonObject.isNull("is_featured") || !jsonObject.getBoolean("is_featured")) {
                r_holder.itemListProductsFTIV.setVisibility(View.GONE);
                r_holder.itemListProductsMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else {
                r_holder.itemListProductsMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lightOrange));
                r_holder.itemListProductsFTIV.setVisibility(View.VISIBLE);
            }

            // An absent, null or empty "native_script" gives the name alone.
            if (!jsonObject.isNull("native_script") && !jsonObject.getString("native_script").isEmpty()) {
                // With name "A" and native_script "B" the text is "A (B)".
                r_holder.itemListProductsNameTV.setText(jsonObject.getString("name") + " (" + jsonObject.getString("native_script") + ")");
            } else {
                r_holder.itemListProductsNameTV.setText(jsonObject.getString("name"));
            }

            // Context, provider and pharmaceutical form follow one rule: absent, null or empty
            // hides the view as GONE, so it takes no space; any other value shows and fills it.
            if (jsonObject.isNull("context") || jsonObject.getString("context").isEmpty()) {
                r_holder.itemListProductsContextTV.setVisibility(View.GONE);
            } else {
                r_holder.itemListProductsContextTV.setVisibility(View.VISIBLE);
                r_holder.itemListProductsContextTV.setText(jsonObject.getString("context"));
            }

            if (jsonObject.isNull("provider") || jsonObject.getString("provider").isEmpty()) {
                r_holder.itemListProductsProviderNameTV.setVisibility(View.GONE);
            } else {
                r_holder.itemListProductsProviderNameTV.setVisibility(View.VISIBLE);
                r_holder.itemListProductsProviderNameTV.setText(jsonObject.getString("provider"));
            }

            if (jsonObject.isNull("pharmaceutical_form") || jsonObject.getString("pharmaceutical_form").isEmpty()) {
                r_holder.itemListProductsPharmaceuticalFormTV.setVisibility(View.GONE);
            } else {
                r_holder.itemListProductsPharmaceuticalFormTV.setVisibility(View.VISIBLE);
                r_holder.itemListProductsPharmaceuticalFormTV.setText(jsonObject.getString("pharmaceutical_form"));
            }

            if (jsonObject.isNull("image") || jsonObject.getString("image").isEmpty()) {
                // INVISIBLE rather than GONE keeps the space the image card takes in the layout.
                // The image view is not cleared here, so while hidden it still holds the previous
                // image of the recycled holder.
                r_holder.itemListProductsImageCV.setVisibility(View.INVISIBLE);
            } else {
                r_holder.itemListProductsImageCV.setVisibility(View.VISIBLE);
                // Backslashes are removed before parsing, so a\/b.png becomes a/b.png.
                r_holder.itemListProductsImageSDV.setImageURI(Uri.parse(jsonObject.getString("image").replace("\\", "")));
            }

            // An absent or null "tags" hides the list; any other value must be an array or
            // getJSONArray throws. An empty array hides the list.
            if (jsonObject.isNull("tags") || jsonObject.getJSONArray("tags").length() <= 0) {
                r_holder.itemListProductsRV.setVisibility(View.GONE);
            } else {
                r_holder.itemListProductsRV.setVisibility(View.VISIBLE);
                // A new vertical LinearLayoutManager and a new SearchTagListAdapter are created on
                // every bind, so the nested list always shows this row's tags array.
                r_holder.itemListProductsRV.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL,
                        false));
                r_holder.itemListProductsRV.setAdapter(new SearchTagListAdapter(context,
                        jsonObject.getJSONArray("tags")));
            }

            // The click is taken on the inner main layout, not the card, and reports the object
            // captured for this row.
            r_holder.itemListProductsMainLL.setOnClickListener(view -> onSelectListener.onClick(jsonObject));
        } catch (JSONException e) {
            // The error is only printed, so a failing row shows whatever was set before the
            // failing lookup.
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
        void onClick(JSONObject jsonObject);
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        RecyclerView itemListProductsRV;
        TextView itemListProductsNameTV;
        TextView itemListProductsContextTV;
        TextView itemListProductsProviderNameTV;
        TextView itemListProductsPharmaceuticalFormTV;
        SimpleDraweeView itemListProductsImageSDV;
        CardView itemListProductsImageCV;
        LinearLayout itemListProductsMainLL;
        CardView itemListProductsMainCV;
        /**
         * Marker icon, shown only for featured products.
         */
        AppCompatImageView itemListProductsFTIV;

        /**
         * Looks up each view once per inflated row; later binds reuse these references.
         */
        public RecyclerViewHolders(View itemView) {
            super(itemView);


            itemListProductsNameTV = itemView.findViewById(R.id.itemListProductsNameTV);
            itemListProductsContextTV = itemView.findViewById(R.id.itemListProductsContextTV);
            itemListProductsProviderNameTV = itemView.findViewById(R.id.itemListProductsProviderNameTV);
            itemListProductsPharmaceuticalFormTV = itemView.findViewById(R.id.itemListProductsPharmaceuticalFormTV);
            itemListProductsImageSDV = itemView.findViewById(R.id.itemListProductsImageSDV);
            itemListProductsMainLL = itemView.findViewById(R.id.itemListProductsMainLL);
            itemListProductsImageCV = itemView.findViewById(R.id.itemListProductsImageCV);
            itemListProductsMainCV = itemView.findViewById(R.id.itemListProductsMainCV);
            itemListProductsRV = itemView.findViewById(R.id.itemListProductsRV);
            itemListProductsFTIV = itemView.findViewById(R.id.itemListProductsFTIV);
        }
    }

}
