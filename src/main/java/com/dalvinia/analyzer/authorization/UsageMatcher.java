package com.dalvinia.analyzer.authorization;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collection;

/**
 * Performs generic/common work for locating and identifying field usages corresponding to tracked values
 * such as those associated with a HTML form (e.g., username and password fields).
 */
class UsageMatcher
{
  public UsageMatcher(UsageConfigurator first, UsageConfigurator second)
  {
    _first = first;
    _second = second;
  }

  /**
   * This is a depth-first search. Once a field matches, its subfields are not searched.
   */
  void findUsages(FieldFacade ff)
  {
    if (ff == null)
    {
      // no value found for this field:
      return;
    }

    if (checkMatch(ff))
    {
      // no need to check any further - assume usage values won't be found nested under either value match:
      return;
    }

    // continue checking sub-fields, if any:
    if (ff instanceof NameValueFieldFacade)
    {
      // For name/value fields only the value is searched, not the children.
      findUsages(((NameValueFieldFacade)ff).getValue());
    }
    else
    {
      final Collection<? extends FieldFacade> children = ff.getChildren();
      if (children != null)
      {
        for (FieldFacade child : children)
        {
          findUsages(child);
        }
      }
    }
  }

  protected boolean checkMatch(FieldFacade ff)
  {
    // Short-circuit order means the first configurator wins whenever both values match.
    return _first.checkMatch(ff) || _second.checkMatch(ff);
  }

  protected UsageConfigurator _first;
  protected UsageConfigurator _second;
}
