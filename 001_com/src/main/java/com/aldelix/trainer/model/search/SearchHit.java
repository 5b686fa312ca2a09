package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Represents a match in a transaction or page.
 * The implementations of this class represent
 * various locations within a web page, such as
 * the body, the header, or a specific HTML form
 * field.
 */
public abstract class SearchHit {

	/**
	 * Constructor.
	 */
	protected SearchHit(WebPage page, HttpTransaction transaction, boolean response) {
		_page = page;
		_transaction = transaction;
		_response = response;
	}
	
	/**
	 * This method creates a nice display of the contents
	 * of the search hit.
	 * @param preferred_length The preferred line length.
	 * @param buffer The string buffer where the resulting
	 * snippet should be written.
	 */
	public abstract void getDisplaySnippet(int preferred_length, StringBuffer buffer);
	
    /**
     * A static subroutine that generates a String of
     * the preferred size where the hit snippet will
     * be in the center of the piece of text.
     * @param source The source document that is
     * to be returned in a 'trimmed' state.
     * @param index The position of the hit, or -1 for none.
     * @param preferred_length The preferred length when trimming.
     * @return A trimmed portion of the source text.
     */
    protected static String trimForDisplay(String source, int index, int preferred_length) {
    	// Is the length of this hit option less than the preferred length?
    	if(source.length() <= preferred_length) {
    		// Text that fits is returned untouched, whatever the index.
    		return source;
    	}
    	// Otherwise, perform an expensive trimming operation.
        // Is the 'index' normal value?
        if(index == -1) {
        	// Keeps preferred_length - 1 characters, then the ellipsis text.
        	return source.substring(0, preferred_length - 1) + TextFactory.getText("...");
        }
        // Try to center the text.
        int midpoint = preferred_length/2;
        // A hit within the first half-window is already visible when trimming from the start.
        if(index <= midpoint) {
            return source.substring(0, preferred_length - 1) + TextFactory.getText("...");
        } else {
            // The window is centred on the hit; preferred 20, index 50 and length 100 give start
            // 40 and end 60, with ellipses on both sides.
            int start = index - midpoint;
            int end = index + midpoint;
            // AFTER the center point, the string will be cut off.
            int overlap = end - source.length();
            // The window runs past the end; length 55 gives overlap 5, so start 35, end 55, with a
            // leading ellipsis only.
            if(overlap > 0) {
            	/**
            	 * The 'end' point was pushed off the edge of the 
            	 * end of the source string.
            	 * Shift the start point back by the 
            	 * amount of the overlap.
            	 */
            	start = Math.max(0, start - overlap);
            	end -= overlap;
            	return TextFactory.getText("...") +
            	   source.substring(start, end);
            } else {
                return TextFactory.getText("...") +
                   source.substring(start, end) + TextFactory.getText("...");
            }
            
        }
    }
    
	public WebPage _page;
    public HttpTransaction _transaction;
    public boolean _response;

}
