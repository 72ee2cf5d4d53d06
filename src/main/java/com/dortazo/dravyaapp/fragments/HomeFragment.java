package com.dortazo.dravyaapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.GroupingDetailsActivity;
import com.dortazo.dravyaapp.IngredientDetailsActivity;
import com.dortazo.dravyaapp.NotificationListActivity;
import com.dortazo.dravyaapp.ProductDetailsActivity;
import com.dortazo.dravyaapp.ProviderDetailsActivity;
import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.SettingsActivity;
import com.dortazo.dravyaapp.UnitConverterActivity;
import com.dortazo.dravyaapp.adapters.FeaturedListAdapter;
import com.dortazo.dravyaapp.adapters.PopularPicksListAdapter;
import com.dortazo.dravyaapp.adapters.TopBrandsGridAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.UserDataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements WebConstants {

    /**
     * Floating menu views: the button card opens the panel and the close card collapses it, so
     * only one of the two is visible at a time.
     */
    LinearLayout fragmentHomeFloatingOpenLL,fragmentHomeUnitConverterLL,
            fragmentHomeChangeLanguageLL,fragmentHomeBottomLL,fragmentHomeNotificationLL;
    CardView fragmentHomeFloatingButtonCV,fragmentHomeFloatingButtonCloseCV,
            fragmentHomeNotificationColorCV;
    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    /**
     * Kept as a field so onDestroyView can unregister the same instance that onCreateView
     * registered.
     */
    BroadcastReceiver broadcastReceiver;
    RecyclerView fragmentHomePopularPicksRV,fragmentHomeFeaturedRV,fragmentHomeTopBrandsRV;
    TextView fragmentHomeCRYearTV;
    /**
     * The adapters start empty and are refilled through notifyList when their request returns.
     */
    PopularPicksListAdapter popularPicksListAdapter;
    FeaturedListAdapter featuredListAdapter;
    TopBrandsGridAdapter topBrandsGridAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        progressDialog = new ProgressDialog(getContext());
        userDataSource = UserDataSource.sharedInstance(getContext());

        fragmentHomeFloatingOpenLL = view.findViewById(R.id.fragmentHomeFloatingOpenLL);
        fragmentHomeUnitConverterLL = view.findViewById(R.id.fragmentHomeUnitConverterLL);
        fragmentHomeChangeLanguageLL = view.findViewById(R.id.fragmentHomeChangeLanguageLL);
        fragmentHomeBottomLL = view.findViewById(R.id.fragmentHomeBottomLL);
        fragmentHomeNotificationLL = view.findViewById(R.id.fragmentHomeNotificationLL);
        fragmentHomeFloatingButtonCV = view.findViewById(R.id.fragmentHomeFloatingButtonCV);
        fragmentHomeFloatingButtonCloseCV = view.findViewById(R.id.fragmentHomeFloatingButtonCloseCV);
        fragmentHomeNotificationColorCV = view.findViewById(R.id.fragmentHomeNotificationColorCV);
        fragmentHomePopularPicksRV = view.findViewById(R.id.fragmentHomePopularPicksRV);
        fragmentHomeFeaturedRV = view.findViewById(R.id.fragmentHomeFeaturedRV);
        fragmentHomeTopBrandsRV = view.findViewById(R.id.fragmentHomeTopBrandsRV);
        fragmentHomeCRYearTV = view.findViewById(R.id.fragmentHomeCRYearTV);

        // Swaps the collapsed button for the open panel; the close listener below does the
        // reverse.
        fragmentHomeFloatingButtonCV.setOnClickListener(v -> {
            fragmentHomeFloatingButtonCV.setVisibility(View.GONE);
            fragmentHomeFloatingOpenLL.setVisibility(View.VISIBLE);
        });

        fragmentHomeFloatingButtonCloseCV.setOnClickListener(v -> {
            fragmentHomeFloatingOpenLL.setVisibility(View.GONE);
            fragmentHomeFloatingButtonCV.setVisibility(View.VISIBLE);
        });

        fragmentHomeUnitConverterLL.setOnClickListener(v -> {
            // Collapses the panel through the close button's own listener, so the menu is closed
            // when the user comes back from the unit converter.
            fragmentHomeFloatingButtonCloseCV.performClick();
            startActivity(new Intent(getContext(),UnitConverterActivity.class));
        });

        fragmentHomeChangeLanguageLL.setOnClickListener(v -> {
            // Same collapse step as for the unit converter, before opening settings.
            fragmentHomeFloatingButtonCloseCV.performClick();
            startActivity(new Intent(getContext(),SettingsActivity.class));
        });

        // The year is appended directly after the string resource, with no separator added here.
        fragmentHomeCRYearTV.setText(getResources().getString(R.string.all_rights_reserved)+
                userDataSource.getCopyRightYear());

        // Each list gets its adapter at once with an empty array, so the RecyclerView has an
        // adapter before any data arrives.
        popularPicksListAdapter = new PopularPicksListAdapter(getContext(),new JSONArray());
        fragmentHomePopularPicksRV.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        fragmentHomePopularPicksRV.setAdapter(popularPicksListAdapter);
        // All three adapters report taps to the same onItemClick, so each item's JSON must carry
        // "type" and "id".
        popularPicksListAdapter.setOnSelectListener(this::onItemClick);

        featuredListAdapter = new FeaturedListAdapter(getContext(),new JSONArray());
        fragmentHomeFeaturedRV.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        fragmentHomeFeaturedRV.setAdapter(featuredListAdapter);
        featuredListAdapter.setOnSelectListener(this::onItemClick);

        int width = getResources().getDisplayMetrics().widthPixels;
        // Each top-brands card is half the screen width to fit the two-column grid below; a
        // 1080-pixel screen gives 540-pixel cards.
        int cardWidth = (int) (width/2.0f);

        topBrandsGridAdapter = new TopBrandsGridAdapter(getContext(),new JSONArray(),cardWidth);
        fragmentHomeTopBrandsRV.setLayoutManager(new GridLayoutManager(getContext(),2));
        fragmentHomeTopBrandsRV.setAdapter(topBrandsGridAdapter);
        topBrandsGridAdapter.setOnSelectListener(this::onItemClick);

        fragmentHomeNotificationLL.setOnClickListener(v -> {
            // Hides the unread dot before opening the list, so it counts as read once tapped.
            fragmentHomeNotificationColorCV.setVisibility(View.GONE);
            startActivity(new Intent(getContext(), NotificationListActivity.class));
        });

        // Only the "push" action shows the dot; intents with no action are ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction()!= null){
                    switch (intent.getAction()){
                        case "push":
                            fragmentHomeNotificationColorCV.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        };

        // Registered each time the view is created and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
                new IntentFilter("push"));

        // Starts the request chain; featured and top brands are requested only from popular picks'
        // callbacks.
        popularPicksApi();

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver registered in onCreateView, so each new view holds just one
        // registration.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        fragmentHomeNotificationColorCV.setVisibility(View.GONE);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Clears the dot whenever the fragment stops; a push that arrives later while the receiver
        // is still registered shows it again.
        fragmentHomeNotificationColorCV.setVisibility(View.GONE);
    }

    /**
     * "Ingredient", "Product" and "Grouping" each pick their own screen, and any other type falls
     * through to ProviderDetailsActivity. For example, {"type":"Product","id":"42"} opens
     * ProductDetailsActivity with extra "id" = "42". A missing "type" or "id" throws
     * JSONException, so nothing is opened.
     */
    private void onItemClick(JSONObject object){
        try {
            if (object.getString("type").equals("Ingredient")){
                startActivity(new Intent(getContext(), IngredientDetailsActivity.class)
                        .putExtra("id",object.getString("id")));
            }else if (object.getString("type").equals("Product")){
                startActivity(new Intent(getContext(), ProductDetailsActivity.class)
                        .putExtra("id",object.getString("id")));
            }else if (object.getString("type").equals("Grouping")){
                startActivity(new Intent(getContext(), GroupingDetailsActivity.class)
                        .putExtra("id",object.getString("id")));
            }else {
                startActivity(new Intent(getContext(), ProviderDetailsActivity.class)
                        .putExtra("id",object.getString("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void popularPicksApi(){
        // Stops when the fragment is not attached to a context; the rest of the chain is then not
        // started.
        if (getContext() == null) return;
        // Shown at the start of the chain; only topBrandsApi's callbacks dismiss it.
        progressDialog.show();
        RequestQueue requestQueue = BaseActivity.getRequestQueue(requireContext());
        ApiHandler apiHandler = new ApiHandler(requireContext(),requestQueue);
        apiHandler.get(POPULAR_PICKS_API,true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                // A null or empty body skips parsing, but the chain still moves on to featured.
                if (response != null && !response.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        // Only "status" true fills the list from "data"; false leaves it as it
                        // was. A missing key throws and is caught, and the list is left unchanged.
                        if (jsonObject.getBoolean("status")){
                            popularPicksListAdapter.notifyList(jsonObject.getJSONArray("data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after the parse whatever its outcome, so a bad popular-picks reply does not
                // block the other lists.
                featuredListApi();
            }

            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse != null){
                    // A 401 or 403 refreshes the tokens and then retries this request. Other HTTP
                    // errors, and an error with no network response, move on to the featured list.
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403){
                        // The retry happens only when the refresh reports success; otherwise the
                        // chain stops here.
                        RefreshAuthTokens.UpdateTokens(getContext(), success -> {
                            if (success) popularPicksApi();
                        });
                    }else {
                        featuredListApi();
                    }
                }else {
                    featuredListApi();
                }
            }
        });
    }

    /**
     * Second step of the chain, called only from popularPicksApi's callbacks; it does not show the
     * progress dialog itself.
     */
    private void featuredListApi(){
        if (getContext() == null) return;
        RequestQueue requestQueue = BaseActivity.getRequestQueue(requireContext());
        ApiHandler apiHandler = new ApiHandler(requireContext(),requestQueue);
        apiHandler.get(FEATURED_LIST_API,true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                // Same parse rules as popular picks; the chain then moves on to top brands.
                if (response != null && !response.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        if (jsonObject.getBoolean("status")){
                            featuredListAdapter.notifyList(jsonObject.getJSONArray("data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                topBrandsApi();
            }

            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse != null){
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403){
                        // Restarts the whole chain from popular picks, not just this request, so
                        // popular picks is fetched again before featured.
                        RefreshAuthTokens.UpdateTokens(getContext(), success -> {
                            if (success) popularPicksApi();
                        });
                    }else {
                        topBrandsApi();
                    }
                }else {
                    topBrandsApi();
                }
            }
        });
    }

    /**
     * Last step of the chain: both callbacks dismiss the progress dialog, and no further request
     * follows.
     */
    private void topBrandsApi(){
        if (getContext() == null) return;
        RequestQueue requestQueue = BaseActivity.getRequestQueue(requireContext());
        ApiHandler apiHandler = new ApiHandler(requireContext(),requestQueue);
        apiHandler.get(TOP_BRANDS_API,true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        if (jsonObject.getBoolean("status")){
                            topBrandsGridAdapter.notifyList(jsonObject.getJSONArray("data"));
                            // On success the bottom section appears only when "status" is true; on
                            // failure it is shown anyway.
                            fragmentHomeBottomLL.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                progressDialog.dismiss();
                fragmentHomeBottomLL.setVisibility(View.VISIBLE);
                error.printStackTrace();
                if (error.networkResponse != null){
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403){
                        // A 401 or 403 refreshes the tokens and restarts the chain from the start;
                        // other errors end it here.
                        RefreshAuthTokens.UpdateTokens(getContext(), success -> {
                            if (success) popularPicksApi();
                        });
                    }
                }
            }
        });
    }
}
