// Stand-in for Google Places (com.google.android.libraries.places:places): one suggestion.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public final class AutocompletePrediction {

    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final Integer distanceMeters;
    private final String query;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText,
                                  Integer distanceMeters, String query) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.distanceMeters = distanceMeters;
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** Distance in meters from the request's origin; null when the request had none. */
    public Integer getDistanceMeters() {
        return distanceMeters;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return highlight(primaryText, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return highlight(secondaryText, matchStyle);
    }

    /** Marks the matched query in the text with the style; a null style gives plain text. */
    private SpannableString highlight(String text, CharacterStyle matchStyle) {
        SpannableString spannable = new SpannableString(text);
        int start = text.toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US));
        if (matchStyle != null && start >= 0 && !query.isEmpty()) {
            spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + query.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
