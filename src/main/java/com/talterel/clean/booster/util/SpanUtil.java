/*
 * Wraps a string in a SpannableString and lays foreground colour spans over chosen substrings.
 */
package com.talterel.clean.booster.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

/**
 * Colours parts of a text.
 */
public class SpanUtil {

    /**
     * Returns text with the first occurrence of each part in the given colour; a part that is
     * empty or not in the text is skipped.
     */
    public static SpannableString highlight(int color, String text, String... parts) {
        SpannableString span = new SpannableString(text);
        for (String part : parts) {
            // Only the first match is coloured: in "20 MB of 20 MB", the part "20 MB" colours
            // indices 0 to 5.
            int start = TextUtils.isEmpty(part) ? -1 : text.indexOf(part);
            if (start >= 0) {
                // Exclusive at both ends, so text later inserted at either edge of the span stays
                // uncoloured.
                span.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }
}
