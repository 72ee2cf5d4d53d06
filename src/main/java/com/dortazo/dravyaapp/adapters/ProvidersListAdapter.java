/*
 * Shows a JSONArray of provider objects as cards inflated from item_list_providers, one per
 * element. Binding marks featured providers with a light red card and a visible icon, then fills
 * name, short description and country, and loads an optional image. Tapping a row hands that row's
 * JSONObject to the OnSelectListener registered through setOnSelectListener. The listener field
 * starts null, so it has to be set before the first tap. notifyList swaps the backing array and
 * redraws every row.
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
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvidersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;
    /**
     * Called from each row's click handler without a null check; it stays null until
     * setOnSelectListener runs.
     */
    private OnSelectListener onSelectListener;

    public ProvidersListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_providers, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // Both branches set the background and the icon, so a recycled holder never keeps the
            // featured look of its previous row; an absent or null "is_featured" counts as not
            // featured.
            if (!jsonObject.isNull("is_featured") && jsonObject.getBoolean("is_featured")) {
                recyclerViewHolders.itemListProvidersMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lightRed));
                recyclerViewHolders.itemListProviderFTIV.setVisibility(View.VISIBLE);
            } else {
                recyclerViewHolders.itemListProviderFTIV.setVisibility(View.GONE);
                recyclerViewHolders.itemListProvidersMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
            // These three keys are required: if one is missing, getString throws and the click
            // handler and image steps below are skipped for this row.
            recyclerViewHolders.itemListProvidersNameTV.setText(jsonObject.getString("name"));
            recyclerViewHolders.itemListProvidersDescriptionTV.setText(jsonObject.getString("short_description"));
            recyclerViewHolders.itemListProvidersCountryTV.setText(jsonObject.getString("country"));
            // The handler closes over this row's final jsonObject, so a tap passes the object
            // bound at that moment, not one looked up by position later.
            recyclerViewHolders.itemListProvidersLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelectListener.onClick(jsonObject);
                }
            });
            // An absent, null or empty "image" takes the else branch and hides the image card.
            if (!jsonObject.isNull("image") && !jsonObject.getString("image").isEmpty()) {
                recyclerViewHolders.itemListProviderImageCV.setVisibility(View.VISIBLE);
                // Backslashes are stripped before parsing, so an escaped value such as "a\/b.png"
                // becomes "a/b.png".
                recyclerViewHolders.itemListProviderImageSDV.setImageURI(Uri.parse(jsonObject.getString("image").replace("\\", "")));
            } else
                recyclerViewHolders.itemListProviderImageCV.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Swaps the array and rebinds all rows through notifyDataSetChanged.
     */
    public void notifyList(JSONArray pItem) {
        item = pItem;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Receives the full provider object of the tapped row, not just its name or position.
     */
    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListProvidersNameTV, itemListProvidersDescriptionTV, itemListProvidersCountryTV;
        SimpleDraweeView itemListProviderImageSDV;
        LinearLayout itemListProvidersLL;
        CardView itemListProviderImageCV, itemListProvidersMainCV;
        AppCompatImageView itemListProviderFTIV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListProvidersNameTV = itemView.findViewById(R.id.itemListProvidersNameTV);
            itemListProvidersDescriptionTV = itemView.findViewById(R.id.itemListProvidersDescriptionTV);
            itemListProvidersCountryTV = itemView.findViewById(R.id.itemListProvidersCountryTV);
            itemListProviderImageSDV = itemView.findViewById(R.id.itemListProviderImageSDV);
            itemListProvidersLL = itemView.findViewById(R.id.itemListProvidersLL);
            itemListProviderImageCV = itemView.findViewById(R.id.itemListProviderImageCV);
            itemListProvidersMainCV = itemView.findViewById(R.id.itemListProvidersMainCV);
            itemListProviderFTIV = itemView.findViewById(R.id.itemListProviderFTIV);
        }
    }
}
