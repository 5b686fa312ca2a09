/*
 * Runs validators against their own recorded responses to find rules that the recording itself
 * would fail. Each failure raises the count and appends one formatted line to an in-memory buffer,
 * which getConflictDescription returns as a whole.
 */
package com.dalvinia.net.http.validator.global;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.HttpValidator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

public
class RuleConflictCollector
{
    public
    void examine(HttpValidator val, HttpTransaction txn, HTTPTestCase testcase)
    {
        // No user state is passed, so any validator given here is called with a null UserState.
        String err = val.validate(txn, null, txn.getResponse());
        if (err != null) {
            _conflicts++;
	    
            // The format arguments are the failure message, the test case title for the
            // transaction and its full URL.
            _out.println(_conflict_format.format(new String[] { err, testcase.getTitle(txn), txn.getRequest().getFullURL(txn.isSecure()) }));
        }
    }
    
    public int getConflictCount()
    {
	return _conflicts;
    }
    
    public String getConflictDescription()
    {
	return _buffer.toString();
    }

    private int _conflicts = 0;
    
    private final MessageFormat _conflict_format = new MessageFormat(TextFactory.getText("RuleConflictCollector.conflict_message_format"));
    private final StringWriter _buffer = new StringWriter(512);
    /**
     * Each println adds one line ending per conflict to the shared StringWriter.
     */
    private final PrintWriter _out = new PrintWriter(_buffer);
}
