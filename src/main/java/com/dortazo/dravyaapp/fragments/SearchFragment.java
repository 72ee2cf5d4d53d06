/*
 * Shows the keyword search screen, where chosen keywords appear as chips and the results come back
 * as four tabbed lists: ingredients, products, groupings and providers. A keyword arrives as a
 * local "searchKey" broadcast. It is added to keyWordsArray, then searchListApi posts the keywords
 * with a page number, and setSearchListing hands the collected arrays to the adapters. Tab clicks,
 * chip removal and clear-all all reset pageNumber to 1 and search again. Scrolling to the bottom
 * of the scroll view raises pageNumber and appends the next page while fewer items are loaded than
 * the server's total for the active tab. On a 401 or 403, both network calls refresh the auth
 * tokens and retry themselves.
 */
package com.dortazo.dravyaapp.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.GroupingDetailsActivity;
import com.dortazo.dravyaapp.IngredientDetailsActivity;
import com.dortazo.dravyaapp.ProductDetailsActivity;
import com.dortazo.dravyaapp.ProviderDetailsActivity;
import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.RelatedKeywordsActivity;
import com.dortazo.dravyaapp.SearchActivity;
import com.dortazo.dravyaapp.SettingsActivity;
import com.dortazo.dravyaapp.SubscriptionActivity;
import com.dortazo.dravyaapp.UnitConverterActivity;
import com.dortazo.dravyaapp.adapters.GroupingListAdapter;
import com.dortazo.dravyaapp.adapters.IngredientsListAdapter;
import com.dortazo.dravyaapp.adapters.ProductsListAdapter;
import com.dortazo.dravyaapp.adapters.ProvidersListAdapter;
import com.dortazo.dravyaapp.adapters.SearchKeywordsListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebConstants, which supplies the SEARCH_LIST_API and RELATED_KEYWORDS_API endpoints
 * used unqualified below.
 */
public class SearchFragment extends Fragment implements WebConstants {
    RecyclerView fragmentSearchSelectedKeywordRV, fragmentSearchIngredientRV, fragmentSearchProductsRV, fragmentSearchGroupingRV, fragmentSearchProvidersRV;
    TextView fragmentSearchIngredientCountTV, fragmentSearchGroupingCountTV, fragmentSearchProductsCountTV, fragmentSearchProvidersCountTV,
            fragmentSearchIngredientTV, fragmentSearchProductsTV, fragmentSearchGroupingTV, fragmentSearchProvidersTV, fragmentSearchSendEmailTV,
            fragmentSearchHintTV;
    View fragmentSearchView, fragmentSearchRelatedKeywordsView;
    CardView fragmentSearchIngredientCV, fragmentSearchProductsCV, fragmentSearchGroupingCV, fragmentSearchProvidersCV,
            fragmentSearchFloatingButtonCV, fragmentSearchFloatingButtonCloseCV;
    LinearLayout fragmentSearchMainLL, fragmentSearchIngredientLL, fragmentSearchProductsLL, fragmentSearchGroupingLL, fragmentSearchProvidersLL,
            fragmentSearchFloatingOpenLL, fragmentSearchUnitConverterLL, fragmentSearchChangeLanguageLL, fragmentSearchNoteLL, fragmentSearchTopLL;
    AppCompatImageView fragmentSearchClearAllIV, fragmentSearchImageIV;
    RelativeLayout fragmentSearchRelatedKeywordsRL;
    NestedScrollView fragmentSearchNSV;

