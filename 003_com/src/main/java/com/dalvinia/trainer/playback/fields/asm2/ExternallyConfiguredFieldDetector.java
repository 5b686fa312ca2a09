package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;

import java.util.EnumSet;
import java.util.Set;

/**
 * <code>ExternallyConfiguredFieldDetector</code> is the base detector for the lowest level assignment. It keeps a
 * field's existing configuration unless that configuration was created automatically, by ASM or by recording.
 * Most other detectors will supercede this assignment.
 */
public class ExternallyConfiguredFieldDetector implements FieldConfigurationDetector
{
    @Override
    public AssignmentConfidence getMaximumConfidence() {
        return AssignmentConfidence.ExternallyConfigured;
    }

    /**
     * A source authored automatically, by ASM or by recording adds nothing here, so other
     * detectors decide. Any other source, or none at all, is kept by an IgnoredAssignment at
     * ExternallyConfigured confidence.
     */
    @Override
    public void findAssignments(final FieldAssignmentHarness harness,
                                final FieldSource source_field,
                                final AssignmentCollector collector) {
        final DataSource source = source_field.getField().getCurrentSource(true);
        if(source != null) {
            final DataSourceAuthor author = DataSourceAnalyzer.getAuthor(source);
            if(IGNORABLE_AUTHORS.contains(author)) {
                return;
            }
        }
        collector.addAssignment(IgnoredAssignment.INSTANCE,AssignmentConfidence.ExternallyConfigured);
    }

    /**
     * Authors whose sources may be replaced.
     */
    private static final Set<? extends DataSourceAuthor> IGNORABLE_AUTHORS = EnumSet.of(AutomatedDataSourceAuthor.Automatic,
                                                                                        AutomatedDataSourceAuthor.ASM,
                                                                                        AutomatedDataSourceAuthor.Recorded);
}
