/*
 * Collects the fields whose string value equals one fixed value, then hands a single data source
 * to every collected field. checkMatch must be called over the fields before assignValues has
 * anything to configure.
 */
package com.dalvinia.analyzer.authorization;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.HashSet;
import java.util.Set;

/**
 * Container for matched field usages for a common value (e.g., username or password values).
 */
class UsageConfigurator
{
  public UsageConfigurator(String value)
  {
    _value = value;
  }

  public boolean checkMatch(FieldFacade ff)
  {
    boolean match = false;

    if (_value.equals(ff.getStringValue()))
    {
      // Set.add returns false for a field already held, so seeing the same field twice counts as
      // no match the second time.
      match = _fields.add(ff);
    }

    return match;
  }

  public boolean hasMatches()
  {
    return !_fields.isEmpty();
  }

  public void assignValues(DataSource source)
  {
    for (FieldFacade ff : _fields)
    {
      try
      {
        // If one field fails, the error is logged and the loop goes on with the remaining fields.
        ff.setSource(source, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
      }
      catch (DataSourceReplacementException dsre)
      {
        // the field already has a data source:
        Debug.log.out("WebFormConfigurator$UsageConfigurator.assignValue() - field " + ff.getDisplayName() +
          " was already configured");
      }
    }
  }

  public final String _value;
  final Set<FieldFacade> _fields = new HashSet<FieldFacade>();
}