    UserDataSource userDataSource;
    ProgressDialog progressDialog;
    SearchKeywordsListAdapter searchKeywordsListAdapter;
    IngredientsListAdapter ingredientsListAdapter;
    ProductsListAdapter productsListAdapter;
    GroupingListAdapter groupingListAdapter;
    ProvidersListAdapter providersListAdapter;
    /**
     * Holds the selected keyword objects, each compared by its "name" value, and is sent as
     * "keywords" in both requests. Clear-all replaces it with a new array rather than emptying it,
     * so code that keeps a reference to it should read this field again.
     */
    JSONArray keyWordsArray = new JSONArray();
    /**
     * Keeps the "data" object of the most recent successful search response.
     */
    JSONObject dataObject = new JSONObject();
    /**
     * Holds the results for one category, collected across pages. Page 1 replaces the array and
     * later pages append to it, so its length is the number of rows loaded so far.
     */
    JSONArray ingredientArray = new JSONArray();
    JSONArray productArray = new JSONArray();
    JSONArray groupingArray = new JSONArray();
    JSONArray providerArray = new JSONArray();
    BroadcastReceiver broadcastReceiver;
    /**
     * One-based page number sent with a fixed limit of 10. Every new query or tab switch sets it
     * back to 1, and only the scroll listener increments it.
     */
    int pageNumber = 1;
    /**
     * These four flags are set together by the tab listeners so that exactly one is true. The
     * scroll listener uses them to decide which category's total to check. Ingredients are the
     * default tab.
     */
    boolean isIngredient = true;
    boolean isProduct = false;
    boolean isGrouping = false;
    boolean isProvider = false;
    /**
     * Server-reported totals per category, taken from the response's "count" object. The scroll
     * listener compares them with the loaded item counts to decide whether another page exists.
     */
    int totalProd, totalIng, totalGroup, totalProv;

