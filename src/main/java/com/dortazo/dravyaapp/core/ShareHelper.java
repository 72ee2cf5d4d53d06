/*
 * Builds a share text and opens Android's chooser with it. Each public method fixes the type
 * number and the order of its fields, then calls share.
 */
package com.dortazo.dravyaapp.core;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a detail screen as plain text: its non-empty fields, one per line, then a link of the
 * form SplashActivity opens (type 1 ingredient, 2 product, 3 grouping, 4 provider).
 */
public class ShareHelper implements WebConstants {
    private final Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    public void ingredientShare(String scientificName, String sanskritName, String englishName, String partUsed, String id) {
        share(1, id, scientificName, sanskritName, englishName, partUsed);
    }

    public void productShare(String imageUrl, String name, String provider, String productContext, String id, boolean isProprietary) {
        // A proprietary product gets an extra line after its name; for any other product the empty
        // string is dropped by share.
        share(2, id, name, isProprietary ? "Proprietary product" : "", productContext, provider, imageUrl);
    }

    public void groupingShare(String name, String groupingContext, String id) {
        share(3, id, name, groupingContext);
    }

    public void providerShare(String imageUrl, String name, String shortDescription, String id) {
        share(4, id, name, shortDescription, imageUrl);
    }

    private void share(int type, String id, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Null, empty and blank fields are dropped and the rest are trimmed; for example,
            // ("Triphala", " ", null) yields only "Triphala\n".
            if (field != null && !field.trim().isEmpty()) {
                text.append(field.trim()).append("\n");
            }
        }
        text.append(SCHEME).append("://").append(AUTHORITY).append("?type=").append(type).append("&id=").append(id);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(intent, "Share via");
        // NEW_TASK allows the chooser to start when context is not an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
