package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Collection;

/**
 * Composite field configuration detection, running each child detector whose maximum confidence the collector
 * will still accept.
 */
public class CompositeFieldConfigurationDetector extends CompositeFieldAssignmentFactory<FieldConfigurationDetector> implements FieldConfigurationDetector
{

    /**
     * Creates a new replacement detector.
     * @param detectors the child detectors which this composite will wrap.
     */
    public CompositeFieldConfigurationDetector(final Collection<? extends FieldConfigurationDetector> detectors)
    {
        super(detectors);
    }

    /** {@inheritDoc} */
    @Override
    public void findAssignments(final FieldAssignmentHarness harness, final FieldSource field,
        final AssignmentCollector assignments)
    {
        for (FieldConfigurationDetector detector : _detectors)
        {
            // A child runs only if the collector still accepts its maximum confidence. A rejected
            // child whose confidence is not below the composite's maximum ends the loop.
            final AssignmentConfidence minConf = detector.getMaximumConfidence();
            if (assignments.willAcceptAssignments(minConf))
                detector.findAssignments(harness, field, assignments);
            else if (this.getMaximumConfidence().isBetterThan(minConf))
                continue;
            else
                break;
        }
    }



}
