/*
 * Binds a JSON array of ingredient objects to expandable RecyclerView rows, one row per array
 * element. onBindViewHolder reads each object's fields and fills the text views, hiding any
 * section whose field is null or empty. Both quantity lines are scaled by a shared ratio.
 * notifyList swaps the array and notifyQuantityChange swaps the ratio, and each then rebinds every
 * row. Tapping a row's header toggles its detail card, and tapping the full-details view hands
 * that row's JSON object to the listener registered through setOnSelectListener.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsIngredientListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private final Context context;
    /**
     * Backing data, read as one JSONObject per position, and its length is the row count;
     * notifyList replaces it as a whole rather than editing it in place.
     */
    private JSONArray item;
    private OnSelectListener onSelectListener;
    /**
     * Multiplier for both displayed quantities, where 1 shows the stored values unchanged; only
     * notifyQuantityChange changes it, and the new value shows up as rows are rebound.
     */
    double ratio = 1;

    public DetailsIngredientListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still lets the layout's own LayoutParams apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_details_ingredient, parent, false);
        return new DetailsIngredientListAdapter.RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only creates RecyclerViewHolders; a
        // JSONException at any step below ends binding for this row at that step and is only
        // logged.
        final RecyclerViewHolders holder = (RecyclerViewHolders) viewHolder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // Integer addition runs before string concatenation, so position 0 shows "1." and
            // position 9 shows "10.".
            holder.itemListDetailsIngredientSlNoTV.setText(position + 1 + ".");
            holder.itemListDetailsIngredientNameTV.setText(jsonObject.getString("name_in_reference"));
            // Part used and form share one view: with both present they are joined by two spaces,
            // with only part used it stands alone, and with no part used the view is hidden even
            // if a form exists.
            if (!jsonObject.isNull("part_used") && !jsonObject.getString("part_used").isEmpty()) {
                holder.itemListDetailsIngredientPartUsedTV.setVisibility(View.VISIBLE);
                if (!jsonObject.isNull("form") && !jsonObject.getString("form").isEmpty()) {
                    holder.itemListDetailsIngredientPartUsedTV.setText(jsonObject.getString("part_used") + "  " + jsonObject.getString("form"));
                } else {
                    holder.itemListDetailsIngredientPartUsedTV.setText(jsonObject.getString("part_used"));
                }
            } else {
                holder.itemListDetailsIngredientPartUsedTV.setVisibility(View.GONE);
            }

            // The quantity line appears only when quantity and unit are both non-empty and
            // quantity is not JSON null; otherwise the view is hidden.
            if (!(jsonObject.getString("quantity").isEmpty() ||
                    jsonObject.isNull("quantity") ||
                    jsonObject.getString("unit").isEmpty())) {

                holder.itemListDetailsIngredientQTUTV.setVisibility(View.VISIBLE);

                // The value is scaled by ratio, then formatted to one decimal place in the default
                // locale; for example, ratio 2 and quantity 1.5 give "3.0  g" when the unit is g.
                double scaledQuantity = ratio * jsonObject.getDouble("quantity");

                holder.itemListDetailsIngredientQTUTV.setText(String.format("%.1f", scaledQuantity) + "  " + jsonObject.getString("unit"));
            } else {
                holder.itemListDetailsIngredientQTUTV.setVisibility(View.GONE);
            }

            // The SI line comes from the nested si_unit_data object and uses the same ratio and
            // format, so both quantity lines scale together when the ratio changes.
            if (!jsonObject.isNull("si_unit_data")) {
                holder.itemListDetailsIngredientQuantityUnitTV.setVisibility(View.VISIBLE);

                double scaledSiQuantity = ratio * jsonObject.getJSONObject("si_unit_data").getDouble("quantity");

                holder.itemListDetailsIngredientQuantityUnitTV.setText(String.format("%.1f", scaledSiQuantity) + "  " + jsonObject.getJSONObject("si_unit_data").getString("unit"));
            } else {
                holder.itemListDetailsIngredientQuantityUnitTV.setVisibility(View.GONE);
            }

            // PNTV needs both a non-null user_language_data object and a non-empty
            // names_with_transliteration inside it. It reads "names (native_script) - language"
            // when native_script is present, and "names - language" otherwise.
            if (!jsonObject.isNull("user_language_data")) {
                if (!jsonObject.getJSONObject("user_language_data").isNull("names_with_transliteration") &&
                        !jsonObject.getJSONObject("user_language_data").getString("names_with_transliteration").isEmpty()) {
                    holder.itemListDetailsIngredientPNTV.setVisibility(View.VISIBLE);
                    if (!jsonObject.getJSONObject("user_language_data").isNull("native_script") && !jsonObject.getJSONObject("user_language_data").getString("native_script").isEmpty()) {
                        holder.itemListDetailsIngredientPNTV.setText(jsonObject.getJSONObject("user_language_data").getString("names_with_transliteration")
                                + " (" + jsonObject.getJSONObject("user_language_data").getString("native_script") + ") - " + jsonObject.getJSONObject("user_language_data").getString("language"));
                    } else {
                        holder.itemListDetailsIngredientPNTV.setText(jsonObject.getJSONObject("user_language_data").getString("names_with_transliteration")
                                + " - " + jsonObject.getJSONObject("user_language_data").getString("language"));
                    }
                } else {
                    holder.itemListDetailsIngredientPNTV.setVisibility(View.GONE);
                }
            } else {
                holder.itemListDetailsIngredientPNTV.setVisibility(View.GONE);
            }

            // The scientific name shows only when genus and species are both non-empty, as genus,
            // species and extensions joined by single spaces; its title view is shown or hidden
            // along with it.
            if (!jsonObject.isNull("genus") && !jsonObject.getString("genus").isEmpty() && !jsonObject.isNull("species") && !jsonObject.getString("species").isEmpty()) {
                holder.itemListDetailsIngredientScientificNameTitleTV.setVisibility(View.VISIBLE);
                holder.itemListDetailsIngredientScientificNameTV.setVisibility(View.VISIBLE);
                holder.itemListDetailsIngredientScientificNameTV.setText(jsonObject.getString("genus") + " " + jsonObject.getString("species") + " " + jsonObject.getString("extensions"));
            } else {
                holder.itemListDetailsIngredientScientificNameTitleTV.setVisibility(View.GONE);
                holder.itemListDetailsIngredientScientificNameTV.setVisibility(View.GONE);
            }

            // Source, component_for and notes all follow this pattern: each pairs a title view
            // with a value view, and both are hidden together when the field is null or empty.
            if (!jsonObject.isNull("source") && !jsonObject.getString("source").isEmpty()) {
                holder.itemListDetailsIngredientSourceTitleTV.setVisibility(View.VISIBLE);
                holder.itemListDetailsIngredientSourceTV.setVisibility(View.VISIBLE);
                holder.itemListDetailsIngredientSourceTV.setText(jsonObject.getString("source"));
            } else {
                holder.itemListDetailsIngredientSourceTitleTV.setVisibility(View.GONE);
                holder.itemListDetailsIngredientSourceTV.setVisibility(View.GONE);
            }

            if (!jsonObject.isNull("component_for") && !jsonObject.getString("component_for").isEmpty()) {
                holder.itemListDetailsIngredientComponentTitleTV.setVisibility(View.VISIBLE);
                holder.itemListDetailsIngredientComponentTV.setVisibility(View.VISIBLE);
                holder.itemListDetailsIngredientComponentTV.setText(jsonObject.getString("component_for"));
            } else {
                holder.itemListDetailsIngredientComponentTitleTV.setVisibility(View.GONE);
                holder.itemListDetailsIngredientComponentTV.setVisibility(View.GONE);
            }

            if (!jsonObject.isNull("notes") && !jsonObject.getString("notes").isEmpty()) {
                holder.itemListDetailsIngredientNotesTitleTV.setVisibility(View.VISIBLE);
                holder.itemListDetailsIngredientNotesTV.setVisibility(View.VISIBLE);
                holder.itemListDetailsIngredientNotesTV.setText(jsonObject.getString("notes"));
            } else {
                holder.itemListDetailsIngredientNotesTitleTV.setVisibility(View.GONE);
                holder.itemListDetailsIngredientNotesTV.setVisibility(View.GONE);
            }

            // Passes this row's whole JSON object to onSelectListener; the field is read when the
            // view is tapped, not when it is bound, so a listener set after binding still receives
            // clicks.
            holder.itemListDetailsIngredientViewFullDetailsTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelectListener.onClick(jsonObject);
                }
            });

            // Expands or collapses the detail card and turns the arrow to match, -90 degrees when
            // expanded and 90 when collapsed; this state is kept only in the views, and binding
            // does not reset it.
            holder.itemListDetailsIngredientMainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.itemListDetailsIngredientMainCV.getVisibility() == View.VISIBLE) {
                        holder.itemListDetailsIngredientMainCV.setVisibility(View.GONE);
                        holder.itemListDetailsIngredientArrowIV.setRotation(90);
                    } else {
                        holder.itemListDetailsIngredientMainCV.setVisibility(View.VISIBLE);
                        holder.itemListDetailsIngredientArrowIV.setRotation(-90);
                    }
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the current array, so an empty array shows no rows.
        return item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Stores the new multiplier and rebinds all rows so both quantity lines are recomputed; for
     * example, 0.5 halves a stored quantity of 3 to 1.5.
     */
    public void notifyQuantityChange(double quantityRatio) {
        this.ratio = quantityRatio;
        notifyDataSetChanged();
    }

    /**
     * Caches each row's views once per inflated layout, so binding avoids repeated findViewById
     * lookups.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        RelativeLayout itemListDetailsIngredientMainRL;
        TextView itemListDetailsIngredientSlNoTV,
                itemListDetailsIngredientNameTV,
                itemListDetailsIngredientPartUsedTV,
                itemListDetailsIngredientQuantityUnitTV,
                itemListDetailsIngredientPNTV,
                itemListDetailsIngredientScientificNameTitleTV,
                itemListDetailsIngredientScientificNameTV,
                itemListDetailsIngredientSourceTitleTV,
                itemListDetailsIngredientSourceTV,
                itemListDetailsIngredientComponentTitleTV,
                itemListDetailsIngredientComponentTV,
                itemListDetailsIngredientNotesTitleTV,
                itemListDetailsIngredientNotesTV,
                itemListDetailsIngredientViewFullDetailsTV,
                itemListDetailsIngredientQTUTV;
        AppCompatImageView itemListDetailsIngredientArrowIV;
        CardView itemListDetailsIngredientMainCV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListDetailsIngredientSlNoTV = itemView.findViewById(R.id.itemListDetailsIngredientSlNoTV);
            itemListDetailsIngredientNameTV = itemView.findViewById(R.id.itemListDetailsIngredientNameTV);
            itemListDetailsIngredientPartUsedTV = itemView.findViewById(R.id.itemListDetailsIngredientPartUsedTV);
            itemListDetailsIngredientQuantityUnitTV = itemView.findViewById(R.id.itemListDetailsIngredientQuantityUnitTV);
            itemListDetailsIngredientPNTV = itemView.findViewById(R.id.itemListDetailsIngredientPNTV);
            itemListDetailsIngredientScientificNameTitleTV = itemView.findViewById(R.id.itemListDetailsIngredientScientificNameTitleTV);
            itemListDetailsIngredientScientificNameTV = itemView.findViewById(R.id.itemListDetailsIngredientScientificNameTV);
            itemListDetailsIngredientSourceTitleTV = itemView.findViewById(R.id.itemListDetailsIngredientSourceTitleTV);
            itemListDetailsIngredientSourceTV = itemView.findViewById(R.id.itemListDetailsIngredientSourceTV);
            itemListDetailsIngredientComponentTitleTV = itemView.findViewById(R.id.itemListDetailsIngredientComponentTitleTV);
            itemListDetailsIngredientComponentTV = itemView.findViewById(R.id.itemListDetailsIngredientComponentTV);
            itemListDetailsIngredientNotesTitleTV = itemView.findViewById(R.id.itemListDetailsIngredientNotesTitleTV);
            itemListDetailsIngredientNotesTV = itemView.findViewById(R.id.itemListDetailsIngredientNotesTV);
            itemListDetailsIngredientViewFullDetailsTV = itemView.findViewById(R.id.itemListDetailsIngredientViewFullDetailsTV);
            itemListDetailsIngredientQTUTV = itemView.findViewById(R.id.itemListDetailsIngredientQTUTV);
            itemListDetailsIngredientArrowIV = itemView.findViewById(R.id.itemListDetailsIngredientArrowIV);
            itemListDetailsIngredientMainCV = itemView.findViewById(R.id.itemListDetailsIngredientMainCV);
            itemListDetailsIngredientMainRL = itemView.findViewById(R.id.itemListDetailsIngredientMainRL);
        }
    }

    /**
     * Registers the single receiver for full-details taps; a later call replaces the earlier one.
     */
    public void setOnSelectListener(DetailsIngredientListAdapter.OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Callback for full-details taps, receiving the same JSONObject the row was bound from.
     */
    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }
}
