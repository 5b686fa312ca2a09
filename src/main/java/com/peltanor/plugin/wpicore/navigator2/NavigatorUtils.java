package com.peltanor.plugin.wpicore.navigator2;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.viewers.TreeSelection;

/**
 * A collection of common utilities.
 */
public class NavigatorUtils {

    /***************************************************************************
     * This global undo context can be used to send all operations to the
     * Repository Navigator2 view.  In practice, it is easiest and best to
     * use the repository-specific contexts.
     * @see getRepositoryUndoContext()
     */ 
    private static final IUndoContext NAVIGATOR_VIEW_UNDO_CONTEXT = new UndoContext();

    /***************************************************************************
     * A string identifying the navigator view as the origin of a selection.
     */
    public static final String NAVIGATOR_SOURCE_ID = "NavigatorView2";

    /***************************************************************************
     * An utility to summarize a collection of objects.  If the type is a known
     * WPI type, the type will be used in the display.  Otherwise, a generic
     * summary will be displayed.
     * @param collection A collection of objects.  Must not be null.
     * @return A string
     */
    public static String summarizeCollection(Collection collection) {
        // A single item is shown by its own name rather than as a count, so one selected
        // repository reads as its short name.
        if (collection.size() == 1)
            return summarizeItem(collection.iterator().next());
        
        // The copy is only iterated; the argument collection is never modified.
        LinkedList items = new LinkedList(collection);
        int n_repositories = 0;
        int n_testcases = 0;
        int n_datasets = 0;
        int n_load_profiles = 0;
        int n_loadtest_results = 0;
        // n_items is incremented for every item, whatever its type, so it ends up equal to the
        // total count.
        int n_items = 0;
        
        for (ListIterator iter = items.listIterator(); iter.hasNext(); ) {
            Object item = iter.next();
            // Tree nodes are counted by the model object they wrap. Only one level of wrapping is
            // removed.
            if (item instanceof NavigatorTreeElement )
                item = ((NavigatorTreeElement)item)._self;
            if (item instanceof Repository)
                ++n_repositories;
            else if (item instanceof HTTPTestCase)
                ++n_testcases;
            else if (item instanceof DataSet)
                ++n_datasets;
            else if (item instanceof LoadProfile)
                ++n_load_profiles;
            else if (item instanceof LoadtestResult)
                ++n_loadtest_results;
            ++n_items;
        }

        // Each check passes only when every item has that type. With an empty collection all
        // counts are zero, so this first check matches and the repositories text is used with 0.
        if (n_repositories == n_items)
            return TextFactory.getText("NavigatorUtils.n_repositores", new Object[]{ new Integer(n_repositories)});
        if (n_testcases == n_items)
            return TextFactory.getText("NavigatorUtils.n_testcases", new Object[]{ new Integer(n_testcases)});
        if (n_datasets == n_items)
            return TextFactory.getText("NavigatorUtils.n_datasets", new Object[]{ new Integer(n_datasets)});
        if (n_load_profiles == n_items)
            return TextFactory.getText("NavigatorUtils.n_load_profiles",new Object[]{ new Integer(n_load_profiles)});
        if (n_loadtest_results == n_items)
            return TextFactory.getText("NavigatorUtils.n_loadtest_results",new Object[]{ new Integer(n_loadtest_results)});
        // Mixed types fall back to a generic count of all items.
        return TextFactory.getText("NavigatorUtils.n_items",new Object[]{ new Integer(n_items)});
    }

    /***************************************************************************
     * An utility to summarize a item
     * @param item A object to summarize.  Must not be null.
     * @return A string
     */
    public static String summarizeItem(Object item) {
        // Unknown types, and null, fail every instanceof test and reach the generic one-item text
        // below. Tree nodes are summarized through the object they wrap.
        if (item instanceof Repository)
            return ((Repository)item).getShortName();
        else if (item instanceof HTTPTestCase)
            return ((HTTPTestCase)item).getName();
        else if (item instanceof DataSet)
            return ((DataSet)item).getName();
        else if (item instanceof LoadProfile)
            return ((LoadProfile)item).getName();
        else if (item instanceof LoadtestResult)
            return ((LoadtestResult)item).getName();
        else if (item instanceof NavigatorTreeElement)
            return summarizeItem(((NavigatorTreeElement)item)._self);
        return TextFactory.getText("NavigatorUtils.n_items",new Object[]{ new Integer(1)});
    }

    /***************************************************************************
     * An utility to summarize the number of objects of a certain type.
     * @param n_objects The number of objects
     * @param type_of_object The class of the objects
     * @return A string
     */  
    public static String summarizeNumberOfType(int n_objects, Class type_of_object) {
        // Subclasses of Repository also match. Any other type gets fixed text and n_objects is
        // ignored. A null class throws NullPointerException.
        if (Repository.class.isAssignableFrom(type_of_object))
            return TextFactory.getText("NavigatorUtils.summarize.n_repositories", new Object[]{ new Integer(n_objects)});
        return "(a mysterious collection of things of a single type...)";
    }

    /***************************************************************************
     * An utility to get all selected repositories given a TreeSelection object.
     * Any items which are not part of some repository are discarded.  The
     * returned collection will not contain any duplicates.
     * @param selection The selection
     * @return A collection
     */  
    public static Set<WptRepository> getSelectedRepositories(TreeSelection selection) {
        return getSelectedOfClass(WptRepository.class,selection);
    }

    /***************************************************************************
     * An utility to get all selected testcases given a TreeSelection object.
     * Any items which are not part of some testcase are discarded.  The
     * returned collection will not contain any duplicates.
     * @param selection The selection
     * @return A collection
     */  
    public static Set<HTTPTestCase> getSelectedTestcases(TreeSelection selection) {
        return getSelectedOfClass(HTTPTestCase.class,selection);
    }

