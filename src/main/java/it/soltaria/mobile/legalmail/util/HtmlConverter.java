/*
 * Converts HTML into styled text with Html.fromHtml and a custom tag handler, then restyles
 * quotes. The handler renders hr as a line of underscores. It drops the content of style, script,
 * title and "!" tags by leaving a zero-width annotation where such a tag opens and deleting
 * everything appended up to its closing tag. After parsing, each QuoteSpan is replaced by a
 * CustomQuote with a light gray stripe and a fixed leading margin.
 */
package it.soltaria.mobile.legalmail.util;

import android.graphics.Color;
import android.text.Annotation;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.QuoteSpan;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.XMLReader;

public class HtmlConverter {

    public static Spanned htmlToSpanCustom(String html) {
        // The cast relies on fromHtml returning a mutable spannable, which replaceQuoteSpans needs
        // in order to swap spans in place.
        Spannable text = (Spannable) Html.fromHtml(html, null, new HtmlToTextTagHandler());
        replaceQuoteSpans(text);
        return text;
    }

    /**
     * Replaces every {@link QuoteSpan} of the text with a {@link CustomQuote}.
     */
    private static void replaceQuoteSpans(Spannable text) {
        final int length = text.length();
        QuoteSpan[] quoteSpans = text.getSpans(0, length, QuoteSpan.class);
        for (QuoteSpan quote : quoteSpans) {
            // Start, end and flags are read before removeSpan because they can no longer be
            // queried once the span is removed; the replacement takes the same range and flags.
            int start = text.getSpanStart(quote);
            int end = text.getSpanEnd(quote);
            int flags = text.getSpanFlags(quote);
            text.removeSpan(quote);
            // With these values every quote is indented by 2 + 10 = 12 pixels.
            int stripeWidth = 2, gapWidth = 10;
            text.setSpan(new CustomQuote(stripeWidth, gapWidth), start, end, flags);
        }
    }

    public static class CustomQuote extends QuoteSpan {
        private final float stripeWidth;

        private final float gap;

        public CustomQuote(float stripeWidth, float gap) {
            super(Color.LTGRAY);
            this.stripeWidth = stripeWidth;
            this.gap = gap;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // The fraction is truncated, so widths such as 2.5 and 10 give a margin of 12, not 13.
            return (int) (stripeWidth + gap);
        }
    }

    private static class HtmlToTextTagHandler implements Html.TagHandler {

        /**
         * The key and value only identify this handler's own markers, so other annotations in the
         * text are never mistaken for an opening tag.
         */
        private static final String IGNORED_ANNOTATION_KEY = "K9_ANNOTATION";
        private static final String IGNORED_ANNOTATION_VALUE = "hiddenSpan";

        /**
         * kind of XML tags which has a content that has not to be converted to text
         */
        private static final Set<String> TAGS_WITH_IGNORED_CONTENT;

        static {
            Set<String> set = new HashSet<String>();

            set.add("style");
            set.add("script");
            set.add("title");
            set.add("!");


            TAGS_WITH_IGNORED_CONTENT = Collections.unmodifiableSet(set);
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Lower-casing with Locale.US keeps tag matching the same on every device locale, so a
            // name like "TITLE" still matches "title".
            tag = tag.toLowerCase(Locale.US);

            if (tag.equals("hr") && opening) {
                // render a horizontal rule as a line of underscores
                output.append("_____________________________________________\r\n");
            } else if (TAGS_WITH_IGNORED_CONTENT.contains(tag)) {
                // ignore content of XML tags in TAGS_WITH_IGNORED_CONTENT
                handleIgnoredTag(opening, output);
            }
        }

        private void handleIgnoredTag(boolean opening, Editable output) {
            int len = output.length();
            if (opening) {
                // tag start, mark it
                output.setSpan(new Annotation(IGNORED_ANNOTATION_KEY, IGNORED_ANNOTATION_VALUE),
                        len, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                // tag end, search opening tag marker
                Object obj = getOpeningAnnotation(output);

                // tag ended without proper opening ...
                if (obj != null) {
                    // where is the offset of the opening tag. If the marker sits at 40 and the
                    // output has grown to 75, the 35 characters in between are deleted.
                    int where = output.getSpanStart(obj);
                    output.removeSpan(obj);

                    // delete span content
                    if (where != len) {
                        output.delete(where, len);
                    }
                }
            }
        }

        private Object getOpeningAnnotation(Editable output) {
            // search in reverse order for annotation, that matches the given key and value
            Object[] objs = output.getSpans(0, output.length(), Annotation.class);
            for (int i = objs.length - 1; i >= 0; i--) {
                Annotation span = (Annotation) objs[i];
                // All three checks must pass, so only markers placed by handleIgnoredTag are
                // returned.
                if (output.getSpanFlags(objs[i]) == Spannable.SPAN_INCLUSIVE_EXCLUSIVE &&
                        span.getKey().equals(IGNORED_ANNOTATION_KEY) && span.getValue().equals(IGNORED_ANNOTATION_VALUE)) {
                    return objs[i];
                }
            }

            // With no marker the closing tag is ignored and the output stays as it is.
            return null;
        }
    }
}
