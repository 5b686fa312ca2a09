/*
 * Represents one testcase as a leaf in the navigator tree, identified only by its name. Every
 * lookup goes back through the repository by that name. The tooltip, icon and selection therefore
 * follow the current repository contents, and fall back to the name or null when the testcase is
 * gone. Selecting the element updates the navigator's selection, and processing the selection
 * opens the testcase in an editor.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorManager;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PartInitException;

@SuppressWarnings("serial")
public class TestcaseElement extends NavigatorElement
{
	public TestcaseElement(HTTPTestCase testcase, TestcaseNode parent)
	{
		// Only the name is kept, not the testcase object; it is the key for every later lookup.
		super(testcase.getName(), parent);
	}

	@Override
	public void clear()
	{
		// Nothing to do here.
	}

	@Override
	public String getTooltip()
	{
		HTTPTestCase testcase = getTestcase();
		// Without a testcase, the tooltip falls back to the stored name alone.
		if (testcase == null)
			return _name;
		String tooltip = testcase.getName() + "\n";
		// Dynamic content support chooses between the pro and lite descriptions, the same choice
		// getImage makes for the icon.
		if (testcase.getDynamicContentSupport())
			tooltip+= TextFactory.getText("NavigatorView.pro_testcase");
		else
			tooltip+= TextFactory.getText("NavigatorView.lite_testcase");
		
		return tooltip;
	}

	@Override
	public Image getImage()
	{
		// Removals reach the tree later than the repository, so a refresh in between finds the
		// testcase gone.
		HTTPTestCase testcase = getTestcase();
		if (testcase == null)
			return null;
		if (testcase.getDynamicContentSupport())
			return getReadOnlyImage("ProIcon-25x16.png", "ProIcon-25x16-readonly.png");
		else
			return getReadOnlyImage("LiteIcon-25x16.png", "LiteIcon-25x16-readonly.png");
	}

	@Override
	public boolean isLabelProperty(String property)
	{
		return false;
	}

	/**
	 * Null once the testcase has left its repository or the repository has been closed, until the
	 * tree drops this element.
	 */
	public HTTPTestCase getTestcase()
	{
		Repository repository = getRepository();
		return repository == null ? null : repository.getTestCase(_name);
	}

	@Override
	public boolean select()
	{
		NavigatorView navigator = NavigatorManager.getInstance().getNavigatorView();
		// Both values are looked up afresh, so the testcase can be null here, while the other
		// three selections are cleared.
		navigator.setSelectedRepository(getRepository());
		navigator.setSelectedTestcase(getTestcase());
		navigator.setSelectedDataset(null);
		navigator.setSelectedProfile(null);
		navigator.setSelectedResults(null);
		return true;
	}
	
	@Override
	public void processSelection()
	{
		Repository repo = getRepository();
		HTTPTestCase tc = getTestcase();
		
		try
		{
			// Either argument can be null, since both are looked up rather than stored.
			EditorManager.getInstance().openWPEditor(repo, tc);
		}
		catch (PartInitException e)
		{
			// A failure to open the editor is only logged, and the navigator selection is not
			// undone.
			Debug.log.out("TestcaseElement.processSelection(): Unable to create part: ", e);
		}
	}

	@Override
	public Object getSelection()
	{
		// Returns the testcase, or null if it is no longer in the repository.
		return getTestcase();
	}
}
