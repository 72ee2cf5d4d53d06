/*
 * Shows the user's bookmarks in a list and lets them add or remove bookmarks through three dialogs
 * backed by REST calls. Creating the view wires the add card to a search dialog, binds the list
 * adapter to an empty array and starts loading the bookmarks. Tapping a row opens a details
 * activity chosen by its "type", and the remove action opens a confirmation dialog. The search
 * dialog debounces typing through the shared handler and runnable fields and fills an options
 * adapter from the select API; picking an option opens an add confirmation. Each API call
 * re-issues itself after a successful token refresh on a 401 or 403, and a confirmed add or delete
 * reloads the list from the server.
 */
package com.dortazo.dravyaapp.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.GroupingDetailsActivity;
import com.dortazo.dravyaapp.IngredientDetailsActivity;
import com.dortazo.dravyaapp.ProductDetailsActivity;
import com.dortazo.dravyaapp.ProviderDetailsActivity;
import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.adapters.BookmarkListAdapter;
import com.dortazo.dravyaapp.adapters.BookmarkOptionsListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WebConstants lets the endpoint constants such as BOOKMARK_API and
 * SELECT_BOOKMARK_ITEM_API be used here without qualification.
 */
public class BookmarkFragment extends Fragment implements WebConstants {

    ProgressDialog progressDialog;
    AppCompatImageView activityUnitConverterBackIV, activityBookmarksAddIV;
    RecyclerView activityBookmarksRV;
    BookmarkListAdapter bookmarkListAdapter;
    LinearLayout activityBookmarkEmptyLL;
    /**
     * The dialogs are kept in fields so the API callbacks can close the dialog that started the
     * call: addToBookmarkApi closes addDialog and deleteBookmarkApi closes removeDialog. Each show
     * method replaces its field with a new dialog.
     */
    Dialog bookmarkDialog, addDialog, removeDialog;
    BookmarkOptionsListAdapter bookmarkOptionsListAdapter;
    /**
     * handler and runnable hold the one pending debounced search. They are replaced on every
     * non-empty keystroke and cancelled in onStop.
     */
    Handler handler;
    Runnable runnable;
    /**
     * Written by the debounced runnable just before selectBookmarkApi reads it. A token-refresh
     * retry reads whatever value the field holds at that moment.
     */
    String searchKeyWord;
    CardView activityBookmarksAddCV;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);

        progressDialog = new ProgressDialog(getContext());
        activityUnitConverterBackIV = view.findViewById(R.id.activityUnitConverterBackIV);

        activityBookmarksAddIV = view.findViewById(R.id.activityBookmarksAddIV);
        activityBookmarksRV = view.findViewById(R.id.activityBookmarksRV);
        activityBookmarkEmptyLL = view.findViewById(R.id.activityBookmarkEmptyLL);
        activityBookmarksAddCV = view.findViewById(R.id.activityBookmarksAddCV);





        activityBookmarksAddCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBookmarkListDialog();
            }
        });

        // The adapter starts with an empty array so the list is attached before any response
        // arrives; listBookmarkApi later swaps in the data through notifyList.
        bookmarkListAdapter = new BookmarkListAdapter(getContext(), new JSONArray());
        activityBookmarksRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        activityBookmarksRV.setAdapter(bookmarkListAdapter);
        bookmarkListAdapter.setOnSelectListener(new BookmarkListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject object) {
                onItemClick(object);
            }

            @Override
            public void onRemoveClick(JSONObject object) {
                showRemoveDialog(object);
            }
        });
        // The load runs on every onCreateView, so the list is fetched again each time the
        // fragment's view is recreated.
        listBookmarkApi();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending runnable stops a delayed search from firing after the fragment
        // stops. A request that was already sent still completes.
        if (handler != null)
            if (runnable != null)
                handler.removeCallbacks(runnable);
    }

    /**
     * The route depends on an exact, case-sensitive match of "type" against "Ingredient",
     * "Product" and "Grouping". Any other value goes to the provider screen, and each route passes
     * "item_id" as the extra "id". A missing "type" or "item_id" throws JSONException, which is
     * logged, and no screen opens.
     */
    private void onItemClick(JSONObject jsonObject) {

        try {

            if (jsonObject.getString("type").equals("Ingredient")) {
                startActivity(new Intent(getContext(), IngredientDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("item_id")));
            } else if (jsonObject.getString("type").equals("Product")) {
                startActivity(new Intent(getContext(), ProductDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("item_id")));
            } else if (jsonObject.getString("type").equals("Grouping")) {
                startActivity(new Intent(getContext(), GroupingDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("item_id")));
            } else {
                startActivity(new Intent(getContext(), ProviderDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("item_id")));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    /**
     * Each call builds a new dialog and a new options adapter, so bookmarkOptionsListAdapter
     * always refers to the newest dialog's list, which is the list that selectBookmarkApi updates.
     */
    private void showBookmarkListDialog() {
        bookmarkDialog = new Dialog(getContext());
        bookmarkDialog.setContentView(R.layout.dialog_bookmarks);
        // The window background is made transparent so the layout draws without the default dialog
        // background behind it.
        Objects.requireNonNull(bookmarkDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bookmarkDialog.setCancelable(true);
        bookmarkDialog.show();

        EditText dialogBookmarksET = bookmarkDialog.findViewById(R.id.dialogBookmarksET);
        AppCompatImageView dialogBookmarksBackIV = bookmarkDialog.findViewById(R.id.dialogBookmarksBackIV);
        RecyclerView dialogBookmarksRV = bookmarkDialog.findViewById(R.id.dialogBookmarksRV);

        dialogBookmarksBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bookmarkDialog.dismiss();
            }
        });

        bookmarkOptionsListAdapter = new BookmarkOptionsListAdapter(getContext(), new JSONArray());
        dialogBookmarksRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        dialogBookmarksRV.setAdapter(bookmarkOptionsListAdapter);

        bookmarkOptionsListAdapter.setOnSelectListener(new BookmarkOptionsListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject object) {
                // The search dialog closes before the add dialog opens, so only one of them is on
                // screen.
                bookmarkDialog.dismiss();
                showAddBookmarkDialog(object);
            }
        });


        dialogBookmarksET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The trim means input made only of spaces counts as empty and takes the clearing
                // path below.
                if (charSequence.toString().trim().length() > 0) {
                    // Debounce: search only after typing pauses for 500 ms
                    if (handler != null)
                        if (runnable != null)
                            handler.removeCallbacks(runnable);
                    // Binding to the current looper makes the search run on the thread that
                    // delivered the text change, which is the UI thread.
                    handler = new Handler(Looper.myLooper());
                    runnable = () -> {
                        // The text is read when the runnable fires, not from charSequence. Typing
                        // "tul" and then "tulsi" within 500 ms therefore sends one search, for
                        // "tulsi", and the text is sent untrimmed.
                        searchKeyWord = dialogBookmarksET.getText().toString();
                        selectBookmarkApi();
                    };
                    handler.postDelayed(runnable, 500);
                    return;
                }

                // Clearing the input drops a pending search and empties the suggestions without
                // calling the API.
                if (handler != null)
                    handler.removeCallbacks(runnable);
                bookmarkOptionsListAdapter.notifyList(new JSONArray());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    /**
     * The chosen option supplies "name" for the prompt and "type" and "id" for the request body.
     * Listed bookmarks use "item_id" instead.
     */
    private void showAddBookmarkDialog(JSONObject jsonObject) {
        addDialog = new Dialog(getContext());
        addDialog.setContentView(R.layout.dialog_add_bookmarks);
        Objects.requireNonNull(addDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addDialog.setCancelable(true);
        addDialog.show();

        TextView dialogAddBookmarkTV = addDialog.findViewById(R.id.dialogAddBookmarkTV);
        TextView dialogAddBookmarkOkTV = addDialog.findViewById(R.id.dialogAddBookmarkOkTV);
        TextView dialogAddBookmarkCancelTV = addDialog.findViewById(R.id.dialogAddBookmarkCancelTV);

        try {
            // Html.fromHtml renders the name in bold. If "name" is missing, the prompt keeps its
            // layout text, but the buttons still work.
            dialogAddBookmarkTV.setText(Html.fromHtml("Add <b>" + jsonObject.getString("name") + "</b>  to Bookmarks?"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialogAddBookmarkCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDialog.dismiss();
            }
        });

        dialogAddBookmarkOkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For an option with type "Product" and id 12, the body is
                // {"type":"Product","id":"12"}, because getString turns numbers into strings. A
                // missing key skips the request, and the dialog stays open.
                JSONObject bodyObject = new JSONObject();
                try {
                    bodyObject.put("type", jsonObject.getString("type"));
                    bodyObject.put("id", jsonObject.getString("id"));
                    // The dialog stays open until the server confirms; addToBookmarkApi closes it
                    // only when the response status is true.
                    addToBookmarkApi(bodyObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * The prompt uses "names_with_transliteration", and the bookmark's own "id" (not "item_id")
     * becomes the path segment in deleteBookmarkApi.
     */
    private void showRemoveDialog(JSONObject object) {
        removeDialog = new Dialog(getContext());
        removeDialog.setContentView(R.layout.dialog_remove_bookmarks);
        Objects.requireNonNull(removeDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        removeDialog.setCancelable(true);
        removeDialog.show();

        TextView dialogRemoveBookmarkTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkTV);
        TextView dialogRemoveBookmarkOkTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkOkTV);
        TextView dialogRemoveBookmarkCancelTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkCancelTV);


        try {
            dialogRemoveBookmarkTV.setText(Html.fromHtml("Remove <b>" + object.getString("names_with_transliteration") + "</b>  from Bookmarks?"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialogRemoveBookmarkCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeDialog.dismiss();
            }
        });

        dialogRemoveBookmarkOkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    deleteBookmarkApi(object.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    private void selectBookmarkApi() {
        // Uri.encode percent-encodes the keyword so spaces and non-ASCII letters fit in the URL;
        // "holy basil" is sent as "holy%20basil".
        String url = SELECT_BOOKMARK_ITEM_API + Uri.encode(searchKeyWord);
        // This local ApiHandler is separate from the debounce Handler field, which is left untouched.
        ApiHandler apiHandler = new ApiHandler(getContext(), BaseActivity.getRequestQueue(getContext()));
        apiHandler.get(url, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                // A null or empty body, or a status of false, leaves the current suggestions
                // unchanged.
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        if (jsonObject.getBoolean("status")) {
                            bookmarkOptionsListAdapter.notifyList(jsonObject.getJSONArray("data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                // The toast shows for every failure, including a 401 or 403 that then triggers a
                // retry.
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                // A token refresh is tried only when the error carries a network response with
                // status 401 or 403. Timeouts and other statuses only show the toast.
                if (error.networkResponse != null)
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getContext(), success -> {
                            // The retry reads searchKeyWord again, so it searches the latest
                            // debounced text rather than the text that failed.
                            if (success) selectBookmarkApi();
                        });
                    }
            }
        });
    }

    private void listBookmarkApi() {
        // Both callbacks dismiss this progress dialog first, so it closes even when the body
        // cannot be parsed.
        progressDialog.show();
        ApiHandler apiHandler = new ApiHandler(getContext(), BaseActivity.getRequestQueue(getContext()));
        apiHandler.get(BOOKMARK_API, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        if (jsonObject.getBoolean("status")) {

                            // An empty "bookmarks" array shows the empty-state layout, and a
                            // non-empty one hides it. If the key is missing, JSONException leaves
                            // both the list and the empty state as they were.
                            if (jsonObject.getJSONArray("bookmarks").length() > 0) {
                                activityBookmarkEmptyLL.setVisibility(View.GONE);
                            } else {
                                activityBookmarkEmptyLL.setVisibility(View.VISIBLE);
                            }

                            // The whole list is replaced by the server's array rather than merged
                            // with the current rows.
                            bookmarkListAdapter.notifyList(jsonObject.getJSONArray("bookmarks"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null)
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getContext(), success -> {
                            // The retry shows the progress dialog again, because listBookmarkApi
                            // always opens it.
                            if (success) listBookmarkApi();
                        });
                    }
            }
        });
    }

    private void addToBookmarkApi(JSONObject bodyObject) {

        ApiHandler apiHandler = new ApiHandler(getContext(), BaseActivity.getRequestQueue(getContext()));
        apiHandler.post(BOOKMARK_API, bodyObject, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        if (jsonObject.getBoolean("status")) {
                            // With a status of false, the add dialog stays open and no message is
                            // shown.
                            addDialog.dismiss();
                            Toast.makeText(getContext(), "Bookmark Added", Toast.LENGTH_SHORT).show();
                            // The list is reloaded from the server instead of being changed
                            // locally, so the new row appears only after that request returns.
                            listBookmarkApi();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null)
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getContext(), success -> {
                            // The retry sends the same body object, so the type and id match the
                            // first attempt.
                            if (success) addToBookmarkApi(bodyObject);
                        });
                    }
            }
        });
    }

    private void deleteBookmarkApi(String id) {
        // With id "42", the URL is BOOKMARK_API followed by "42/".
        String url = BOOKMARK_API + id + "/";
        ApiHandler apiHandler = new ApiHandler(getContext(), BaseActivity.getRequestQueue(getContext()));
        apiHandler.delete(url, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        if (jsonObject.getBoolean("status")) {
                            // The remove dialog closes only on a true status. Otherwise it stays
                            // open so the user can confirm again or cancel.
                            removeDialog.dismiss();
                            Toast.makeText(getContext(), "Bookmark Removed", Toast.LENGTH_SHORT).show();
                            // Reloading keeps the empty-state layout in step, since it is shown
                            // again when the last bookmark is removed.
                            listBookmarkApi();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null)
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getContext(), success -> {
                            // The retry reuses the captured id, so it deletes the same bookmark
                            // even if the list has been reloaded in the meantime.
                            if (success) deleteBookmarkApi(id);
                        });
                    }
            }
        });
    }


}