    /***************************************************************************
     * An utility to get all selected loadprofiles given a TreeSelection object.
     * Any items which are not part of some loadprofile are discarded.  The
     * returned collection will not contain any duplicates.
     * @param selection The selection
     * @return A collection
     */  
    public static Set<LoadProfile> getSelectedLoadProfiles(TreeSelection selection) {
        return getSelectedOfClass(LoadProfile.class,selection);
    }

    /***************************************************************************
     * An utility to get all selected loadtestresults given a TreeSelection
     * object. Any items which are not part of some loadtestresult are
     * discarded. The returned collection will not contain any duplicates.
     * @param selection The selection
     * @return A collection
     */  
    public static Set<LoadtestResult> getSelectedLoadtestResults(TreeSelection selection) {
        return getSelectedOfClass(LoadtestResult.class,selection);
    }
    
    /***************************************************************************
     * See getSelectedLoadtestResults() for documentation
     * @param classToSeek
     * @param selection
     * @return A collection
     */  
    private static <T> Set<T> getSelectedOfClass(Class<T> classToSeek, TreeSelection selection) {
        // Several selected elements under the same parent collapse into one entry here.
        Set<T> set = new HashSet<T>();
        Object[] objects = selection.toArray();
        for (Object o : objects) {
            // Every selected item must be a NavigatorTreeElement, or this cast throws
            // ClassCastException.
            NavigatorTreeElement element = (NavigatorTreeElement)o;
            T obj = element.getParentOfClass(classToSeek);
            // Elements with no match of the requested class are dropped. An empty selection, or
            // one with no such object, yields an empty set.
            if (obj != null)
                set.add(obj);
        }
        // Callers get a read-only view, so adding to the result throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(set); 
    }

    /**
     * An utility to generate a unique name from a given name, given a
     * collection possible conflicting names.  The conflict is resolved by
     * appending a positive integer surrounded by brackets to the name.  Ex:
     * <pre>
     *     synthesizeName("X",["A","B","C"]) = "X"
     *     synthesizeName("X",["A","B","C","X"]) = "X [1]"
     *     synthesizeName("X",["A","B","C","X","X [1]"]) = "X [2]"
     * </pre>
     * The possible conflicting names can conflict with the initial name 
     * without any penalty.  This utility is useful when copying and resources
     * in the repository navigator tree.
     * @param init_name The initial name.  Must not be null.
     * @param possible_conflicting_names All of possible conflicting names.
     * Must not be null.  Must not contain any null entries.
     * @return A unique name
     */  
    public static String synthesizeName(String init_name, Collection<String> possible_conflicting_names) {
        // If there is no possibly of a conflict, stop.
        if (!possible_conflicting_names.contains(init_name))
            return init_name;

        // Group 1 is the base name and group 2 the bracketed number. The greedy group 1 keeps
        // spaces before the bracket, so it is trimmed wherever it is used. Example: "X [2]" gives
        // "X " and "2".
        Pattern p = Pattern.compile("\\s*(.+)\\s*\\[(\\d+)\\]");
        Matcher m = p.matcher(init_name);
        if (!m.matches()) {
            // An unnumbered name is treated as if it ended in "[1]" so the same groups apply. For
            // "X" this yields the base "X".
            m = p.matcher(init_name.trim() + " [1]");
            m.matches(); // Will always match.
        }
        // Only the base is kept, so the number in init_name itself plays no part in the result.
        String proposed_name = m.group(1).trim();
        int largest_number_used = 0;
        for (String other_name : possible_conflicting_names) {
            Matcher other_name_matcher = p.matcher(other_name);
            if (!other_name_matcher.matches())
                continue;
            // Names with a different base are ignored, so "Y [7]" does not affect "X".
            if (!proposed_name.equals(other_name_matcher.group(1).trim()))
                continue;
            // A bracketed number too long for an int makes parseInt throw NumberFormatException.
            int number_of_other = Integer.parseInt(other_name_matcher.group(2));
            if (number_of_other > largest_number_used)
                largest_number_used =  Integer.parseInt(other_name_matcher.group(2));
        }
        // The result is always one above the largest number found, even when lower numbers are
        // free. Example: conflicts {"X", "X [1]", "X [4]"} give "X [5]", and conflicts {"X"} give
        // "X [1]".
        return proposed_name + " [" + (largest_number_used + 1) + "]";
    }

    /**
     * @return A global UndoContext which can be used to add or remove a common
     * undo service to all repositories.  It is often better to use
     * getRepositoryUndoContext() in practice.
     * @see getRepositoryUndoContext
     */
    public static IUndoContext getNavigatorViewUndoContext() {
        // The same instance is returned on every call, so it spans all repositories.
        return NAVIGATOR_VIEW_UNDO_CONTEXT;
    }

    /**
     * Creates a repository specific undo context.  The repository specific
     * undo context will match on the repository AND on the general undo
     * context.  It is possible to send commands and/or apply operations
     * to all repositories using getNavigatorViewUndoContext().
     * @param repository A repository.  Must not be null.
     * @return A user-visible undo context which matches only the given
     * repository - and the operations associated to getNavigatorViewUndoContext().
     * @see getNavigatorViewUndoContext
     */
    public static IUndoContext getRepositoryUndoContext(WptRepository repository) {
        // A new context is made on each call and labelled with the repository's short name.
        // ObjectUndoContext matches another ObjectUndoContext for the same object, so contexts
        // from separate calls still match each other.
        ObjectUndoContext result = new ObjectUndoContext(repository, repository.getShortName());
        // Without this the context would match only its repository and not the global navigator
        // context.
        result.addMatch(getNavigatorViewUndoContext());
        return result;
    }
}
