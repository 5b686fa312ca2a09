package com.dalvinia.net.http.validator.global;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.validator.HttpValidator;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValidationRuleList {

    public ValidationRuleList()
    {
	this(new PreferenceFile("ValidationRules.xml"));
    }
    
    public ValidationRuleList(PreferenceFile f)
    {
	if (f == null) throw new NullPointerException();

	_prefs_file  = f;
    }

    /**
     ** @return the live list of validation rules.
     */
    public List<ValidationRule> getList()
    {
	return _validators;
    }


    public void initializeDefaultValidationRules()
    {
	//  check to see if we have a status code validator in memory

	for ( ValidationRule rule : _validators ) {
	    if ( rule instanceof StatusCodeValidationRule ) return;
	}
	_validators.add(new StatusCodeValidationRule());
    }
    
    /**
     ** Restores any previously saved validators.  Note that this will discard any
     ** data that has not yet been saved from this document.
     */
    @SuppressWarnings("unchecked")
    public void loadFromFile() throws Exception
    {
	final URL source = _prefs_file.getSource();

	if ( source == null ) {
	    _validators.clear();
	}
	else {
	    final XMLDecoder in = new XMLDecoder(new BufferedInputStream(source.openStream(), DEFAULT_BUFFER_SIZE));
	    try {
		_validators = (List<ValidationRule>) in.readObject();
	    }
	    finally {
		in.close();
	    }
	}

	initializeDefaultValidationRules();
    }


    /**
     ** Stores this validation ruleset to disk.
     */
    public void saveToFile()
	throws IOException
    {
	final File dest = _prefs_file.getDestination();
	if ( _validators.isEmpty() ) {
	    dest.delete();
	}
	else {
	    final XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(dest),
									   DEFAULT_BUFFER_SIZE));
	    out.writeObject(_validators);
	    out.close();
	}
    }
    
    /**
     **
     ** @param collector May be null, in which case no conflicts are
     ** examined.
     */
    public void assignValidators(final HTTPTestCase testcase,
				 final Collection<ActorAssignment<HttpValidator>> assignments,
				 final RuleConflictCollector collector)
    {
	boolean has_enabled_rules = false;

	for (ValidationRule rule : _validators) {
	    if (rule.getEnabled()) {
		has_enabled_rules = true;
		break;
	    }
	}

	if (has_enabled_rules) {
	    TestCaseEnumerator tce = new TestCaseEnumerator(testcase, new TestCaseEnumerationAdapter() {
		    @Override
		    public void transaction(HttpTransaction txn, int fetched_items)
		    {
			for (final ValidationRule rule : ValidationRuleList.this.getList()) {
			    if (!rule.getEnabled()) continue;
			    
			    final HttpValidator val = rule.getValidatorFor(txn);
			    
			    if (val == null) continue;

                        //  character data rules can't be used when we know that
                        //  user-flagged error responses by themselves generate
                        //  conflicts with the attached set.
			    
			    if (collector != null) {
			        if (!(rule instanceof ContentValidationRule) 
				    || !((ContentValidationRule)rule).getOmitForFlaggedRecording())
				{
				    collector.examine(val, txn, testcase);
				}
			    }
                        
			    assignments.add(new ActorAssignment<HttpValidator>(txn.getValidators(), val));
			}
		    }
		});
	    tce.enumerate();
	}
    }



    public static final String DEFAULT_VALIDATION_WIZARD_TAG =     "#AutomaticValidator";

    private List<ValidationRule> _validators = new ArrayList<ValidationRule>();
    public final PreferenceFile _prefs_file;

    private static final int DEFAULT_BUFFER_SIZE = 1024;
}
