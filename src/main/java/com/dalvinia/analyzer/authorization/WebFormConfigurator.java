/*
 * Finds where a recorded username and password appear in a testcase's requests and later binds
 * those fields to an identity's data sources. findUsages fills two UsageConfigurators by walking
 * each transaction's request fields; assignValues then uses what they recorded, and
 * getRecordedIdentity rebuilds the values as a fixed identity.
 */
package com.dalvinia.analyzer.authorization;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.util.progress.ProgressListener;

public class WebFormConfigurator {
    public WebFormConfigurator(String username, String password) {
        _username = new UsageConfigurator(username);
        _password = new UsageConfigurator(password);
    }
    
    public boolean findUsages(HTTPTestCase testcase, final ProgressListener listener){
        TestCaseEnumerator enumerator = new TestCaseEnumerator(testcase, new TestCaseEnumerationAdapter() {
            @Override
            public void transaction(HttpTransaction txn, int number)
            {
                // A new matcher is built for each transaction but shares the two configurators, so
                // matches accumulate across the whole testcase and across repeated calls.
                WebFormConfigurator.this.createMatcher().findUsages(new HttpRequestFieldFacade(txn));
                if (listener != null) {
                    listener.stepCompleted();
                }
            }
        });
        enumerator.enumerate();
        
        // True only when both values were found at least once.
        return _username.hasMatches() && _password.hasMatches();
    }
    
    public FixedIdentity getRecordedIdentity() {
        return new FixedIdentity(_username._value, _password._value, null, null);
    }

    public void assignValues(Identity id) {        
        _username.assignValues(id.getUsernameSource());
        _password.assignValues(id.getPasswordSource());

    }
    
    UsageMatcher createMatcher() {
        // With equal values, UsageMatcher checks the username configurator first and stops on its
        // match, so the password configurator would not record that field; the other matcher class
        // is used instead.
        if(_username._value.equals(_password._value)){
            return new SimilarValueUsageMatcher(_username, _password);
        } else {
            return new UsageMatcher(_username, _password);
        }
    }
    
    
    
    private final UsageConfigurator _username;
    private final UsageConfigurator _password;
}
