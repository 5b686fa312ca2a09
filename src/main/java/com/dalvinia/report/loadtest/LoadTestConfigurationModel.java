/*
 * Turns a load profile's test duration and virtual-user step settings into display strings. A
 * localized "n/a" is returned when a setting is missing or inactive. Each user getter casts the
 * profile's VU profile to VUProfileStep, so a profile of any other kind throws ClassCastException.
 */
package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;

public class LoadTestConfigurationModel
  {
    private LoadProfile _profile;

    public LoadTestConfigurationModel(LoadProfile profile)
      { _profile = profile; }

    public String getTestDuration()
      {
        TestDurationConfiguration config = _profile.getTestDurationConfiguration();
        if (config == null)
          return TextFactory.getText("n/a");

        // The estimate needs the profile itself, so the profile is passed back to its own duration
        // configuration.
        return config.getEstimatedDuration(_profile).toString();
      }

    public String getStartUsers()
      {
        VUProfileStep users = (VUProfileStep) _profile.getVUProfile();

        if (users == null)
          return TextFactory.getText("n/a");

        return NumberUtil.formatInteger(users.getStartUsers());
      }

    public String getIncrementDescription()
      {
        VUProfileStep users = (VUProfileStep) _profile.getVUProfile();
        if (users == null || !users.getIncreaseActive())
          return TextFactory.getText("n/a");

        // Joins the increment count, the localized "users_over" text, the duration, the localized
        // "every" text and the period, with single spaces between them.
        return NumberUtil.formatInteger(users.getIncreaseUsers()) +
               " " + TextFactory.getText("users_over") +
               " " + users.getIncreaseDuration() + 
               " " + TextFactory.getText("every") +
               " " + users.getIncreasePeriod().toString();
      }


    public String getLimitToUsers()
      {
        VUProfileStep users = (VUProfileStep) _profile.getVUProfile();
        if (users == null)
          return TextFactory.getText("n/a");

        // The limit count is shown only while the limit is active. An inactive limit gives the
        // same "n/a" as a missing step.
        if (users.getLimitActive())
          return NumberUtil.formatInteger(users.getLimitUsers());

        return TextFactory.getText("n/a");
      }


    /**
     * Returned as a raw number. Callers such as ConfigurationSection format it themselves.
     */
    public long getEstimatedEndUsers()
      { return _profile.getEstimatedMaxUsers(); }

  }
