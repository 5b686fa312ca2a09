/*
 * Keeps an ordered list of validation rules, stores it as XML through a preference file, and turns
 * the enabled rules into validator assignments for a test case. loadFromFile replaces the list, or
 * clears it when there is no source, and then makes sure a status code rule is present.
 * assignValidators visits each transaction of the test case and asks each enabled rule for a
 * validator, recording one assignment per non-null result.
 */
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
  /**
   * Tag that ContentValidationRule sets on the validators it creates.
   */
  public static final String DEFAULT_VALIDATION_WIZARD_TAG = "#AutomaticValidator";
  
  
  public ValidationRuleList() {
    this(new PreferenceFile("ValidationRules.xml"));
  }
  
  public ValidationRuleList(final PreferenceFile f) {
    if (f == null) {
      throw new NullPointerException();
    }
    _prefs_file = f;
  }
  
  
  public List<ValidationRule> getList() {
    return _validators;
  }
  
  
  /**
   * Adds a StatusCodeValidationRule only when the list has none, so repeated calls never add a
   * duplicate.
   */
  public void initializeDefaultValidationRules() {
    for (final ValidationRule rule : _validators) {
      if (rule instanceof StatusCodeValidationRule) {
        return;
      }
    }
    _validators.add(new StatusCodeValidationRule());
  }
  
  public void loadFromFile() throws Exception {
    final URL source = _prefs_file.getSource();
    if (source == null) {
      _validators.clear();
    } else {
      XMLDecoder in = new XMLDecoder(new BufferedInputStream(source.openStream(), DEFAULT_BUFFER_SIZE));
      try {
        // Replaces the list object itself, so a list obtained earlier from getList no longer
        // reflects the rules.
        _validators = (List<ValidationRule>)in.readObject();
      } finally {
        in.close();
      }
    }
    // Runs after both branches, so even with no source the list ends up holding a status code
    // rule.
    initializeDefaultValidationRules();
  }
  
  public void saveToFile() throws IOException {
    final File dest = _prefs_file.getDestination();
    // An empty list is saved by deleting the destination file rather than writing an empty XML
    // document.
    if (_validators.isEmpty()) {
      dest.delete();
    } else {
      XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(dest), DEFAULT_BUFFER_SIZE));
      out.writeObject(_validators);
      out.close();
    }
  }
  
  public void assignValidators(final HTTPTestCase testcase, final Collection<ActorAssignment<HttpValidator>> assignments, final RuleConflictCollector collector) {
    
    // Skip enumerating the testcase when no rule is enabled
    boolean has_enabled_rules = false;
    // Scanning first avoids enumerating every transaction when all rules are disabled and none
    // could yield a validator.
    for (final ValidationRule rule : _validators) {
      if (rule.getEnabled()) {
        has_enabled_rules = true;
        break;
      }
    }
    
    // If at least one rule is enabled, then enumerate the testcase to apply the rules.
    if (has_enabled_rules) {
      new TestCaseEnumerator(testcase, new TestCaseEnumerationAdapter() {
        @Override
        public void transaction(final HttpTransaction txn, final int number) {
          for (final ValidationRule rule : getList()) {
            if ( ! rule.getEnabled()) {
              continue;
            }
            
            final HttpValidator val = rule.getValidatorFor(txn);
            if (val == null) {
              continue;
            }
            // Content rules with the flagged-recording option on have already tested the recorded
            // response, so they skip the collector; any other rule is examined when a collector is
            // given.
            if (collector != null && (!(rule instanceof ContentValidationRule) || ! ((ContentValidationRule)rule).getOmitForFlaggedRecording())) {
              collector.examine(val, txn, testcase);
            }
            // Assignments are only collected here; each pairs the transaction's validator list
            // with the new validator.
            assignments.add(new ActorAssignment<HttpValidator>(txn.getValidators(), val));
          }
        }
      }).enumerate();
    }
  }
  
  
  private List<ValidationRule> _validators = new ArrayList<ValidationRule>();
  public final PreferenceFile _prefs_file;
  
  /**
   * Buffer size in bytes for both reading and writing the XML file.
   */
  private static final int DEFAULT_BUFFER_SIZE = 1024;
}
