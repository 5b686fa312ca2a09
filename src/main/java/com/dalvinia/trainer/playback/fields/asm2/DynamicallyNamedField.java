/*
 * Detects a name/value field whose name is a fixed pattern with another field's value inserted
 * wherever the pattern has an ampersand, so "row&_qty" is completed by a sibling field's value.
 * findAssignments examines the name part of a pair, searches the same container for pairs named
 * after the configured dependent field, and reports each one whose value completes the name. The
 * static methods read and write a properties file whose keys are dependent field names and whose
 * values are lists of name patterns. parseConfiguration turns each listed pattern into one
 * detector.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.trainer.playback.fields.CompositeFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class DynamicallyNamedField implements FieldConfigurationDetector {
    /**
     * Reported both for every assignment and as the maximum, so no weaker result is produced.
     */
    private final static AssignmentConfidence CONFIDENCE = AssignmentConfidence.DEFINITE;
    private final String _dependant_field_name;
    /**
     * Literal segments between insertion points; a pattern with n ampersands gives n + 1 parts.
     */
    final String[] _name_parts;

    public DynamicallyNamedField(String namepattern, String dependent) {
        // The limit of -1 keeps trailing empty parts, so "id&" becomes ["id", ""] and lets the
        // inserted value end the name; a pattern with no ampersand yields one part and is
        // rejected.
        _name_parts = _name_splitter.split(namepattern, -1);
        if (_name_parts.length <= 1) {
            throw new IllegalArgumentException("No dependancy specified in: " + namepattern);
        }
        if (dependent == null) {
            throw new NullPointerException("dependent");
        }
        _dependant_field_name = dependent;
    }

    @Override
    public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector, ConfiguredTransactionIndex index) {
        final FieldFacade namefield = fieldsource.getField();
        // Only the name sub-field of a pair is examined, and its parent must be the pair itself.
        if (!NameValueFieldFacade.NAME_OF_NAME.equals(namefield.getDisplayName())) {
            return;
        }

        final FieldFacade parent = namefield.getParent();
        if (!(parent instanceof NameValueFieldFacade)) {
            return;
        }
        final NameValueFieldFacade field = (NameValueFieldFacade) parent;

        final String name = namefield.getStringValue();
        if (!name.startsWith(_name_parts[0])) {
            return;
        }
        final CompositeFieldFacade container = field.getContainer();
        if (container == null) {
            return;
        }
        for (FieldFacade ff : container.getChildren()) {
            if (!(ff instanceof NameValueFieldFacade)) {
                continue;
            }
            final NameValueFieldFacade candidate = (NameValueFieldFacade) ff;
            // The pair whose name is being checked never serves as its own dependency.
            if (field.equals(candidate)) {
                continue;
            }
            if (!_dependant_field_name.equals(candidate.getName().getStringValue())) {
                continue;
            }

            // lookup name / value here
            final FieldFacade valuefield = candidate.getValue();
            final String candidatevalue = valuefield.getStringValue();

            // Walks the name from the end of the prefix, alternating the candidate value and the
            // next literal part. For parts ["row", "_qty"], value "7" and name "row7_qty", the
            // index starts at 3, the value moves it to 4, "_qty" moves it to 8, and the part index
            // reaches 2.
            int nameindex = _name_parts[0].length();
            int namepartindex = 1;

            // match the parts separated by &
            for (; namepartindex < _name_parts.length; ++namepartindex) {
                // Every insertion point must hold the same candidate value.
                if (!name.startsWith(candidatevalue, nameindex)) {
                    break;
                }
                nameindex += candidatevalue.length();
                final String nextpart = _name_parts[namepartindex];
                if (!name.startsWith(nextpart, nameindex)) {
                    break;
                }
                nameindex += nextpart.length();
            }

            // every part must have matched, covering the whole name
            if (namepartindex < _name_parts.length || nameindex != name.length()) {
                continue;
            }

            // One assignment is made per matching sibling, so several siblings carrying the
            // dependent name can each yield one.
            collector.addAssignment(new DerivedNameAssignment(valuefield, _name_parts), CONFIDENCE);
        }
    }

    @Override
    public AssignmentConfidence getMaximumConfidence() {
        return CONFIDENCE;
    }

    private static Properties loadProps(URL source) throws IOException {
        // The stream is closed in the finally block even when parsing fails.
        final InputStream in = new BufferedInputStream(source.openStream());
        try {
            final Properties props = new Properties();
            props.load(in);
            return props;
        } finally {
            in.close();
        }
    }

    /**
     * Returns an empty map when the file has no source or cannot be read, logging the read failure
     * instead of throwing. Keys and each dependent set are kept sorted.
     */
    public static Map<String, Set<String>> createIdentityToDependantView(PreferenceFile configfile) {
        final Map<String, Set<String>> view = new TreeMap<>();

        try {
            final URL source = configfile.getSource();
            if (source == null) {
                return view;
            }
            final Properties props = loadProps(source);
            for (Map.Entry<?, ?> me : props.entrySet()) {
                final String key = (String) me.getKey();
                final Set<String> dependents = new TreeSet<>();
                // Spaces and semicolons both separate patterns, so the semicolon-joined form
                // written by saveIdentityDependantView is read back.
                final StringTokenizer values = new StringTokenizer((String) me.getValue(), " ;");
                while (values.hasMoreTokens()) {
                    dependents.add(values.nextToken());
                }
                view.put(key, dependents);
            }
            return view;
        } catch (IOException ex) {
            Debug.log.out("DynamicallyNamedField.createIdentityToDependantView - unable to load configuration file", ex);
            return view;
        }
    }

    /**
     * An empty view first tries to delete the destination; only if the deletion reports failure
     * does it go on to write an empty properties file.
     */
    public static void saveIdentityDependantView(Map<String, Set<String>> view, PreferenceFile file) throws IOException {
        if (view.isEmpty()) {
            if (file.deleteDestination()) {
                return;
            }
        }
        final Properties props = new Properties();
        for (Map.Entry<String, Set<String>> me : view.entrySet()) {
            final Iterator<String> dependants = me.getValue().iterator();
            // Keys whose set is empty are left out of the written file.
            if (!dependants.hasNext()) {
                continue;
            }
            final StringBuilder builder = new StringBuilder();
            do {
                builder.append(dependants.next());
                if (dependants.hasNext()) {
                    builder.append(';');
                }
            } while (dependants.hasNext());

            props.setProperty(me.getKey(), builder.toString());
        }
        view = null;
        final OutputStream out = file.openDestination();
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * Unlike createIdentityToDependantView, a read failure propagates here, and a missing source
     * gives an empty collection. An invalid pattern is logged and skipped when graceful_errors is
     * set, and is rethrown otherwise.
     */
    public static Collection<DynamicallyNamedField> parseConfiguration(PreferenceFile configfile, boolean graceful_errors) throws IOException {
        final URL source = configfile.getSource();
        if (source == null) {
            return Collections.emptyList();
        }
        final Properties props = loadProps(source);
        final List<DynamicallyNamedField> fields = new LinkedList<>();
        for (Map.Entry<?, ?> me : props.entrySet()) {
            final String key = (String) me.getKey();
            final StringTokenizer values = new StringTokenizer((String) me.getValue(), " ;");
            while (values.hasMoreTokens()) {
                try {
                    fields.add(new DynamicallyNamedField(values.nextToken(), key));
                } catch (IllegalArgumentException iae) {
                    if (graceful_errors) {
                        Debug.log.out("DynamicallyNamedField.parseConfiguration - invalid configuration for field " + key, iae);
                        continue;
                    } else {
                        throw iae;
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Escaped so that the ampersand is matched literally.
     */
    private final static Pattern _name_splitter = Pattern.compile("\\&");
}
