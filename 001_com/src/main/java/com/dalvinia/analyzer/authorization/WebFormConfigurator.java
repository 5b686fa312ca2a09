package com.dalvinia.analyzer.authorization;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.util.progress.ProgressListener;

/**
 * Manages capture and reconfiguration of identity credentials surrounding common Web form entry fields
 * such as those presented at login time: locating the fields in a testcase that carry the recorded values, and
 * applying a new value source to those fields from a testcase identity.
 */
public class WebFormConfigurator
{
  public WebFormConfigurator(String username, String password)
  {
    _username = new UsageConfigurator(username);
    _password = new UsageConfigurator(password);
  }

  /**
   * Matches accumulate in the configurators across calls. The result is true only when both
   * username and password were found somewhere.
   */
  public boolean findUsages(HTTPTestCase testcase, ProgressListener listener)
  {
    new TestCaseEnumerator(testcase, new TestCaseEnumerationAdapter()
    {
      @Override
      public void transaction(HttpTransaction txn, int number)
      {
        // A fresh matcher per transaction restarts alternation with username first in every
        // transaction.
        createMatcher().findUsages(new HttpRequestFieldFacade(txn));

        if (listener != null)
        {
          // The listener may be null; otherwise it gets one step per transaction.
          listener.stepCompleted();
        }
      }
    }).enumerate();

    return _username.hasMatches() && _password.hasMatches();
  }

  public FixedIdentity getRecordedIdentity()
  {
    return new FixedIdentity(_username._value, _password._value, null, null);
  }

  /**
   * Only fields found by a previous findUsages receive the sources.
   */
  public void assignValues(Identity id)
  {
    _username.assignValues(id.getUsernameSource());
    _password.assignValues(id.getPasswordSource());
  }

  UsageMatcher createMatcher()
  {
    // The username value must not be null here.
    if (_username._value.equals(_password._value))
    {
      // identical values: alternate matches between username and password:
      return new SimilarValueUsageMatcher(_username, _password);
    }

    return new UsageMatcher(_username, _password);
  }

  private final UsageConfigurator _username;
  private final UsageConfigurator _password;
}
