/*
 * Holds the confidence ceiling for rule-based detectors, either configured from properties or
 * fixed by a subclass. The properties constructor reads the "assignment" key, and when the key is
 * missing, getMaximumConfidence falls back to getDefaultConfidence, which subclasses may override.
 * The named constructor always stores a level, using PARTIAL when given null, so the default hook
 * is never consulted for those detectors.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.Properties;

public abstract class CustomDetectorBase extends CustomFieldConfigurationRule
{
    public CustomDetectorBase(Properties props)
    {
        super(props);
        String conf=props.getProperty(ASSIGNMENT_CONFIDENCE_KEY);
        if (conf!=null)
        {
            // The value is upper-cased and then matched to a constant name, so "partial" yields
            // PARTIAL; an unknown name makes Enum.valueOf throw IllegalArgumentException.
            _assignment_confidence=Enum.valueOf(AssignmentConfidence.class, conf.toUpperCase());
        }
        else
        {
            _assignment_confidence=null;
        }
    }

    protected CustomDetectorBase(String name, AssignmentConfidence conf)
    {
        super(name);
        if (conf==null)
        {
            conf=AssignmentConfidence.PARTIAL;
        }
        _assignment_confidence=conf;
    }

    /**
     * Gets the maximum level of {@link AssignmentConfidence} that can be
     * achieved with this detector.
     */
    public AssignmentConfidence getMaximumConfidence()
    {
        if (_assignment_confidence!=null) return _assignment_confidence;
        return getDefaultConfidence();
    }

    /**
     * Gets the default maximum {@link AssignmentConfidence} level unless anything
     * else is specified.
     */
    protected AssignmentConfidence getDefaultConfidence()
    {
        return AssignmentConfidence.PARTIAL;
    }

    private final AssignmentConfidence _assignment_confidence;
    static final String ASSIGNMENT_CONFIDENCE_KEY="assignment";
    
}
