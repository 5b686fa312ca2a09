package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

public class FieldFacades {
    /** Finds the root FieldFacade for a given context */
    public static FieldFacade getRoot (FieldFacade ff) {
        // ff must be non-null. A field with no parent is its own root.
        while (ff.getParent() != null) {
            ff = ff.getParent();
        }
        return ff;
    }

    /** Sorts a collection of field facades by their name.  This is designed
        for collections of the form "name"="value" to be sorted into multiple
        collections by name */
    public static <F extends FieldFacade> SortedMap<String,Collection<F>> groupFieldsByName (Collection<? extends F> fields) {
        // TreeMap keeps groups in name order, and each LinkedList keeps the input order of its
        // fields.
        SortedMap<String,Collection<F>> organized = new TreeMap<>();
        for (F value : fields) {
            String valuename = lookupName(value);
            // Fields that are not the value side of a name/value pair have no name and are
            // dropped.
            if (valuename == null) continue;
            // use the string value of the name as the grouping key
            Collection<F> similar_values = organized.get (valuename);
            if (similar_values == null) {
                similar_values = new LinkedList<>();
                organized.put (valuename, similar_values);
            }
            similar_values.add(value);
        }
        return organized;
    }
    /** Tests to see if the specified field has a parent which is a
        NameValuePair and if so returns it.  This is an internal helper
        function for handlng formfields and other name=value like things */
    public static FieldFacade lookupNameField (FieldFacade value) {
        // Only the value side of a pair, identified by display name NAME_OF_VALUE, yields a name
        // field. The name side itself returns null.
        if (!NameValueFieldFacade.NAME_OF_VALUE.equals(value.getDisplayName())) return null;
        FieldFacade parent = value.getParent();
        if (!(parent instanceof NameValueFieldFacade)) {
            return null;
        }
        return ((NameValueFieldFacade)parent).getName();
    }

    public static String lookupName (FieldFacade value) {
        FieldFacade namefield = lookupNameField (value);
        if (namefield == null) return null;
        return namefield.getStringValue();
    }
    /** Returns the first value associated with a name in a collection of
        FieldFacades.  This is designed to work with name=value collections such
        as HeaderFacade or query collections */
    public static FieldFacade selectFirstValueByName (Collection<? extends FieldFacade> fields, String name) {
        // Non-pair fields are skipped. name must be non-null, and the first match in iteration
        // order wins.
        for (FieldFacade ff : fields) {
            if (!(ff instanceof NameValueFieldFacade)) continue;
            NameValueFieldFacade nvp = (NameValueFieldFacade)ff;
            if (name.equals(nvp.getName().getStringValue())) {
                return nvp.getValue();
            }
        }
        return null;
    }
    /** Finds the first NameValueFieldFacade which is named such that a depth
        first traversal of the tree */
    public static NameValueFieldFacade findFieldByName (FieldFacade field, String name) {
        // case in which the entire hierarchy is being tested
        if (field instanceof NameValueFieldFacade) {
            // Pre-order: a matching node is returned before any of its children are searched.
            NameValueFieldFacade nvp = (NameValueFieldFacade)field;
            if (name.equals(nvp.getName().getStringValue())) {
                return nvp;
            }
        }
        // only FieldFacades which make their children visible to navigation should
        // be traversed this way, so this is somewhat "safer" than using
        // field.getSubfields
        Collection<? extends FieldFacade> children = field.getChildren();
        if (children != null) {
            for (FieldFacade child : children) {
                NameValueFieldFacade target = findFieldByName (child, name);
                if (target != null) return target;
            }
        }
        return null;
    }
    /** Finds all subfields named such that a depth first traversal of
        the tree */
    public static Collection<NameValueFieldFacade> findFieldsByName (FieldFacade field, String name) {
        // case in which the entire hierarchy is being tested
        if (field instanceof NameValueFieldFacade) {
            NameValueFieldFacade nvp = (NameValueFieldFacade)field;
            if (name.equals(nvp.getName().getStringValue())) {
                // A match stops the descent, so pairs nested under a matching pair are never
                // collected.
                return Collections.singleton(nvp);
            }
        }
        // only FieldFacades which make their children visible to navigation should
        // be traversed this way, so this is somewhat "safer" than using
        // field.getSubfields
        Collection<NameValueFieldFacade> results = null;
        Collection<? extends FieldFacade> children = field.getChildren();
        if (children != null) {
            for (FieldFacade child : children) {
                Collection<NameValueFieldFacade> found = findFieldsByName (child, name);
                if (found.isEmpty()) continue;
                if (results == null) {
                    results = new ArrayList<> (found);
                } else {
                    results.addAll (found);
                }
            }
        }
        if (results == null) {
            results = Collections.emptyList();
        }
        return results;
    }
    /** Traverses a field's hierarchy and looks for the first ancestor that
        is an HttpRequest.  If one is found or the field is an HttpRequest,
        it is returned.  Otherwise, null is returned */
    public static HttpRequestFieldFacade getRequest (FieldFacade ff) {
        // The field itself is tested before its ancestors. ff must be non-null on entry.
        do {
            if (ff instanceof HttpRequestFieldFacade) {
                return (HttpRequestFieldFacade)ff;
            }
            ff = ff.getParent();
        } while (ff != null);
        return null;
    }
    /**
     * A field counts as reachable when its parent's current children still hold one with the same
     * absolute identity, and so on up to the root. Identity is matched rather than the reference,
     * so a regenerated facade still counts.
     */
    public static boolean isReachable (FieldFacade ff) {
        String ident = ff.getAbsoluteIdentity();
        FieldFacade parent = ff.getParent();
        if (parent == null) {
            // a root is always considered reachable
            return true;
        }
        boolean result = false;
        for (FieldFacade sibling : parent.getChildren()) {
            if (sibling.getAbsoluteIdentity().equals(ident)) {
                result = isReachable (parent);
            }
        }
        return result;
    }
}
