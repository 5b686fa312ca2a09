package com.dalvinia.net.http.filter;

import com.aldelix.util.TextFactory;

/**
 * Thrown by FilterMap when an invalid set of overlapping filters was set
 */
public class InvalidFilterConfiguration extends Exception {
    /**
     * The filter that could not be added, or null when it is not known.
     */
    private final HttpFilter _filter1;
    /**
     * The existing filter it conflicts with, or null when the failure was not a conflict.
     */
    private final HttpFilter _filter2;
    private static final long serialVersionUID = 6015717318269770260L;

    public InvalidFilterConfiguration(String message) {
        this(message, null, null);
    }

    public InvalidFilterConfiguration(String message, HttpFilter flter1) {
        this(message, flter1, null);
    }

    public InvalidFilterConfiguration(String message, HttpFilter flter1, 
                                      HttpFilter flter2) 
    {
        super(message);
        this._filter1 = flter1;
        this._filter2 = flter2;
    }

    public HttpFilter getOffendingFilter() { return _filter1; }

    public HttpFilter getConflictedFilter() { return _filter2; }

    /**
     * Reports a failed filter map insertion
     * @param attempted_tgt candidate target to insert into filter map
     * @param existing_tgt existing target that conflicts with the candidate, or null
     * @throws InvalidFilterConfiguration always; a conflict if existing_tgt is set,
     *         otherwise an invalid filter
     */
    static void 
        fail(FilterTarget attempted_tgt, FilterTarget existing_tgt) 
        throws InvalidFilterConfiguration 
    {
        // A null attempted target yields an exception with no offending filter.
        HttpFilter attempted = null;
        if (attempted_tgt != null)
            attempted = attempted_tgt._filter;

        // existing_tgt picks the message: a conflict between two filters, or one filter invalid on
        // its own.
        if (existing_tgt != null) 
            throw new InvalidFilterConfiguration(TextFactory.getText("InvalidFilterConfiguration.filter_conflict"),
                                                 attempted, existing_tgt._filter);
        else 
            throw new InvalidFilterConfiguration(TextFactory.getText("InvalidFilterConfiguration.filter_invalid"), attempted);
    }
}
