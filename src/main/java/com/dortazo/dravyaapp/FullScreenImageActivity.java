/*
 * Shows a swipeable, one-image-per-page gallery for the item whose id, type and name arrive as
 * intent extras. onCreate tints the header, tag link, folder card and status bar by type. It then
 * requests the image list and attaches an initially empty adapter to a horizontal RecyclerView.
 * When the response arrives, imagesArray is replaced, the adapter is refreshed and the first
 * image's caption, tags link, folder and counter are shown. After that, each settled swipe updates
 * selectedPosition, the shared index that both the details panel and the tags dialog read from
 * imagesArray. A 401 or 403 failure refreshes tokens and repeats the same request.
 */
package com.dortazo.dravyaapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.adapters.ImageListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.rd.PageIndicatorView;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WebConstants lets IMAGE_LIST_API and decodeUTFString be used unqualified.
 */
public class FullScreenImageActivity extends AppCompatActivity implements WebConstants {
    RelativeLayout activityFullScreenImageHeadingRL;
    AppCompatImageView activityFullScreenImageBackIV;
    TextView activityWebViewHeadingTV, activityFullScreenImageViewTagsTV, activityFullScreenImageNoTV, activityFullScreenImageCaptionTV, activityFullScreenImageFolderNameTV;
    CardView activityFullScreenImageFolderNameCV;
    RecyclerView activityFullScreenImageRV;
    /**
     * Starts empty and is replaced as a whole by the server's "images" array, never appended to.
     * Until then, any getJSONObject call on it throws JSONException, which the callers catch.
     */
    JSONArray imagesArray = new JSONArray();
    ImageListAdapter imageListAdapter;
    ProgressDialog progressDialog;
    PageIndicatorView activityFullScreenImagePageIndicatorView;
    /**
     * Index in imagesArray of the page currently in view; the counter displays it plus one.
     */
    int selectedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        progressDialog = new ProgressDialog(this);

        activityFullScreenImageHeadingRL = findViewById(R.id.activityFullScreenImageHeadingRL);
        activityFullScreenImageBackIV = findViewById(R.id.activityFullScreenImageBackIV);
        activityWebViewHeadingTV = findViewById(R.id.activityWebViewHeadingTV);
        activityFullScreenImageViewTagsTV = findViewById(R.id.activityFullScreenImageViewTagsTV);
        activityFullScreenImageNoTV = findViewById(R.id.activityFullScreenImageNoTV);
        activityFullScreenImageCaptionTV = findViewById(R.id.activityFullScreenImageCaptionTV);
        activityFullScreenImageFolderNameTV = findViewById(R.id.activityFullScreenImageFolderNameTV);
        activityFullScreenImageFolderNameCV = findViewById(R.id.activityFullScreenImageFolderNameCV);
        activityFullScreenImageRV = findViewById(R.id.activityFullScreenImageRV);
        activityFullScreenImagePageIndicatorView = findViewById(R.id.activityFullScreenImagePageIndicatorView);

