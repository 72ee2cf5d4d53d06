/*
 * Shows a list of ingredients from a JSON array as cards in a RecyclerView. onCreateViewHolder
 * inflates one row and caches its views in RecyclerViewHolders, and onBindViewHolder fills them
 * from the object at that position. A featured row gets a tinted background and a marker, three
 * flags show or hide warning icons, and non-empty tags fill a nested list built with
 * SearchTagListAdapter. A tap on the row passes the bound object to the OnSelectListener.
 * notifyList swaps in a new array and rebinds every row.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class IngredientsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    /**
     * Used to resolve the card colours and to build the nested tag list's layout manager and
     * adapter.
     */
    private final Context context;
    /**
     * Backing data. Each element must be a JSON object, and getItemCount reads its length, so it
     * must not be null.
     */
    private JSONArray item;
    /**
     * Read when a row is tapped, not at bind time, so it may be set after rows are bound but must
     * be set before the first tap.
     */
    private OnSelectListener onSelectListener;

    public IngredientsListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    /**
     * Receives the whole JSON object of the tapped row, so the caller can read any key it needs.
     */
    public interface OnSelectListener {
        void onClick(JSONObject itemObject);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_ingredients, parent, false);
        return new IngredientsListAdapter.RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {
            // Every getString or getJSONArray below throws if its key is missing. The catch then
            // ends binding at that key, and the views not yet reached keep what they showed for an
            // earlier row.
            JSONObject jsonObject = item.getJSONObject(position);

            // isNull is checked first so that a missing or null flag means not featured.
            // getBoolean accepts a boolean or the strings "true" and "false", and throws on
            // anything else.
            if(!jsonObject.isNull("is_featured") && jsonObject.getBoolean("is_featured")){
                // Both branches set the colour and the marker, because a recycled holder may still
                // carry the state of a featured row.
                recyclerViewHolders.itemListIngredientMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lightGreen));
                recyclerViewHolders.itemListIngredientFTIV.setVisibility(View.VISIBLE);
            }else{
                recyclerViewHolders.itemListIngredientFTIV.setVisibility(View.GONE);
                recyclerViewHolders.itemListIngredientMainCV.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }

            // The native script is added in brackets only when it is present and non-empty. For
            // example, name "A", native_script "B" and language "C" give "A (B) - C"; without a
            // script the text is "A - C".
            if(!jsonObject.isNull("native_script") && !jsonObject.getString("native_script").isEmpty()) {
                recyclerViewHolders.itemListIngredientNameTV.setText(jsonObject.getString("name") + " (" + jsonObject.getString("native_script") + ") - " + jsonObject.getString("language"));
            }else{
                recyclerViewHolders.itemListIngredientNameTV.setText(jsonObject.getString("name") + " - " + jsonObject.getString("language"));
            }
            recyclerViewHolders.itemListIngredientPartUsedTV.setText(jsonObject.getString("part_used"));
            // The three parts are joined with single spaces, so an empty extensions value leaves a
            // trailing space.
            recyclerViewHolders.itemListIngredientScientificNameTV.setText(jsonObject.getString("genus") + " " + jsonObject.getString("species") + " " + jsonObject.getString("extensions"));
            if(!jsonObject.isNull("image") && !jsonObject.getString("image").isEmpty()){
                recyclerViewHolders.itemListIngredientImageCV.setVisibility(View.VISIBLE);
                // All backslashes are removed before parsing, so an escaped path such as
                // "img\/a.png" becomes "img/a.png".
                Uri uri = Uri.parse(jsonObject.getString("image").replace("\\", ""));
                recyclerViewHolders.itemListIngredientImageSDV.setImageURI(uri);
            }else{
                // INVISIBLE rather than GONE keeps the image card's space, so rows with and
                // without an image stay aligned.
                recyclerViewHolders.itemListIngredientImageCV.setVisibility(View.INVISIBLE);
            }

            // optBoolean also accepts the strings "true" and "false". Any other value, or a
            // missing key, counts as false, so the views after it are still bound.
            if(jsonObject.optBoolean("toxicity_classification")){
                recyclerViewHolders.itemListIngredientsToxicityIV.setVisibility(View.VISIBLE);
            }else {
                recyclerViewHolders.itemListIngredientsToxicityIV.setVisibility(View.GONE);
            }

            if(jsonObject.optBoolean("controversies")){
                recyclerViewHolders.itemListIngredientsControversiesIV.setVisibility(View.VISIBLE);
            }else {
                recyclerViewHolders.itemListIngredientsControversiesIV.setVisibility(View.GONE);
            }

            if(jsonObject.optBoolean("conservation")){
                recyclerViewHolders.itemListIngredientsConservationIV.setVisibility(View.VISIBLE);
            }else {
                recyclerViewHolders.itemListIngredientsConservationIV.setVisibility(View.GONE);
            }

            // The tag list is shown only for a non-empty array. A new layout manager and
            // SearchTagListAdapter are created on every bind, so a recycled row never keeps
            // another row's tags.
            if(!jsonObject.isNull("tags") && jsonObject.getJSONArray("tags").length() > 0) {
                recyclerViewHolders.itemListIngredientRV.setVisibility(View.VISIBLE);
                recyclerViewHolders.itemListIngredientRV.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                recyclerViewHolders.itemListIngredientRV.setAdapter(new SearchTagListAdapter(context, jsonObject.getJSONArray("tags")));
            }else {
                recyclerViewHolders.itemListIngredientRV.setVisibility(View.GONE);
            }

            // The lambda captures this row's object, so a tap reports the data bound here even
            // after the holder is reused.
            recyclerViewHolders.itemListIngredientMainLL.setOnClickListener(v -> {
                onSelectListener.onClick(jsonObject);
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
     * Replaces the whole array and rebinds all rows. No item-level change events are sent, so
     * there are no change animations.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Looks each view up once per inflated row, so binding does not search the view tree again.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListIngredientNameTV, itemListIngredientScientificNameTV, itemListIngredientPartUsedTV;
        SimpleDraweeView itemListIngredientImageSDV;
        LinearLayout itemListIngredientMainLL;
        CardView itemListIngredientImageCV;
        RecyclerView itemListIngredientRV;
        CardView itemListIngredientMainCV;
        AppCompatImageView itemListIngredientFTIV, itemListIngredientsControversiesIV, itemListIngredientsToxicityIV, itemListIngredientsConservationIV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListIngredientNameTV = itemView.findViewById(R.id.itemListIngredientNameTV);
            itemListIngredientScientificNameTV = itemView.findViewById(R.id.itemListIngredientScientificNameTV);
            itemListIngredientPartUsedTV = itemView.findViewById(R.id.itemListIngredientPartUsedTV);
            itemListIngredientImageSDV = itemView.findViewById(R.id.itemListIngredientImageSDV);
            itemListIngredientMainLL = itemView.findViewById(R.id.itemListIngredientMainLL);
            itemListIngredientImageCV = itemView.findViewById(R.id.itemListIngredientImageCV);
            itemListIngredientRV = itemView.findViewById(R.id.itemListIngredientRV);
            itemListIngredientMainCV = itemView.findViewById(R.id.itemListIngredientMainCV);
            itemListIngredientFTIV = itemView.findViewById(R.id.itemListIngredientFTIV);
            itemListIngredientsControversiesIV = itemView.findViewById(R.id.itemListIngredientsControversiesIV);
            itemListIngredientsToxicityIV = itemView.findViewById(R.id.itemListIngredientsToxicityIV);
            itemListIngredientsConservationIV = itemView.findViewById(R.id.itemListIngredientsConservationIV);
        }
    }
}
