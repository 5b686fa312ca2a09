package com.dalvinia.plugin.wpicore.navigator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.repository.Repository;

import java.lang.reflect.Proxy;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * The navigator's actions are enabled by NavigatorManager from the kind of element selected: the
 * five flags allow, in order, a repository, a testcase, a dataset, a load profile and a load test
 * result; delete works on elements only.
 */
public class NavigatorManagerTest
{
    private static final Repository REPO = (Repository) Proxy.newProxyInstance(
        Repository.class.getClassLoader(), new Class<?>[] {Repository.class},
        (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "repository";
                default: return null;
            }
        });

    private static boolean enabled(ISelection selection, boolean repository, boolean testcase,
            boolean dataset, boolean profile, boolean results)
    {
        IAction action = new Action("test") {};
        action.setEnabled(!repository);
        NavigatorManager.getInstance().enableAction(action, selection, repository, testcase, dataset, profile,
            results);
        return action.isEnabled();
    }

    @Test
    public void eachFlagAllowsItsKindOfElementOnly()
    {
        StructuredSelection testcase = new StructuredSelection(new HTTPTestCase("tc"));
        assertTrue(enabled(testcase, false, true, false, false, false));
        assertFalse(enabled(testcase, false, false, true, true, true));

        DataSet set = new DataSet("ds", new String[] {"f"}, new String[][] {{"v"}});
        assertTrue(enabled(new StructuredSelection(set), false, false, true, false, false));
        assertFalse(enabled(new StructuredSelection(set), false, true, false, true, true));

        // A selection made in another part is judged by the element it holds.
        LoadProfileSelection profile = new LoadProfileSelection(new LoadProfile("lp"), REPO, "editor");
        assertTrue(enabled(profile, false, false, false, true, false));
        assertFalse(enabled(profile, false, true, true, false, true));
    }

    @Test
    public void repositoryFlagNeedsARepositoryAndNothingEnablesAnEmptySelection()
    {
        assertTrue(enabled(new StructuredSelection(REPO), true, false, false, false, false));
        // A dataset selected in an editor still names its repository.
        DataSet set = new DataSet("ds", new String[] {"f"}, new String[][] {{"v"}});
        assertTrue(enabled(new DatasetSelection(set, REPO), true, false, false, false, false));
        assertFalse(enabled(new StructuredSelection(REPO), false, true, true, true, true));
        assertFalse(enabled(StructuredSelection.EMPTY, true, true, true, true, true));
        assertFalse(enabled(null, true, true, true, true, true));
    }

    @Test
    public void deleteWorksOnElementsButNotOnARepository()
    {
        IAction action = new Action("delete") {};
        NavigatorManager.getInstance().deleteSelectionChanged(action,
            new StructuredSelection(new DataSet("ds", new String[] {"f"}, new String[][] {{"v"}})));
        assertTrue(action.isEnabled());
        NavigatorManager.getInstance().deleteSelectionChanged(action, new StructuredSelection(REPO));
        assertFalse(action.isEnabled());
        NavigatorManager.getInstance().deleteSelectionChanged(action, StructuredSelection.EMPTY);
        assertFalse(action.isEnabled());
    }
}
