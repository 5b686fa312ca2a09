package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A single <i>hit</i> within the testcase for a search operation.  This
 * is the abstract root class; the sub-classes represent individual
 * locations within transactions.
 */
public abstract class SearchHit {
    protected SearchHit(WebPage page,
                     HttpTransaction transaction,
                     boolean response) {
        _page = page;
        _transaction = transaction;
        _response = response;
    }

    public abstract void getDisplaySnippet(int preferred_length,
                                           StringBuffer buffer);

    /**
     * Returns a <i>snippet</i> of the specified string.  This is describe with an
     * offset into the string and an ideal maximum length of output.  The
     * offset should always be included, and the most should be placed before
     * and after as possible.  If it can't all be included then the <b>head</b>
     * or <b>tail</b> shoult be snipped.
     *
     * @param source  the source string
     * @param offset  the offset where the match occurred
     * @param preferred_length  the max length
     * @return  the snippet of this line
     */
    protected static String trimForDisplay(String source,
                                           int offset,
                                           int preferred_length) {
        // Values that fit are returned untouched, even when no match position is known.
        if (source.length() <= preferred_length) {
            return source;
        }

        // With no match position the head is kept: preferred_length - 1 characters plus the
        // ellipsis text.
        if (offset == -1) {
            return source.substring(0, preferred_length - 1) +
                   TextFactory.getText("...");
        }

        // With preferred_length 100 the midpoint is 50. Offset 30 keeps the first 99 characters.
        int midpoint = preferred_length / 2;
        if (offset <= midpoint) {
            return source.substring(0, preferred_length - 1) +
                   TextFactory.getText("...");
        }
        else {
            // For offset 120 in a 300 character source the window is 70 to 170, wrapped in
            // ellipses on both sides.
            int start = offset - midpoint;
            int end = offset + midpoint;
            int delta = end - source.length();

            // If we're past the end then shift the window back so it ends
            // at the end of the source, showing as much of what comes
            // before as possible.
            //
            if (delta > 0) {
                // For offset 280 the end of 330 overshoots by 30, so the window shifts to 200 to
                // 300 with only a leading ellipsis.
                start = Math.max(0, start - delta);
                end = end - delta;
                
                return TextFactory.getText("...") +
                       source.substring(start, end);
            }
            else {
                return TextFactory.getText("...") +
                       source.substring(start, end) +
                       TextFactory.getText("...");
            }
        }
    }

    public WebPage _page;
    public HttpTransaction _transaction;
    public boolean _response;
}
