/*
 * Detects assignments to one configured field whose value sits between a fixed byte prefix and
 * suffix. The constructor reads the prefix, suffix and field name from properties and builds one
 * ConstantDelimitedAssignmentFactory for them. findAssignments first filters the field through
 * canOperateOn, then hands the delimiters and factory to the six-argument findAssignments
 * overload.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

public class StringDelimitedDetector extends DelimitedDetectorBase implements FieldAssignmentDetector
{
    /**
     * Matches the full name exactly, or the short form "sdd" in any letter case.
     */
    static boolean isDetectorType(String detector) {
        if (!"StringDelimitedDetector".equals(detector) && !"sdd".equalsIgnoreCase(detector))
            return false;
        return true;
    }

    public StringDelimitedDetector(Properties props) {
        super(props);
        try {
            // A missing string.prefix or string.suffix makes getBytes throw NullPointerException,
            // which the catch below turns into IllegalArgumentException; getBytes uses the
            // platform default charset.
            _prefix = props.getProperty("string.prefix").getBytes();
            _suffix = props.getProperty("string.suffix").getBytes();
            _field_name = props.getProperty("field.name");
            // Storing a null name would not throw, so the explicit throw sends a missing
            // field.name to the same catch.
            if (_field_name == null) {
                throw new NullPointerException();
            }
        }
        catch (NullPointerException npe) {
            throw new IllegalArgumentException("The values string.prefix, string.suffix, detector.name, and field.name must be defined.");
        }
        _factory = new ConstantDelimitedAssignmentFactory(_prefix, _suffix);
    }

    public boolean canOperateOn(FieldFacade field)
    {
        String name = field.getDisplayName();
        FieldFacade parent = field.getParent();
        // For the value half of a name/value pair, the pair's name is compared instead of the
        // display name; for example, a pair named sessionId with field.name=sessionId matches.
        if (parent instanceof NameValueFieldFacade) {
            // We don't care about the |name| property
            if (!NameValueFieldFacade.NAME_OF_VALUE.equals(name))
                return false;
            name = ((NameValueFieldFacade)parent).getName().getStringValue();
        }
        else if (field instanceof NameValueFieldFacade) {
            // We don't care about whole Name/Value structures as unknowns will hamper conflict resolution
            return false;
        }
        // The comparison is exact and case-sensitive.
        return _field_name.equals(name);
    }


    public void findAssignments(FieldSource fieldsource,
                                AssignmentSource source,
                                AssignmentCollector collector)
    {
        if (canOperateOn(fieldsource.getField())) {
            findAssignments(fieldsource, source, collector, _prefix, _suffix, _factory);
        }
    }

    public Set<String> getFieldEquivalencyFamilies()
    {
        return Collections.emptySet();
    }


    protected final String _field_name;
    private final byte[] _prefix, _suffix;
    private final DelimitedDetectorBase.AssignmentFactory _factory;
}
