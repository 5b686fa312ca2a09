package com.dalvinia.analyzer.authorization;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * Matcher implementation for identically-valued username/password values: only the first configurator
 * is checked, and after each match the two configurators are swapped so that matches alternate between them.
 */
class SimilarValueUsageMatcher
  extends UsageMatcher
{
  public SimilarValueUsageMatcher(UsageConfigurator first, UsageConfigurator second)
  {
    super(first, second);
  }

  /**
   * With identical values, the first matched field goes to one configurator and the next to the
   * other. For example: username, password, username.
   */
  @Override
  protected boolean checkMatch(FieldFacade ff)
  {
    // check first; if this field was matched as the first type, then swap the matchers:
    final boolean result = _first.checkMatch(ff);

    // No swap happens when the field was already recorded, because checkMatch then returns false.
    if (result)
    {
      // Make the second matcher the one checked next...
      UsageConfigurator hold = _first;
      _first = _second;

      // ...and move the matcher just used to second place:
      _second = hold;
    }

    return result;
  }
}