    @SuppressLint({"NotifyDataSetChanged", "RtlHardcoded"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        progressDialog = new ProgressDialog(getContext());
        userDataSource = UserDataSource.sharedInstance(getContext());
        fragmentSearchSelectedKeywordRV = v.findViewById(R.id.fragmentSearchSelectedKeywordRV);
        fragmentSearchIngredientRV = v.findViewById(R.id.fragmentSearchIngredientRV);
        fragmentSearchProductsRV = v.findViewById(R.id.fragmentSearchProductsRV);
        fragmentSearchGroupingRV = v.findViewById(R.id.fragmentSearchGroupingRV);
        fragmentSearchProvidersRV = v.findViewById(R.id.fragmentSearchProvidersRV);
        fragmentSearchIngredientCountTV = v.findViewById(R.id.fragmentSearchIngredientCountTV);
        fragmentSearchGroupingCountTV = v.findViewById(R.id.fragmentSearchGroupingCountTV);
        fragmentSearchProductsCountTV = v.findViewById(R.id.fragmentSearchProductsCountTV);
        fragmentSearchProvidersCountTV = v.findViewById(R.id.fragmentSearchProvidersCountTV);
        fragmentSearchIngredientTV = v.findViewById(R.id.fragmentSearchIngredientTV);
        fragmentSearchProductsTV = v.findViewById(R.id.fragmentSearchProductsTV);
        fragmentSearchGroupingTV = v.findViewById(R.id.fragmentSearchGroupingTV);
        fragmentSearchProvidersTV = v.findViewById(R.id.fragmentSearchProvidersTV);
        fragmentSearchSendEmailTV = v.findViewById(R.id.fragmentSearchSendEmailTV);
        fragmentSearchIngredientCV = v.findViewById(R.id.fragmentSearchIngredientCV);
        fragmentSearchProductsCV = v.findViewById(R.id.fragmentSearchProductsCV);
        fragmentSearchGroupingCV = v.findViewById(R.id.fragmentSearchGroupingCV);
        fragmentSearchProvidersCV = v.findViewById(R.id.fragmentSearchProvidersCV);
        fragmentSearchFloatingOpenLL = v.findViewById(R.id.fragmentSearchFloatingOpenLL);
        fragmentSearchFloatingButtonCV = v.findViewById(R.id.fragmentSearchFloatingButtonCV);
        fragmentSearchFloatingButtonCloseCV = v.findViewById(R.id.fragmentSearchFloatingButtonCloseCV);
        fragmentSearchMainLL = v.findViewById(R.id.fragmentSearchMainLL);
        fragmentSearchIngredientLL = v.findViewById(R.id.fragmentSearchIngredientLL);
        fragmentSearchProductsLL = v.findViewById(R.id.fragmentSearchProductsLL);
        fragmentSearchGroupingLL = v.findViewById(R.id.fragmentSearchGroupingLL);
        fragmentSearchProvidersLL = v.findViewById(R.id.fragmentSearchProvidersLL);
        fragmentSearchUnitConverterLL = v.findViewById(R.id.fragmentSearchUnitConverterLL);
        fragmentSearchChangeLanguageLL = v.findViewById(R.id.fragmentSearchChangeLanguageLL);
        fragmentSearchNoteLL = v.findViewById(R.id.fragmentSearchNoteLL);
        fragmentSearchTopLL = v.findViewById(R.id.fragmentSearchTopLL);
        fragmentSearchRelatedKeywordsView = v.findViewById(R.id.fragmentSearchRelatedKeywordsView);
        fragmentSearchClearAllIV = v.findViewById(R.id.fragmentSearchClearAllIV);
        fragmentSearchImageIV = v.findViewById(R.id.fragmentSearchImageIV);
        fragmentSearchRelatedKeywordsRL = v.findViewById(R.id.fragmentSearchRelatedKeywordsRL);
        fragmentSearchNSV = v.findViewById(R.id.fragmentSearchNSV);

        // The floating button and its open panel swap visibility, so only one of them shows at a
        // time.
        fragmentSearchFloatingButtonCV.setOnClickListener(view -> {
            fragmentSearchFloatingButtonCV.setVisibility(View.GONE);
            fragmentSearchFloatingOpenLL.setVisibility(View.VISIBLE);
        });

        fragmentSearchFloatingButtonCloseCV.setOnClickListener(view -> {
            fragmentSearchFloatingOpenLL.setVisibility(View.GONE);
            fragmentSearchFloatingButtonCV.setVisibility(View.VISIBLE);
        });

        // Clicking the close button programmatically collapses the floating menu before the new
        // screen opens. The settings item below does the same.
        fragmentSearchUnitConverterLL.setOnClickListener(view -> {
            fragmentSearchFloatingButtonCloseCV.performClick();
            startActivity(new Intent(getContext(), UnitConverterActivity.class));
        });

        fragmentSearchChangeLanguageLL.setOnClickListener(view -> {
            fragmentSearchFloatingButtonCloseCV.performClick();
            startActivity(new Intent(getContext(), SettingsActivity.class));
        });

        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. The recipient
        // and the empty subject are supplied as extras.
        fragmentSearchSendEmailTV.setOnClickListener(view -> {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@herb-index.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");

            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        });

        fragmentSearchHintTV = v.findViewById(R.id.fragmentSearchHintTV);
        fragmentSearchView = v.findViewById(R.id.fragmentSearchView);
        // Tapping the search bar, its icon or the hint each opens SearchActivity.
        fragmentSearchTopLL.setOnClickListener(view -> startActivity(new Intent(getContext(), SearchActivity.class)));
        fragmentSearchImageIV.setOnClickListener(view -> startActivity(new Intent(getContext(), SearchActivity.class)));
        fragmentSearchHintTV.setOnClickListener(view -> startActivity(new Intent(getContext(), SearchActivity.class)));

        searchKeywordsListAdapter = new SearchKeywordsListAdapter(getContext(), keyWordsArray);
        // A row-direction FlexboxLayoutManager with wrapping lets the keyword chips flow onto new
        // lines instead of scrolling sideways.
        fragmentSearchSelectedKeywordRV.setLayoutManager(new FlexboxLayoutManager(getContext(), FlexDirection.ROW, FlexWrap.WRAP));
        fragmentSearchSelectedKeywordRV.setAdapter(searchKeywordsListAdapter);
        // Keywords are matched by their "name" value, not by object identity. Every match triggers
        // a fresh search from page 1.
        searchKeywordsListAdapter.setOnSelectListener(object -> {
            // For example, with chips "a" and "b" selected, tapping "b" removes index 1, refreshes
            // the chips and searches page 1 with only "a". A JSONException from a missing "name"
            // is logged, and the loop moves on.
            for (int i = 0; i < keyWordsArray.length(); i++) {
                try {
                    if (keyWordsArray.getJSONObject(i).getString("name").equals(object.getString("name"))) {
                        keyWordsArray.remove(i);
                        searchKeywordsListAdapter.notifyList(keyWordsArray);
                        pageNumber = 1;
                        searchListApi(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // This passes false, so the progress dialog shows and the active tab is kept. The hint's
        // visibility is left to the response handler.
        fragmentSearchClearAllIV.setOnClickListener(view -> {
            keyWordsArray = new JSONArray();
            fragmentSearchClearAllIV.setVisibility(View.GONE);
            searchKeywordsListAdapter.notifyList(keyWordsArray);
            pageNumber = 1;
            searchListApi(false);
        });

        // Each tab listener follows the same pattern. It resets paging, sets only its own flag and
        // searches page 1 again. It then scrolls to the top, shows only its own list, shows only
        // its own indicator card, and darkens its label and count while greying the others. The
        // other cards use INVISIBLE rather than GONE, so the tab row keeps its layout.
        fragmentSearchIngredientLL.setOnClickListener(view -> {
            pageNumber = 1;
            isIngredient = true;
            isProduct = false;
            isGrouping = false;
            isProvider = false;
            searchListApi(false);
            fragmentSearchNSV.smoothScrollTo(0, 0);
            fragmentSearchIngredientRV.setVisibility(View.VISIBLE);
            fragmentSearchProductsRV.setVisibility(View.GONE);
            fragmentSearchGroupingRV.setVisibility(View.GONE);
            fragmentSearchProvidersRV.setVisibility(View.GONE);
            fragmentSearchIngredientCV.setVisibility(View.VISIBLE);
            fragmentSearchProductsCV.setVisibility(View.INVISIBLE);
            fragmentSearchGroupingCV.setVisibility(View.INVISIBLE);
            fragmentSearchProvidersCV.setVisibility(View.INVISIBLE);
            fragmentSearchIngredientTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGrey2));
            fragmentSearchProductsTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchGroupingTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProvidersTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchIngredientCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGrey2));
            fragmentSearchProductsCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchGroupingCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProvidersCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
        });

        // Products tab. It mirrors the ingredients listener with isProduct set and the products
        // views highlighted.
        fragmentSearchProductsLL.setOnClickListener(view -> {
            pageNumber = 1;
            isIngredient = false;
            isProduct = true;
            isGrouping = false;
            isProvider = false;
            searchListApi(false);
            fragmentSearchNSV.smoothScrollTo(0, 0);
            fragmentSearchIngredientRV.setVisibility(View.GONE);
            fragmentSearchProductsRV.setVisibility(View.VISIBLE);
            fragmentSearchGroupingRV.setVisibility(View.GONE);
            fragmentSearchProvidersRV.setVisibility(View.GONE);
            fragmentSearchIngredientCV.setVisibility(View.INVISIBLE);
            fragmentSearchProductsCV.setVisibility(View.VISIBLE);
            fragmentSearchGroupingCV.setVisibility(View.INVISIBLE);
            fragmentSearchProvidersCV.setVisibility(View.INVISIBLE);
            fragmentSearchIngredientTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProductsTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGrey2));
            fragmentSearchGroupingTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProvidersTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchIngredientCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProductsCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGrey2));
            fragmentSearchGroupingCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProvidersCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
        });

