/*
 * Shows two pop-up dialogs on top of the given context: one lists a reference record's
 * bibliographic fields, and the other prompts the user about a subscription. The reference dialog
 * reads each field from a JSONObject. It shows a field's label and value together only when the
 * value is present and non-empty. Otherwise it collapses both, so only populated rows take space.
 * The two buttons that lead onward start ShopWebViewActivity with the record's url or
 * SubscriptionActivity, closing the dialog in both cases.
 */
package com.dortazo.dravyaapp.extras;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.ShopWebViewActivity;
import com.dortazo.dravyaapp.SubscriptionActivity;
import com.dortazo.dravyaapp.core.WebConstants;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state is the context, and each show method builds a new Dialog, so one instance can
 * open either dialog any number of times.
 */
public class ReferenceDialog implements WebConstants {
    /**
     * Used both as the owner of every Dialog built here and to start the follow-up activities, so
     * it must be a context able to show a dialog window.
     */
    private final Context context;

    public ReferenceDialog(Context context) {
        this.context = context;
    }

    /**
     * Suppresses the lint warning raised because the series and published-date rows build their
     * display text by string concatenation.
     */
    @SuppressLint("SetTextI18n")
    public void showReferenceDialog(JSONObject referenceObject) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_reference);
        Window window = dialog.getWindow();
        // requireNonNull turns a dialog without a window into an immediate NullPointerException
        // rather than a later one; the transparent background lets the layout's own shape show at
        // the corners.
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // The dialog is shown before any field is filled. If a JSON read below throws, the dialog
        // stays on screen, and every row not yet reached keeps whatever the layout defines.
        dialog.show();

        AppCompatImageView backIV = dialog.findViewById(R.id.dialogReferenceBackIV);
        TextView titleTV = dialog.findViewById(R.id.dialogReferenceTitleTV);
        TextView authorTitleTV = dialog.findViewById(R.id.dialogReferenceAuthorTitleTV);
        TextView authorTV = dialog.findViewById(R.id.dialogReferenceAuthorTV);
        TextView coAuthorTitleTV = dialog.findViewById(R.id.dialogReferenceCoAuthorTitleTV);
        TextView coAuthorTV = dialog.findViewById(R.id.dialogReferenceCoAuthorTV);
        TextView commentaryAuthorTitleTV = dialog.findViewById(R.id.dialogReferenceCommentaryAuthorTitleTV);
        TextView commentaryAuthorTV = dialog.findViewById(R.id.dialogReferenceCommentaryAuthorTV);
        TextView commentaryNameTitleTV = dialog.findViewById(R.id.dialogReferenceCommentaryNameTitleTV);
        TextView commentaryNameTV = dialog.findViewById(R.id.dialogReferenceCommentaryNameTV);
        TextView sthanaTitleTV = dialog.findViewById(R.id.dialogReferenceSthānaTitleTV);
        TextView sthanaTV = dialog.findViewById(R.id.dialogReferenceSthānaTV);
        TextView chapterTitleTV = dialog.findViewById(R.id.dialogReferenceChapterTitleTV);
        TextView chapterTV = dialog.findViewById(R.id.dialogReferenceChapterTV);
        TextView verseTitleTV = dialog.findViewById(R.id.dialogReferenceVerseTitleTV);
        TextView verseTV = dialog.findViewById(R.id.dialogReferenceVerseTV);
        TextView publicationNameTitleTV = dialog.findViewById(R.id.dialogReferencePublicationNameTitleTV);
        TextView publicationNameTV = dialog.findViewById(R.id.dialogReferencePublicationNameTV);
        TextView publisherNameTitleTV = dialog.findViewById(R.id.dialogReferencePublisherNameTitleTV);
        TextView publisherNameTV = dialog.findViewById(R.id.dialogReferencePublisherNameTV);
        TextView seriesTitleTV = dialog.findViewById(R.id.dialogReferenceSeriesTitleTV);
        TextView seriesTV = dialog.findViewById(R.id.dialogReferenceSeriesTV);
        TextView publishedDateTitleTV = dialog.findViewById(R.id.dialogReferencePublishedDateTitleTV);
        TextView publishedDateTV = dialog.findViewById(R.id.dialogReferencePublishedDateTV);
        TextView pageNumbersTitleTV = dialog.findViewById(R.id.dialogReferencePageNumbersTitleTV);
        TextView pageNumbersTV = dialog.findViewById(R.id.dialogReferencePageNumbersTV);
        TextView isbnTitleTV = dialog.findViewById(R.id.dialogReferenceISBNTitleTV);
        TextView isbnTV = dialog.findViewById(R.id.dialogReferenceISBNTV);
        TextView readTV = dialog.findViewById(R.id.dialogReferenceReadTV);

        // One try block covers every read, so the first JSONException stops all the remaining rows
        // and the Read button's setup.
        try {
            // Attached before any JSON read, so the close icon works even when a later read fails.
            backIV.setOnClickListener(view -> dialog.dismiss());
            // The title is the one required field: getString throws when the key is absent or
            // null, and that skips every row below.
            titleTV.setText(referenceObject.getString("title"));
            // isNull is true both for a missing key and for an explicit JSON null, so getString is
            // only reached when a value exists. An empty string is treated like a missing one, and
            // GONE removes both label and value from the layout instead of leaving a blank gap.
            if (!referenceObject.isNull("author") && !referenceObject.getString("author").isEmpty()) {
                authorTitleTV.setVisibility(View.VISIBLE);
                authorTV.setVisibility(View.VISIBLE);
                authorTV.setText(referenceObject.getString("author"));
            } else {
                authorTitleTV.setVisibility(View.GONE);
                authorTV.setVisibility(View.GONE);
            }

            if (!referenceObject.isNull("co_authors") && !referenceObject.getString("co_authors").isEmpty()) {
                coAuthorTitleTV.setVisibility(View.VISIBLE);
                coAuthorTV.setVisibility(View.VISIBLE);
                coAuthorTV.setText(referenceObject.getString("co_authors"));
            } else {
                coAuthorTitleTV.setVisibility(View.GONE);
                coAuthorTV.setVisibility(View.GONE);
            }

            // The key is spelled "commentry" here and on the next row; it must match the incoming
            // data exactly as written, not the view names.
            if (!referenceObject.isNull("commentry_author") && !referenceObject.getString("commentry_author").isEmpty()) {
                commentaryAuthorTitleTV.setVisibility(View.VISIBLE);
                commentaryAuthorTV.setVisibility(View.VISIBLE);
                commentaryAuthorTV.setText(referenceObject.getString("commentry_author"));
            } else {
                commentaryAuthorTitleTV.setVisibility(View.GONE);
                commentaryAuthorTV.setVisibility(View.GONE);
            }

            if (!referenceObject.isNull("commentry_name") && !referenceObject.getString("commentry_name").isEmpty()) {
                commentaryNameTitleTV.setVisibility(View.VISIBLE);
                commentaryNameTV.setVisibility(View.VISIBLE);
                commentaryNameTV.setText(referenceObject.getString("commentry_name"));
            } else {
                commentaryNameTitleTV.setVisibility(View.GONE);
                commentaryNameTV.setVisibility(View.GONE);
            }

            // This key contains the non-ASCII letter ā, so the data must use that exact character
            // for the row to appear.
            if (!referenceObject.isNull("sthāna_part") && !referenceObject.getString("sthāna_part").isEmpty()) {
                sthanaTitleTV.setVisibility(View.VISIBLE);
                sthanaTV.setVisibility(View.VISIBLE);
                sthanaTV.setText(referenceObject.getString("sthāna_part"));
            } else {
                sthanaTitleTV.setVisibility(View.GONE);
                sthanaTV.setVisibility(View.GONE);
            }

            // Shown whenever chapter_number is present, with or without a commentary; the record
            // carries no chapter title, so the row shows the chapter's number, e.g. "12".
            if (!referenceObject.isNull("chapter_number") && !referenceObject.getString("chapter_number").isEmpty()) {
                chapterTitleTV.setVisibility(View.VISIBLE);
                chapterTV.setVisibility(View.VISIBLE);
                chapterTV.setText(referenceObject.getString("chapter_number"));
            } else {
                chapterTitleTV.setVisibility(View.GONE);
                chapterTV.setVisibility(View.GONE);
            }

            if (!referenceObject.isNull("verse_numbers") && !referenceObject.getString("verse_numbers").isEmpty()) {
                verseTitleTV.setVisibility(View.VISIBLE);
                verseTV.setVisibility(View.VISIBLE);
                verseTV.setText(referenceObject.getString("verse_numbers"));
            } else {
                verseTitleTV.setVisibility(View.GONE);
                verseTV.setVisibility(View.GONE);
            }

            if (!referenceObject.isNull("publication_name") && !referenceObject.getString("publication_name").isEmpty()) {
                publicationNameTitleTV.setVisibility(View.VISIBLE);
                publicationNameTV.setVisibility(View.VISIBLE);
                publicationNameTV.setText(referenceObject.getString("publication_name"));
            } else {
                publicationNameTitleTV.setVisibility(View.GONE);
                publicationNameTV.setVisibility(View.GONE);
            }

            if (!referenceObject.isNull("publisher_name") && !referenceObject.getString("publisher_name").isEmpty()) {
                publisherNameTitleTV.setVisibility(View.VISIBLE);
                publisherNameTV.setVisibility(View.VISIBLE);
                publisherNameTV.setText(referenceObject.getString("publisher_name"));
            } else {
                publisherNameTitleTV.setVisibility(View.GONE);
                publisherNameTV.setVisibility(View.GONE);
            }

            // The row appears only when series, volume and issue are all non-empty; one missing
            // part hides the whole row. For example, series "A", volume "3" and issue "2" display
            // as "A - 3 - 2".
            if (!referenceObject.isNull("series") && !referenceObject.getString("series").isEmpty() &&
                    !referenceObject.isNull("volume") && !referenceObject.getString("volume").isEmpty() &&
                    !referenceObject.isNull("issue") && !referenceObject.getString("issue").isEmpty()) {
                seriesTitleTV.setVisibility(View.VISIBLE);
                seriesTV.setVisibility(View.VISIBLE);
                seriesTV.setText(referenceObject.getString("series") + " - " + referenceObject.getString("volume") + " - " +
                        referenceObject.getString("issue"));
            } else {
                seriesTitleTV.setVisibility(View.GONE);
                seriesTV.setVisibility(View.GONE);
            }

            // The same all-or-nothing rule applies: day, month and year must each be non-empty.
            // They are joined in that order with " - " between them, with no reformatting of the
            // stored values.
            if (!referenceObject.isNull("published_day") && !referenceObject.getString("published_day").isEmpty() &&
                    !referenceObject.isNull("published_month") && !referenceObject.getString("published_month").isEmpty() &&
                    !referenceObject.isNull("published_year") && !referenceObject.getString("published_year").isEmpty()) {
                publishedDateTitleTV.setVisibility(View.VISIBLE);
                publishedDateTV.setVisibility(View.VISIBLE);
                publishedDateTV.setText(referenceObject.getString("published_day") + " - " + referenceObject.getString("published_month") + " - " +
                        referenceObject.getString("published_year"));
            } else {
                publishedDateTitleTV.setVisibility(View.GONE);
                publishedDateTV.setVisibility(View.GONE);
            }

            if (!referenceObject.isNull("page_numbers") && !referenceObject.getString("page_numbers").isEmpty()) {
                pageNumbersTitleTV.setVisibility(View.VISIBLE);
                pageNumbersTV.setVisibility(View.VISIBLE);
                pageNumbersTV.setText(referenceObject.getString("page_numbers"));
            } else {
                pageNumbersTitleTV.setVisibility(View.GONE);
                pageNumbersTV.setVisibility(View.GONE);
            }

            if (!referenceObject.isNull("isbn_issn") && !referenceObject.getString("isbn_issn").isEmpty()) {
                isbnTitleTV.setVisibility(View.VISIBLE);
                isbnTV.setVisibility(View.VISIBLE);
                isbnTV.setText(referenceObject.getString("isbn_issn"));
            } else {
                isbnTitleTV.setVisibility(View.GONE);
                isbnTV.setVisibility(View.GONE);
            }
            // The Read button is the only control tied to a field without a label, and it is shown
            // only when the record carries a non-empty url.
            if (!referenceObject.isNull("url") && !referenceObject.getString("url").isEmpty())
                readTV.setVisibility(View.VISIBLE);
            else
                readTV.setVisibility(View.GONE);

            // The listener is attached whether or not the button is visible, but a GONE view
            // receives no clicks. The url is read again from the same object at click time. The
            // dialog is dismissed before the activity starts, so it is not left behind the web
            // page.
            readTV.setOnClickListener(view -> {
                try {
                    dialog.dismiss();
                    context.startActivity(new Intent(context, ShopWebViewActivity.class)
                            .putExtra("url", referenceObject.getString("url")));
                } catch (JSONException e) {
                    // If this read fails, the dialog has already been dismissed and no page opens;
                    // the error is only printed.
                    e.printStackTrace();
                }
            });

        } catch (JSONException e) {
            // The failure is only printed to the log; the user sees the partly filled dialog with
            // no message.
            e.printStackTrace();
        }
    }

    /**
     * Builds the subscription prompt the same way as the reference dialog: layout, transparent
     * window, cancelable, shown, then wired. It needs no data, so there are no reads that can
     * fail.
     */
    public void showSubscriptionDialog() {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_subscription);
        Window window = dialog.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        TextView laterTV = dialog.findViewById(R.id.dialogSubscriptionLaterTV);
        TextView okTV = dialog.findViewById(R.id.dialogSubscriptionOkTV);
        AppCompatImageView backIV = dialog.findViewById(R.id.dialogSubscriptionBackIV);

        // The back icon and the "later" text below both just close the dialog with no other
        // effect, as does tapping outside or pressing back, since the dialog is cancelable.
        backIV.setOnClickListener(view -> dialog.dismiss());

        laterTV.setOnClickListener(view -> dialog.dismiss());

        // Unlike the Read button, this starts SubscriptionActivity first and dismisses afterwards;
        // the dialog still closes because dismiss runs right after the start request returns.
        okTV.setOnClickListener(view -> {
            context.startActivity(new Intent(context, SubscriptionActivity.class));
            dialog.dismiss();
        });
    }
}
