/*
 * Offers IgnoredAssignment.INSTANCE at ExternallyConfigured confidence, the detector's stated
 * maximum, for a field that already has a current data source. This applies only when that
 * source's author is not Automatic, ASM or Recorded; otherwise nothing is added.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.EnumSet;
import java.util.Set;

public class ExternallyConfiguredFieldDetector implements FieldConfigurationDetector {
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.ExternallyConfigured;
	}

	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, final AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		final DataSource source = field.getCurrentSource(true);
		if(source == null) {
			return; //field isn't assigned yet, there's no source to apply here
		}
		// These automated authors do not count as external configuration, so their fields get no
		// assignment here.
		if (IGNORABLE_AUTHORS.contains(DataSourceAnalyzer.getAuthor(source))) {
			return;
		}
		collector.addAssignment(IgnoredAssignment.INSTANCE, AssignmentConfidence.ExternallyConfigured);
	}
	private static final Set<? extends DataSourceAuthor> IGNORABLE_AUTHORS = EnumSet.of(
				AutomatedDataSourceAuthor.Automatic,
				AutomatedDataSourceAuthor.ASM,
				AutomatedDataSourceAuthor.Recorded
			);
}