        // Groupings tab. It mirrors the ingredients listener with isGrouping set and the grouping
        // views highlighted.
        fragmentSearchGroupingLL.setOnClickListener(view -> {
            pageNumber = 1;
            isIngredient = false;
            isProduct = false;
            isGrouping = true;
            isProvider = false;
            searchListApi(false);
            fragmentSearchNSV.smoothScrollTo(0, 0);
            fragmentSearchIngredientRV.setVisibility(View.GONE);
            fragmentSearchProductsRV.setVisibility(View.GONE);
            fragmentSearchGroupingRV.setVisibility(View.VISIBLE);
            fragmentSearchProvidersRV.setVisibility(View.GONE);
            fragmentSearchIngredientCV.setVisibility(View.INVISIBLE);
            fragmentSearchProductsCV.setVisibility(View.INVISIBLE);
            fragmentSearchGroupingCV.setVisibility(View.VISIBLE);
            fragmentSearchProvidersCV.setVisibility(View.INVISIBLE);
            fragmentSearchIngredientTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProductsTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchGroupingTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGrey2));
            fragmentSearchProvidersTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchIngredientCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProductsCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchGroupingCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGrey2));
            fragmentSearchProvidersCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
        });

        // Providers tab. It mirrors the ingredients listener with isProvider set and the provider
        // views highlighted. setSearchListing also uses this tab as its fallback.
        fragmentSearchProvidersLL.setOnClickListener(view -> {
            pageNumber = 1;
            isIngredient = false;
            isProduct = false;
            isGrouping = false;
            isProvider = true;
            searchListApi(false);
            fragmentSearchNSV.smoothScrollTo(0, 0);
            fragmentSearchIngredientRV.setVisibility(View.GONE);
            fragmentSearchProductsRV.setVisibility(View.GONE);
            fragmentSearchGroupingRV.setVisibility(View.GONE);
            fragmentSearchProvidersRV.setVisibility(View.VISIBLE);
            fragmentSearchIngredientCV.setVisibility(View.INVISIBLE);
            fragmentSearchProductsCV.setVisibility(View.INVISIBLE);
            fragmentSearchGroupingCV.setVisibility(View.INVISIBLE);
            fragmentSearchProvidersCV.setVisibility(View.VISIBLE);
            fragmentSearchIngredientTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProductsTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchGroupingTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProvidersTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGrey2));
            fragmentSearchIngredientCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProductsCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchGroupingCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.lightGrey3));
            fragmentSearchProvidersCountTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGrey2));
        });

        // The layout manager is kept as a local variable because the scroll listener captures it
        // to read how many ingredient rows are loaded.
        LinearLayoutManager ingredientsLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // Each adapter starts with an empty array and is filled only through notifyList in
        // setSearchListing.
        ingredientsListAdapter = new IngredientsListAdapter(getContext(), new JSONArray());
        fragmentSearchIngredientRV.setLayoutManager(ingredientsLayoutManager);
        fragmentSearchIngredientRV.setAdapter(ingredientsListAdapter);
        // Tapping an ingredient opens its details screen with the row's "id" passed as a string
        // extra. If the row has no "id", the JSONException is logged and nothing opens.
        ingredientsListAdapter.setOnSelectListener(new IngredientsListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject object) {
                try {
                    startActivity(new Intent(getContext(), IngredientDetailsActivity.class).putExtra("id", object.getString("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayoutManager productsLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        productsListAdapter = new ProductsListAdapter(getContext(), new JSONArray());
        fragmentSearchProductsRV.setLayoutManager(productsLayoutManager);
        fragmentSearchProductsRV.setAdapter(productsListAdapter);
        // Products follow the same pattern, opening ProductDetailsActivity with the product's
        // "id".
        productsListAdapter.setOnSelectListener(object -> {
            try {
                startActivity(new Intent(getContext(), ProductDetailsActivity.class).putExtra("id", object.getString("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        LinearLayoutManager groupingLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        groupingListAdapter = new GroupingListAdapter(getContext(), new JSONArray());
        fragmentSearchGroupingRV.setLayoutManager(groupingLayoutManager);
        fragmentSearchGroupingRV.setAdapter(groupingListAdapter);
        // Groupings open GroupingDetailsActivity with the row's "id".
        groupingListAdapter.setOnSelectListener(new GroupingListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject object) {
                try {
                    startActivity(new Intent(getContext(), GroupingDetailsActivity.class).putExtra("id", object.getString("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayoutManager providerLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        providersListAdapter = new ProvidersListAdapter(getContext(), new JSONArray());
        fragmentSearchProvidersRV.setLayoutManager(providerLayoutManager);
        fragmentSearchProvidersRV.setAdapter(providersListAdapter);
        // Providers open ProviderDetailsActivity with the row's "id".
        providersListAdapter.setOnSelectListener(new ProvidersListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject object) {
                try {
                    startActivity(new Intent(getContext(), ProviderDetailsActivity.class).putExtra("id", object.getString("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Turns each "searchKey" broadcast into an added keyword and a new search. Its "data"
        // extra must be a JSON object string.
        broadcastReceiver = new BroadcastReceiver() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent with no action is ignored. Any action other than "searchKey" falls
                // through the switch without effect.
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "searchKey":
                            try {
                                // The page is reset before the premium check, so it is 1 even when
                                // the subscription dialog blocks the new keyword.
                                pageNumber = 1;
                                // Premium users can add any number of keywords. For other users,
                                // the dialog appears only when exactly one keyword is already
                                // selected. For example, a free user's first keyword is added, and
                                // a second attempt shows the dialog instead of being added.
                                if (userDataSource.isPremiumUser()) {
                                    // If the extra cannot be parsed as JSON, the catch below logs
                                    // it, and no keyword is added and no search runs.
                                    JSONObject object = new JSONObject(intent.getExtras().getString("data"));

                                    keyWordsArray.put(object);
                                    fragmentSearchHintTV.setVisibility(View.GONE);
                                    searchKeywordsListAdapter.notifyList(keyWordsArray);
                                    // Passing true skips the progress dialog and lets
                                    // setSearchListing pick the first non-empty tab once results
                                    // arrive.
                                    searchListApi(true);
                                } else {
                                    if (keyWordsArray.length() == 1)
                                        showSubscriptionDialog();
                                    else {
                                        JSONObject object = new JSONObject(intent.getExtras().getString("data"));

                                        keyWordsArray.put(object);
                                        fragmentSearchHintTV.setVisibility(View.GONE);
                                        searchKeywordsListAdapter.notifyList(keyWordsArray);
                                        searchListApi(true);
                                    }
                                }
                                // This runs after either branch, including when the dialog blocked
                                // the keyword, and it uses the keywords selected at that point.
                                relatedKeywordsApi();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        };
        // Registered when the view is created and unregistered in onDestroyView. Only the "searchKey"
        // action is delivered here.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("searchKey"));

        // The related-keywords screen receives the current keywords serialized as a JSON string in
        // the "data" extra.
        fragmentSearchRelatedKeywordsRL.setOnClickListener(view -> startActivity(new Intent(getContext(), RelatedKeywordsActivity.class)
                .putExtra("data", keyWordsArray.toString())));

        // Infinite scrolling happens here. Reaching the bottom loads the next page for the active
        // tab, but only while its loaded rows are fewer than its server total.
        fragmentSearchNSV.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is reached when scrollY equals the content height minus the viewport
                // height. For example, 3000 px of content in a 1200 px viewport is at the bottom
                // at scrollY 1800. The equality must be exact, so overscroll past that point does
                // not match.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    if (isIngredient) {
                        // For example, with totalIng at 25, pages of 10 give 10, then 20, then 25
                        // rows. At 25 the check fails, so no page 4 is requested.
                        if (ingredientsLayoutManager.getItemCount() < totalIng) {
                            pageNumber++;
                            searchListApi(false);
                        }
                    } else if (isProduct) {
                        if (productsLayoutManager.getItemCount() < totalProd) {
                            pageNumber++;
                            searchListApi(false);
                        }
                    } else if (isGrouping) {
                        if (groupingLayoutManager.getItemCount() < totalGroup) {
                            pageNumber++;
                            searchListApi(false);
                        }
                    } else if (isProvider) {
                        if (providerLayoutManager.getItemCount() < totalProv) {
                            pageNumber++;
                            searchListApi(false);
                        }
                    }
                }
            }
        });

        return v;
    }

    /**
     * Posts the current keywords and page to the search endpoint, then updates the counts, arrays
     * and lists. When isFirstLoad is true, the progress dialog is skipped and setSearchListing is
     * allowed to auto-select a tab.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void searchListApi(boolean isFirstLoad) {
        if (!isFirstLoad)
            progressDialog.show();

        // For example, the second page of a search is sent as
        // {"keywords":[...],"limit":10,"page":2}.
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("keywords", keyWordsArray);
            mainObject.put("limit", 10);
            mainObject.put("page", pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every call goes through the app's shared request queue, which gives no ordering between
        // overlapping requests.
        RequestQueue requestQueue = BaseActivity.getRequestQueue(requireContext());
        ApiHandler apiHandler = new ApiHandler(getContext(), requestQueue);
        apiHandler.post(SEARCH_LIST_API, mainObject, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSuccess(String response) {
                // This dismissal matches the show above, which also depends on isFirstLoad.
                if (!isFirstLoad)
                    progressDialog.dismiss();
                // A null or empty body is ignored entirely, so the views and arrays stay as they
                // were.
                if (response != null && !response.equals(""))
                    try {
                        JSONObject object = new JSONObject(decodeUTFString(response));
                        // A true "status" means "data" holds a "count" object with the keys
                        // ingredients, groups, products and providers, plus four arrays. Note that
                        // the count key is "groups" while the array key is "groupings".
                        if (object.getBoolean("status")) {
                            fragmentSearchHintTV.setVisibility(View.GONE);
                            fragmentSearchMainLL.setVisibility(View.VISIBLE);
                            dataObject = object.getJSONObject("data");
                            // Each count is shown in parentheses next to its tab label, for
                            // example "(25)".
                            fragmentSearchIngredientCountTV.setText("(" + dataObject.getJSONObject("count").getString("ingredients") + ")");
                            fragmentSearchGroupingCountTV.setText("(" + dataObject.getJSONObject("count").getString("groups") + ")");
                            fragmentSearchProductsCountTV.setText("(" + dataObject.getJSONObject("count").getString("products") + ")");
                            fragmentSearchProvidersCountTV.setText("(" + dataObject.getJSONObject("count").getString("providers") + ")");
                            // Every response carries all four categories, so each array is
                            // replaced or appended, not only the active tab's. Checking pageNumber
                            // == 1 separates a new query from a scroll-triggered page.
                            if (pageNumber == 1) {
                                ingredientArray = dataObject.getJSONArray("ingredients");
                                productArray = dataObject.getJSONArray("products");
                                groupingArray = dataObject.getJSONArray("groupings");
                                providerArray = dataObject.getJSONArray("providers");
                            } else {
                                JSONArray array = dataObject.getJSONArray("ingredients");
                                if (array.length() > 0)
                                    for (int i = 0; i < array.length(); i++)
                                        ingredientArray.put(array.getJSONObject(i));
                                array = dataObject.getJSONArray("products");
                                if (array.length() > 0)
                                    for (int i = 0; i < array.length(); i++)
                                        productArray.put(array.getJSONObject(i));
                                array = dataObject.getJSONArray("groupings");
                                if (array.length() > 0)
                                    for (int i = 0; i < array.length(); i++)
                                        groupingArray.put(array.getJSONObject(i));
                                array = dataObject.getJSONArray("providers");
                                if (array.length() > 0)
                                    for (int i = 0; i < array.length(); i++)
                                        providerArray.put(array.getJSONObject(i));
                            }
                            // getInt throws a JSONException on a non-numeric count. The catch
                            // below then logs it and skips setSearchListing and the clear-all
                            // update.
                            totalIng = dataObject.getJSONObject("count").getInt("ingredients");
                            totalGroup = dataObject.getJSONObject("count").getInt("groups");
                            totalProd = dataObject.getJSONObject("count").getInt("products");
                            totalProv = dataObject.getJSONObject("count").getInt("providers");
                            // The arrays are complete at this point, so the adapters can be
                            // refreshed from them.
                            setSearchListing(isFirstLoad);
                        } else {
                            // On a false status, "data" is read as an array. Only an empty one
                            // hides the results and shows the hint again. A non-array "data"
                            // throws, and the catch logs it.
                            if (object.getJSONArray("data").length() == 0) {
                                fragmentSearchMainLL.setVisibility(View.GONE);
                                fragmentSearchHintTV.setVisibility(View.VISIBLE);
                            }
                        }

                        // The clear-all icon follows the keyword count after every parsed
                        // response, whatever its status.
                        if (keyWordsArray.length() > 0)
                            fragmentSearchClearAllIV.setVisibility(View.VISIBLE);
                        else
                            fragmentSearchClearAllIV.setVisibility(View.GONE);

                        // The note row is shown after any parsed response, and nothing in this
                        // class hides it again.
                        fragmentSearchNoteLL.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }

            @Override
            public void onFailure(VolleyError error) {
                // The dialog is dismissed before any token refresh, so a retry with isFirstLoad
                // false shows it again.
                if (!isFirstLoad)
                    progressDialog.dismiss();
                error.printStackTrace();
                // Only 401 and 403 trigger a token refresh, followed by a retry with the same
                // isFirstLoad and the current pageNumber. The retry runs only when the refresh
                // succeeds. Other failures are only logged, and the lists keep their previous contents.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403))
                    RefreshAuthTokens.UpdateTokens(getContext(), isUpdated -> { if (isUpdated) searchListApi(isFirstLoad); });
            }
        });
    }

    /**
     * Asks the server whether related keywords exist for the current selection. Only the emptiness
     * of the returned "data" array is used, to show or hide the related-keywords row and its
     * divider. The actual keywords are not kept here.
     */
    private void relatedKeywordsApi() {
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("keywords", keyWordsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = BaseActivity.getRequestQueue(requireContext());
        ApiHandler apiHandler = new ApiHandler(getContext(), requestQueue);
        apiHandler.post(RELATED_KEYWORDS_API, mainObject, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals(""))
                    try {
                        JSONObject object = new JSONObject(decodeUTFString(response));
                        // A false status leaves the row's visibility as it was.
                        if (object.getBoolean("status"))
                            if (object.getJSONArray("data").length() > 0) {
                                fragmentSearchRelatedKeywordsRL.setVisibility(View.VISIBLE);
                                fragmentSearchRelatedKeywordsView.setVisibility(View.VISIBLE);
                            } else {
                                fragmentSearchRelatedKeywordsRL.setVisibility(View.GONE);
                                fragmentSearchRelatedKeywordsView.setVisibility(View.GONE);
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }

            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                // As in searchListApi, only a 401 or 403 triggers a token refresh, and the call is
                // retried only when the refresh reports success.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403))
                    RefreshAuthTokens.UpdateTokens(getContext(), isUpdated -> { if (isUpdated) relatedKeywordsApi(); });
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setSearchListing(boolean isFirstLoad) {
        ingredientsListAdapter.notifyList(ingredientArray);
        productsListAdapter.notifyList(productArray);
        groupingListAdapter.notifyList(groupingArray);
        providersListAdapter.notifyList(providerArray);
        if (isFirstLoad)
            if (ingredientArray.length() > 0)
                fragmentSearchIngredientLL.performClick();
            else if (productArray.length() > 0)
                fragmentSearchProductsLL.performClick();
            else if (groupingArray.length() > 0)
                fragmentSearchGroupingLL.performClick();
            else
                fragmentSearchProvidersLL.performClick();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showSubscriptionDialog() {
        // The window background is made transparent so the layout's own shape shows.
        // Objects.requireNonNull throws if the dialog has no window.
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_subscription);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        TextView laterTV, okTV;
        AppCompatImageView backIV;
        laterTV = dialog.findViewById(R.id.dialogSubscriptionLaterTV);
        okTV = dialog.findViewById(R.id.dialogSubscriptionOkTV);
        backIV = dialog.findViewById(R.id.dialogSubscriptionBackIV);

        // The back icon and "later" only close the dialog. The blocked keyword is not added in any
        // case.
        backIV.setOnClickListener(view -> dialog.dismiss());

        laterTV.setOnClickListener(view -> dialog.dismiss());

        // "OK" opens the subscription screen and then closes the dialog.
        okTV.setOnClickListener(view -> {
            startActivity(new Intent(getContext(), SubscriptionActivity.class));
            dialog.dismiss();
        });
    }

    @Override
    public void onDestroyView() {
        // The superclass call runs first, and the receiver is removed from the same
        // LocalBroadcastManager instance it was registered with.
        super.onDestroyView();
        // This pairs with the registration in onCreateView. Without it, the receiver would keep
        // updating views of a destroyed fragment, and a recreated view would add a second one.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }
}