        // The extras must hold "type", "name" and "id". "Ingredient" selects green and "Product"
        // selects orange. Any other type falls through to red.
        String itemType = getIntent().getExtras().getString("type");
        if (itemType.equals("Ingredient")) {
            activityFullScreenImageViewTagsTV.setTextColor(ContextCompat.getColor(this, R.color.mainGreen));
            activityFullScreenImageFolderNameCV.setCardBackgroundColor(ContextCompat.getColor(this, R.color.mainGreen));
            activityFullScreenImageHeadingRL.setBackgroundColor(ContextCompat.getColor(this, R.color.mainGreen));

            Window window = getWindow();
            // Windows only paint a custom status bar colour when this flag is set, so it must
            // precede setStatusBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.mainGreen));
        } else if (itemType.equals("Product")) {
            activityFullScreenImageViewTagsTV.setTextColor(ContextCompat.getColor(this, R.color.orange));
            activityFullScreenImageFolderNameCV.setCardBackgroundColor(ContextCompat.getColor(this, R.color.orange));
            activityFullScreenImageHeadingRL.setBackgroundColor(ContextCompat.getColor(this, R.color.orange));

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.orange));
        } else {
            activityFullScreenImageViewTagsTV.setTextColor(ContextCompat.getColor(this, R.color.red));
            activityFullScreenImageFolderNameCV.setCardBackgroundColor(ContextCompat.getColor(this, R.color.red));
            activityFullScreenImageHeadingRL.setBackgroundColor(ContextCompat.getColor(this, R.color.red));

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.red));
        }

        activityWebViewHeadingTV.setText(getIntent().getExtras().getString("name"));

        // The id and type extras become the request body; the gallery fills only when the
        // asynchronous success callback runs.
        getImageListApi(getIntent().getExtras().getString("id"), getIntent().getExtras().getString("type"));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false);
        // Created empty so the RecyclerView has an adapter immediately; notifyList supplies the
        // images once they load.
        imageListAdapter = new ImageListAdapter(this, new JSONArray());

        activityFullScreenImageRV.setLayoutManager(linearLayoutManager);
        activityFullScreenImageRV.setAdapter(imageListAdapter);

        // Snapping makes every fling settle on a single image, so when idle the first visible
        // position is the page on screen.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(activityFullScreenImageRV);

        activityFullScreenImageRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acting only on SCROLL_STATE_IDLE and only when the page changed avoids
                // rebuilding details mid-swipe or after a swipe that springs back. For example,
                // settling from index 0 on index 1 sets selectedPosition to 1 and shows "2 of N".
                if (RecyclerView.SCROLL_STATE_IDLE == newState && selectedPosition != linearLayoutManager.findFirstVisibleItemPosition()) {
                    selectedPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    try {
                        showImageDetails(imagesArray.getJSONObject(selectedPosition));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        activityFullScreenImageViewTagsTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Shows the tags of the image on screen. Before the list loads, imagesArray is
                    // empty, getJSONObject throws, and no dialog opens.
                    showTagsDialog(imagesArray.getJSONObject(selectedPosition).getJSONArray("physical_property_tags"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        activityFullScreenImageBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Caption and folder card are hidden when their key is absent, null or an empty string; the
     * tags link shows only for a non-empty tags array. A missing "physical_property_tags" key
     * throws here and skips the folder and counter updates. The counter reads selectedPosition, so
     * callers must set it before calling.
     */
    private void showImageDetails(JSONObject jSONObject) {
        try {
            if (jSONObject.isNull("caption") || jSONObject.getString("caption").isEmpty()) {
                activityFullScreenImageCaptionTV.setVisibility(View.GONE);
            } else {
                activityFullScreenImageCaptionTV.setVisibility(View.VISIBLE);
                activityFullScreenImageCaptionTV.setText(jSONObject.getString("caption"));
            }
            if (jSONObject.getJSONArray("physical_property_tags").length() > 0) {
                activityFullScreenImageViewTagsTV.setVisibility(View.VISIBLE);
            } else {
                activityFullScreenImageViewTagsTV.setVisibility(View.GONE);
            }
            if (jSONObject.isNull("subfolder") || jSONObject.getString("subfolder").isEmpty()) {
                activityFullScreenImageFolderNameCV.setVisibility(View.GONE);
            } else {
                activityFullScreenImageFolderNameCV.setVisibility(View.VISIBLE);
                activityFullScreenImageFolderNameTV.setText(jSONObject.getString("subfolder"));
            }
            // With selectedPosition 2 and five images this reads "3 of 5".
            activityFullScreenImageNoTV.setText((selectedPosition + 1) + " of " + imagesArray.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the dialog_synonyms bottom-sheet layout, retitled, to list the physical property tags
     * of one image.
     */
    private void showTagsDialog(JSONArray jSONArray) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme);
        dialog.setContentView(R.layout.dialog_synonyms);
        // A transparent window background leaves only the layout's own drawing visible around the
        // sheet.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        AppCompatImageView dialogSynonymsBackIV = dialog.findViewById(R.id.dialogSynonymsBackIV);
        TextView dialogSynonymsTV = dialog.findViewById(R.id.dialogSynonymsTV);
        TextView dialogSynonymsTitleTV = dialog.findViewById(R.id.dialogSynonymsTitleTV);
        // The title is overwritten because the shared layout is not specific to tags.
        dialogSynonymsTitleTV.setText("Physical Properties Tags");

        try {
            String content = "";
            // Each tag is followed by a blank line, so ["a","b"] gives "a\n\nb\n\n"; an empty
            // array leaves the text empty.
            for (int i = 0; i < jSONArray.length(); i++) {
                content += jSONArray.getString(i) + "\n\n";
            }
            dialogSynonymsTV.setText(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialogSynonymsBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts {"id", "type"} to IMAGE_LIST_API and, on success, loads the returned images into the
     * gallery; on an auth failure it calls itself again after a token refresh.
     */
    private void getImageListApi(String id, String type) {
        // Shown here and dismissed in both callbacks, so each retry shows it afresh.
        progressDialog.show();
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("id", id);
            jSONObject.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.post(IMAGE_LIST_API, jSONObject, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                // A null or empty body is ignored, leaving the gallery as it was.
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject responseObject = new JSONObject(decodeUTFString(response));
                        // A false "status" also keeps the previous list and details.
                        if (responseObject.getBoolean("status")) {
                            imagesArray = responseObject.getJSONArray("images");
                            imageListAdapter.notifyList(imagesArray);
                            // On first load selectedPosition is still 0, so the counter reads "1
                            // of N". An empty "images" array makes getJSONObject(0) throw, and the
                            // details are not filled.
                            showImageDetails(imagesArray.getJSONObject(0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                // Dismissed before a possible retry because getImageListApi shows the dialog
                // again.
                progressDialog.dismiss();
                error.printStackTrace();

                // Refreshing Access Token
                if (error.networkResponse != null &&
                        (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    // After the tokens are refreshed, the same request is repeated with the same
                    // id and type. A failed refresh ends it.
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), success -> { if (success) getImageListApi(id, type); });
                }
            }
        });
    }
}
