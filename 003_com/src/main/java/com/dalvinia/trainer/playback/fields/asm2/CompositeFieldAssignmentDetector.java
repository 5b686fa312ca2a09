package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Composites detectors, running each child detector whose maximum confidence the collector will still accept.
 */
public class CompositeFieldAssignmentDetector extends CompositeFieldAssignmentFactory<FieldAssignmentDetector> implements FieldAssignmentDetector
{

    /**
     * Creates a new replacement detector.
     * @param detectors the child detectors which this composite will wrap.
     */
    public CompositeFieldAssignmentDetector(final Collection<FieldAssignmentDetector> detectors)
    {
        super(detectors);
    }

    /** {@inheritDoc} */
    @Override
    public void findAssignments(final FieldSource field, final AssignmentSource leads,
        final AssignmentCollector assignments)
    {
        for (FieldAssignmentDetector detector : _detectors)
        {
            // The child's maximum confidence. If the collector accepts it, the child runs. If the
            // collector rejects it, the loop skips the child when the composite's maximum is
            // better, and otherwise stops.
            final AssignmentConfidence minConf = detector.getMaximumConfidence();
            if (assignments.willAcceptAssignments(minConf))
                detector.findAssignments(field, leads, assignments);
            else if (this.getMaximumConfidence().isBetterThan(minConf))
                continue;
            else
                break;
        }

    }


    /** {@inheritDoc} */
    @Override
    public Set<String> getFieldEquivalencyFamilies()
    {
        // The composite reports no equivalency families of its own.
        return Collections.emptySet();
    }


}
