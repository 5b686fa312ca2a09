/*
 * Turns a LoadProfile's stepped virtual-user settings into display strings for a configuration
 * report. Each string getter returns the localized "n/a" when the profile part it needs is missing
 * or switched off. getEstimatedEndUsers returns a raw number that the caller formats.
 */
package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.VUProfileStep;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;

public class LoadTestConfigurationModel {
	
	private LoadProfile _profile;
	
	public LoadTestConfigurationModel(LoadProfile profile) {
		_profile = profile;
	}
	
	public String getTestDuration() {
		TestDurationConfiguration config = _profile.getTestDurationConfiguration();
		if (config == null) {
			return TextFactory.getText("n/a");
		} else {
			return config.getEstimatedDuration(_profile).toString();
		}
	}

	public String getStartUsers() {
		// A null profile passes the cast and gives "n/a". Any non-null profile that is not a
		// VUProfileStep throws ClassCastException.
		VUProfileStep users = (VUProfileStep)_profile.getVUProfile();
		if (users == null) {
			return TextFactory.getText("n/a");
		} else {
			return NumberUtil.formatInteger(users.getStartUsers());
		}
	}

	public String getIncrementDescription() {
		VUProfileStep users = (VUProfileStep)_profile.getVUProfile();
		// An inactive increase also gives "n/a", even though the profile exists.
		if (users == null || !users.getIncreaseActive()) {
			return TextFactory.getText("n/a");
		} else {
			// Produces the increase count, the localized "users_over" text, the increase duration,
			// the localized "every" text and the period, separated by single spaces. For example,
			// 10 users gives "10" followed by the rest.
			return NumberUtil.formatInteger(users.getIncreaseUsers())
				+ ' ' + TextFactory.getText("users_over") +' ' + users.getIncreaseDuration()
				+ ' ' + TextFactory.getText("every") + ' ' + users.getIncreasePeriod().toString();
		}
	}

	public String getLimitToUsers() {
		VUProfileStep users = (VUProfileStep)_profile.getVUProfile();
		if (users == null) {
			return TextFactory.getText("n/a");
		} else {
			// The limit is only shown when active, so a stored limit value is hidden otherwise.
			if (users.getLimitActive()) {
				return NumberUtil.formatInteger(users.getLimitUsers());
			} else {
				return TextFactory.getText("n/a");
			}
		}
	}

	public long getEstimatedEndUsers() {
		return _profile.getEstimatedMaxUsers(); 
	}
	
}
