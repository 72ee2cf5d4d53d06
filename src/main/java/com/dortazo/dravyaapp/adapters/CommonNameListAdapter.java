/*
 * Lists common names from a JSONArray and groups consecutive rows by "language", showing the
 * language label only on a row whose language differs from the row just above it. Each row shows
 * the transliterated names, with the native script appended in parentheses when present, optional
 * name details, and a nested wrapping reference list. Because only the immediately preceding
 * element is compared, the grouping relies on the array already being ordered by language.
 * notifyList replaces the array and redraws all rows.
 */
package com.dortazo.dravyaapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.core.WebConstants;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonNameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private JSONArray item;

    /**
     * Scratch value for the header comparison; each bind resets it from the array, so it keeps no
     * state from one bind to the next.
     */
    String language = "";

    public CommonNameListAdapter(Context context, JSONArray item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_common_names, viewGroup, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

        final RecyclerViewHolders rvh = (RecyclerViewHolders) viewHolder;

        try {
            final JSONObject jsonObject = item.getJSONObject(i);

            // The language header is shown only when it differs from the previous row's language
            JSONObject previous = i > 0 ? item.optJSONObject(i - 1) : null;
            // The comparison is computed from the array rather than from the last bound row, so it
            // holds when rows bind out of order while scrolling; optString gives "" for a missing
            // key. Example with languages A, A, B: row 0 has no previous row, so "" differs and A
            // is shown; row 1 matches A and hides the label; row 2 shows B.
            language = previous != null ? previous.optString("language") : "";

            if (!language.equals(jsonObject.getString("language"))) {
                language = jsonObject.getString("language");

                rvh.itemListCommonNameLanguageTV.setVisibility(View.VISIBLE);
                rvh.itemListCommonNameLanguageTV.setText(jsonObject.getString("language"));
            } else {
                rvh.itemListCommonNameLanguageTV.setVisibility(View.GONE);
            }

            if (!jsonObject.isNull("native_script") && !jsonObject.getString("native_script").isEmpty()) {
                // For example, names_with_transliteration "X" and native_script "Y" display as "X
                // (Y)"; a null, absent or empty native_script leaves just "X".
                rvh.itemListCommonNameInLanguageTV.setText(jsonObject.getString("names_with_transliteration") + " (" + jsonObject.getString("native_script") + ")");
            } else {
                rvh.itemListCommonNameInLanguageTV.setText(jsonObject.getString("names_with_transliteration"));
            }

            // Details are shown only when the key is present, not JSON null and not empty;
            // otherwise the view is removed from layout with GONE.
            if (!jsonObject.isNull("name_details") && !jsonObject.getString("name_details").isEmpty()) {
                rvh.itemListCommonNameDetailsTV.setVisibility(View.VISIBLE);
                rvh.itemListCommonNameDetailsTV.setText(jsonObject.getString("name_details"));
            } else {
                rvh.itemListCommonNameDetailsTV.setVisibility(View.GONE);
            }


            // "reference" must be present as an array: with no isNull guard, an absent key makes
            // getJSONArray throw, the exception is logged and the reference list keeps its
            // previous visibility and adapter.
            if (jsonObject.getJSONArray("reference").length() > 0) {

                rvh.itemListCommonNameReferenceRV.setVisibility(View.VISIBLE);
                // A new wrapping layout manager and ReferenceMiniListAdapter are set on each bind
                // because the holder may be recycled from another row.
                rvh.itemListCommonNameReferenceRV.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
                rvh.itemListCommonNameReferenceRV.setAdapter(new ReferenceMiniListAdapter(context, jsonObject.getJSONArray("reference")));
            } else {

                rvh.itemListCommonNameReferenceRV.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }


    /**
     * Swaps the array and rebinds every visible row, which also recomputes each language header
     * against the new neighbours.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Caches the four views of one row so binding does no view lookups.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        TextView itemListCommonNameLanguageTV, itemListCommonNameInLanguageTV, itemListCommonNameDetailsTV;
        RecyclerView itemListCommonNameReferenceRV;

        public RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListCommonNameLanguageTV = itemView.findViewById(R.id.itemListCommonNameLanguageTV);
            itemListCommonNameInLanguageTV = itemView.findViewById(R.id.itemListCommonNameInLanguageTV);
            itemListCommonNameDetailsTV = itemView.findViewById(R.id.itemListCommonNameDetailsTV);
            itemListCommonNameReferenceRV = itemView.findViewById(R.id.itemListCommonNameReferenceRV);
        }
    }
}
