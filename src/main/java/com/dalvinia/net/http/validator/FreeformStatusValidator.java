package com.dalvinia.net.http.validator;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * This HttpValidator checks to see if the HTTP response code is one of an
 * arbitrary set of allowable results. It is used by the monitor to allow
 * validator settings to be widened from the originally captured recording.
 * 
 */
public class FreeformStatusValidator extends TaggableValidator {
  public static FreeformStatusValidator newDefaultFromTransaction(HttpTransaction txn) {
    return new FreeformStatusValidator(defaultStatusCodeSetFromTransaction(txn));
  }
  
  /**
   * Converts the recorded browser status code to a set of supplementary
   * alternative status codes. For example, if the recorded action had a status code of 404,
   * then a 200 response would be considered as an alternate in case the resource shows up
   * later - so there should not be any errors. This concept is also applied to set the alternate
   * status for 304 and 200, and the 301 - 302 equivalence is also applied
   * 
   * @param txn the HTTP transaction
   * @return the the status code set
   */
  private static Set<Integer> defaultStatusCodeSetFromTransaction(HttpTransaction txn) {
    // Examples: 404 gives {404, 200}; 200 gives {200, 304}; 302 gives {302, 301}. Codes configured
    // in SystemProperties are added on top, and the set removes duplicates.
    int status_code = txn.getResponse().getStatusLine().getStatusCode();
    Set<Integer> result = new HashSet<Integer>();
    result.add(new Integer(status_code));
    if ((status_code == 404) || (status_code == 304)) {
      result.add(new Integer(200));
    }
    if (status_code == 200) {
      result.add(new Integer(304));
    }
    if (status_code == 301) {
      result.add(new Integer(302));
    } else if (status_code == 302) {
      result.add(new Integer(301));
    }
    result.addAll(SystemProperties.getInstance().getAllowedStatusCodesFor(status_code));
    return result;
  }

  /**
   * Creates a freeform status validator that accepts any of a specified set of
   * different status codes.
   * 
   * @param status_codes
   */
  public FreeformStatusValidator(Set<Integer> status_codes) {
    // Copied into a sorted array because validate uses binarySearch, which needs ascending order.
    // Any code that changes the array must keep it sorted.
    _status_codes = new int[status_codes.size()];
    int i = 0;
    for (Integer status_code : status_codes) {
      _status_codes[i++] = status_code.intValue();
    }
    Arrays.sort(_status_codes);
  }

  /**
   * Builds a new set on each call, so changes to it do not affect the validator.
   */
  public Set<Integer> getStatusCodes() {
    HashSet<Integer> result = new HashSet<Integer>();
    int i = 0;
    while (i < _status_codes.length) {
      result.add(new Integer(_status_codes[i++]));
    }
    return result;
  }

  @Override
  public String validate(HttpTransaction txn, UserState user, HttpResponse response) {
    int playback_status = response.getStatusLine().getStatusCode();
    // A result of 0 or more means the code is allowed.
    if (Arrays.binarySearch(_status_codes, playback_status) >= 0) {
      return null;
    }
    // Chooses the singular or plural message. An empty code array always fails and is reported
    // with the plural message and a list of "[]".
    if (_status_codes.length == 1) {
      return TextFactory.getText("FreeformStatusValidator.message1",
                                 new Object[] {
                                     Integer.toString(playback_status),
                                     toStatusCodesList(_status_codes) });
    } else {
      return TextFactory.getText("FreeformStatusValidator.messageN",
                                 new Object[] {
                                     Integer.toString(playback_status),
                                     toStatusCodesList(_status_codes) });
    }
  }

  /**
   * Declares whether content is required
   * 
   * @return false - content is not required
   */
  @Override
  public boolean requiresContent() {
    return false;
  }

  /**
   * Generates a string that is placed into the UI of the monitor
   * 
   * @return the validator description text but not the status message, hint, etc.
   * 
   * @see com.dalvinia.net.http.validator.Validator#getDescription()
   */
  @Override
  public CharSequence getDescription() {
    if (_status_codes.length == 1) {
      return TextFactory
          .getText("FreeformStatusValidator.description1",
                   new Object[] { toStatusCodesList(_status_codes) });
    } else {
      return TextFactory
          .getText("FreeformStatusValidator.descriptionN",
                   new Object[] { toStatusCodesList(_status_codes) });
    }
  }

  public String getStatusCodesList() {
    return toStatusCodesList(_status_codes);
  }

  /**
   * The freeformer validator doesn't care about references.
   * 
   * @param references ignored
   * 
   * @return this validator, which does not expand or contain any references.
   * 
   * @see com.dalvinia.net.http.actors.Actor#replaceReferences(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
   */
  @Override
  public Actor replaceReferences(DataSourceReplacementContext references) {
    return this;
  }

  public boolean isPro() {
    return false;
  }

  /**
   * An integer array sorted in ascending order containing all of the allowed HTTP status codes.
   */
  private final int[] _status_codes;
  /** serial version for persisting objects */
  private static final long serialVersionUID = -9172060966760595856L;

  /**
   * Converts the status codes to a list for a text representation.
   * 
   * @param status_codes
   * @return the list of status codes.
   */
  private final static String toStatusCodesList(int[] status_codes) {
    // Examples: {200, 304} gives "200, 304"; {404} gives "404"; an empty array gives "[]".
    switch (status_codes.length) {
      case 0:
        return "[]";
      case 1:
        return Integer.toString(status_codes[0]);
      default: {
        StringBuilder s = new StringBuilder();
        s.append(status_codes[0]);
        int i = 1;
        while (i < status_codes.length) {
          s.append(", ");
          s.append(status_codes[i++]);
        }
        return s.toString();
      }
    }
  }

}
