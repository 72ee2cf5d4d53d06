/*
 * Renders search results, or recent search history, from a JSON array into cards. Each card shows
 * the entry's name, with its native script in parentheses when given, and a status icon chosen by
 * priority: history, then premium lock, then featured. It also shows a colored type badge, and
 * Ingredient and Product entries fill extra badges from their own keys. Tapping a card hands its
 * JSON object to the registered OnSelectListener, and notifyList swaps the array and the history
 * flag together before redrawing every row.
 */
package com.dortazo.dravyaapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;

    /**
     * Rows are read straight from this array by position, its length is the row count, and
     * notifyList replaces it.
     */
    private JSONArray item;

    /**
     * Must be set via setOnSelectListener before any card is tapped, because the click handler
     * calls it without a check.
     */
    private OnSelectListener onSelectListener;

    /**
     * When true, every row shows the history icon, overriding the premium and featured flags. It
     * is set at construction and changed only by notifyList.
     */
    private boolean isHistory;

    /**
     * Callback that receives the JSON object of the tapped card.
     */
    public interface OnSelectListener {
        void onClick(JSONObject jsonObject);
    }

    /**
     * isHistory fixes the icon mode for the first list shown; the listener is attached separately
     * and is absent until setOnSelectListener runs.
     */
    public SearchResultAdapter(Context context, JSONArray item, boolean isHistory) {
        this.context = context;
        this.item = item;
        this.isHistory = isHistory;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses one layout whatever its type; type differences are applied only at bind
        // time, by toggling badge visibility and setting text and colors.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_result, parent, false);
        return new RecyclerViewHolders(view);
    }

    /**
     * The lint warning is silenced because the title is built by string concatenation and the
     * badge labels are literal strings passed to setText.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders viewHolder = (RecyclerViewHolders) holder;
        try {
            // Binding runs top to bottom: title, status icon, type badges, then click listener. A
            // JSONException from a required key (name, type, or a type's own keys such as origin
            // or product_category) stops binding at that point, and the remaining steps are not
            // applied for this row.
            JSONObject jsonObject = item.getJSONObject(position);
            // A native_script that is missing, JSON null or empty leaves just the name; otherwise
            // a name "Abc" with native_script "Xyz" shows "Abc (Xyz)".
            if(!jsonObject.isNull("native_script") && !jsonObject.getString("native_script").isEmpty()) {
                viewHolder.itemListSearchResultTV.setText(jsonObject.getString("name")+" ("+jsonObject.getString("native_script")+")");
            } else {
                viewHolder.itemListSearchResultTV.setText(jsonObject.getString("name"));
            }
            // Only the first matching case sets the icon, so a history row that is also premium
            // shows the history image. Each branch sets visibility explicitly because a recycled
            // holder may carry the previous row's state.
            if (isHistory) {
                viewHolder.itemListSearchResultIV.setVisibility(View.VISIBLE);
                viewHolder.itemListSearchResultIV.setImageResource(R.drawable.image_history);
            } else if (!jsonObject.isNull("is_premium_feature") && jsonObject.getBoolean("is_premium_feature")) {
                viewHolder.itemListSearchResultIV.setVisibility(View.VISIBLE);
                viewHolder.itemListSearchResultIV.setImageResource(R.drawable.image_lock);
            } else if (!jsonObject.isNull("is_featured") && jsonObject.getBoolean("is_featured")) {
                viewHolder.itemListSearchResultIV.setVisibility(View.VISIBLE);
                viewHolder.itemListSearchResultIV.setImageResource(R.drawable.image_featured);
            } else {
                viewHolder.itemListSearchResultIV.setVisibility(View.GONE);
            }
            // The type string picks the badge text and color. Every branch sets the visibility of
            // badges 2 to 4, because a recycled card may still show badges from another type.
            // Matching is exact and case-sensitive, apart from the paired spellings some branches
            // accept.
            if (jsonObject.getString("type").equals("Ingredient")) {
                // Ingredient is one of only two types that show badges 2 and 3, filled here with
                // its origin and language; both keys are required.
                viewHolder.itemListSearchResultType2CV.setVisibility(View.VISIBLE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.VISIBLE);
                viewHolder.itemListSearchResultType1TV.setText("Ingredient");
                viewHolder.itemListSearchResultType2TV.setText(jsonObject.getString("origin"));
                viewHolder.itemListSearchResultType3TV.setText(jsonObject.getString("language"));
                // Badge 4 appears only for an Ingredient with a non-empty part_used, and its color
                // is set only in this branch.
                if(!jsonObject.isNull("part_used") && !jsonObject.getString("part_used").isEmpty()) {
                    viewHolder.itemListSearchResultType4CV.setVisibility(View.VISIBLE);
                    viewHolder.itemListSearchResultType4TV.setText(jsonObject.getString("part_used"));
                    // Badge 4 text uses the same color as the Product type label.
                    viewHolder.itemListSearchResultType4TV.setTextColor(Color.parseColor("#996B3D"));
                } else {
                    viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                }
                // Colors for badges 1 to 3 are set after the part-used check, so they apply
                // whether or not badge 4 is shown.
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#3D995C"));
                viewHolder.itemListSearchResultType2TV.setTextColor(Color.parseColor("#56993D"));
                viewHolder.itemListSearchResultType3TV.setTextColor(Color.parseColor("#3D9399"));
            } else if (jsonObject.getString("type").equals("Product")){
                viewHolder.itemListSearchResultType2CV.setVisibility(View.VISIBLE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.VISIBLE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setText("Product");
                viewHolder.itemListSearchResultType2TV.setText(jsonObject.getString("product_category"));
                viewHolder.itemListSearchResultType3TV.setText(jsonObject.getString("pharmaceutical_form"));
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#996B3D"));
                viewHolder.itemListSearchResultType2TV.setTextColor(Color.parseColor("#996B3D"));
                viewHolder.itemListSearchResultType3TV.setTextColor(Color.parseColor("#3D4699"));
            } else if (jsonObject.getString("type").equals("Grouping")){
                viewHolder.itemListSearchResultType1TV.setText("Grouping");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#3D7799"));
            } else if (jsonObject.getString("type").equals("Provider")){
                viewHolder.itemListSearchResultType1TV.setText("Provider");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#998A3D"));
            } else if (jsonObject.getString("type").equals("Scientific Name")){
                viewHolder.itemListSearchResultType1TV.setText("Scientific Name");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#653D99"));
            } else if (jsonObject.getString("type").equals("View List")){
                viewHolder.itemListSearchResultType1TV.setText("View List");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#3D4C99"));
            } else if (jsonObject.getString("type").equals("Beneficial in") || jsonObject.getString("type").equals("Beneficial In")){
                viewHolder.itemListSearchResultType1TV.setText("Beneficial in");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#3D9999"));
            } else if (jsonObject.getString("type").equals("Avoid in") || jsonObject.getString("type").equals("Avoid In")){
                viewHolder.itemListSearchResultType1TV.setText("Avoid in");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#994C3D"));
            } else if (jsonObject.getString("type").equals("Action")){
                viewHolder.itemListSearchResultType1TV.setText("Action");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#973D99"));
            } else if (jsonObject.getString("type").equals("Taste")){
                viewHolder.itemListSearchResultType1TV.setText("Taste");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#7A993D"));
            } else if (jsonObject.getString("type").equals("Property")){
                viewHolder.itemListSearchResultType1TV.setText("Property");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#3D997A"));
            } else if (jsonObject.getString("type").equals("Potency")){
                viewHolder.itemListSearchResultType1TV.setText("Potency");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#993D6B"));
            } else if (jsonObject.getString("type").equals("Dosic effect") || jsonObject.getString("type").equals("Dosic Effect")){
                viewHolder.itemListSearchResultType1TV.setText("Dosic effect");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#993D53"));
            } else if (jsonObject.getString("type").equals("Metabolic Effect")){
                viewHolder.itemListSearchResultType1TV.setText("Metabolic Effect");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#993D3D"));
            } else if (jsonObject.getString("type").equals("Conservation status") || jsonObject.getString("type").equals("Conservation Status")){
                viewHolder.itemListSearchResultType1TV.setText("Conservation status");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#993D3D"));
            } else if (jsonObject.getString("type").equals("Language")){
                viewHolder.itemListSearchResultType1TV.setText("Language");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#3D9399"));
            } else if (jsonObject.getString("type").equals("Chemical Constituent")){
                viewHolder.itemListSearchResultType1TV.setText("Chemical Constituent");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#666BFF"));
            } else if (jsonObject.getString("type").equals("Pharmaceutical Form")){
                viewHolder.itemListSearchResultType1TV.setText("Pharmaceutical Form");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#6675FF"));
            } else if (jsonObject.getString("type").equals("Part Used")){
                viewHolder.itemListSearchResultType1TV.setText("Part Used");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#99593D"));
            } else if (jsonObject.getString("type").equals("Family")){
                viewHolder.itemListSearchResultType1TV.setText("Family");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#7C993D"));
            } else if (jsonObject.getString("type").equals("Physical Property")){
                viewHolder.itemListSearchResultType1TV.setText("Physical Property");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#6B993D"));
            } else if (jsonObject.getString("type").equals("Process")){
                viewHolder.itemListSearchResultType1TV.setText("Process");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#6B993D"));
            } else if (jsonObject.getString("type").equals("Source")){
                viewHolder.itemListSearchResultType1TV.setText("Source");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#56993D"));
            } else if (jsonObject.getString("type").equals("Chemical Formula")){
                viewHolder.itemListSearchResultType1TV.setText("Chemical Formula");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#3D9993"));
            } else if (jsonObject.getString("type").equals("Reference")) {
                viewHolder.itemListSearchResultType1TV.setText("Reference");
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#56993D"));
            } else {
                viewHolder.itemListSearchResultType1TV.setText(jsonObject.getString("type"));
                viewHolder.itemListSearchResultType2CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType3CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType4CV.setVisibility(View.GONE);
                viewHolder.itemListSearchResultType1TV.setTextColor(Color.parseColor("#994C3D"));
            }
            // Set on every bind so the handler captures this row's object; it reads the listener
            // field at click time. If an earlier step threw, this is skipped and the card keeps
            // whatever handler it had before.
            viewHolder.itemListSearchResultMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectListener.onClick(jsonObject);
                }
            });
        } catch (JSONException e) {
            // Errors are only logged; getItemCount still counts the row, so it stays on screen in
            // whatever state binding reached.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry in the array, including ones whose binding fails.
        return item.length();
    }

    /**
     * The array and the history flag change together because onBindViewHolder reads both. Passing
     * true makes every row show the history icon, and passing false restores the premium and
     * featured icons; the array itself is kept and all rows are redrawn.
     */
    public void notifyList(JSONArray item, boolean isHistory) {
        this.item = item;
        this.isHistory = isHistory;
        notifyDataSetChanged();
    }

    /**
     * Looks up each card's views once per holder, so binding does not repeat findViewById.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder{
        AppCompatImageView itemListSearchResultIV;
        TextView itemListSearchResultTV, itemListSearchResultType1TV, itemListSearchResultType2TV, itemListSearchResultType3TV, itemListSearchResultType4TV;
        /**
         * Badges 2 to 4 are shown or hidden through these CardView wrappers, each around the
         * TextView with the same number.
         */
        CardView itemListSearchResultType1CV, itemListSearchResultType2CV, itemListSearchResultType3CV, itemListSearchResultType4CV;
        /**
         * Receives the card's click handler.
         */
        LinearLayout itemListSearchResultMainLL;

        public RecyclerViewHolders(View view) {
            super(view);
            itemListSearchResultIV = view.findViewById(R.id.itemListSearchResultIV);
            itemListSearchResultTV = view.findViewById(R.id.itemListSearchResultTV);
            itemListSearchResultType1TV = view.findViewById(R.id.itemListSearchResultType1TV);
            itemListSearchResultType2TV = view.findViewById(R.id.itemListSearchResultType2TV);
            itemListSearchResultType3TV = view.findViewById(R.id.itemListSearchResultType3TV);
            itemListSearchResultType4TV = view.findViewById(R.id.itemListSearchResultType4TV);
            itemListSearchResultType1CV = view.findViewById(R.id.itemListSearchResultType1CV);
            itemListSearchResultType2CV = view.findViewById(R.id.itemListSearchResultType2CV);
            itemListSearchResultType3CV = view.findViewById(R.id.itemListSearchResultType3CV);
            itemListSearchResultType4CV = view.findViewById(R.id.itemListSearchResultType4CV);
            itemListSearchResultMainLL = view.findViewById(R.id.itemListSearchResultMainLL);
        }
    }

    /**
     * Must be called before any card is tapped. A later call takes effect for cards already bound,
     * since their handlers read this field when clicked.
     */
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
