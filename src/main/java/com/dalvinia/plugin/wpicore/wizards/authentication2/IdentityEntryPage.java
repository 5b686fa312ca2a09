/*
 * Builds a wizard page where the user enters or checks an identity in an IdentityEditor. The
 * editor sits at the top and the synchronizer's compatibility chart at the bottom. The
 * synchronizer is connected to the editor so it can follow the editor's state. createIdentity
 * reads the result back from the editor. setIdentity pushes a suggested identity in and switches
 * the description between an enter prompt and a verify prompt. Every method using _editor requires
 * createControl to have run.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.plugin.wpicore.editors.identity.IdentityEditor;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;

import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class IdentityEntryPage extends WizardPage implements IdentityPage
{
	public IdentityEntryPage(Repository repo, HTTPTestCase testcase, Set<IdentityField> editable, Set<IdentityField> required, ProRequirementSynchronizer synchronizer)
	{
		super("enterid");
		Assert.isNotNull(repo);
		_repo = repo;
		Assert.isNotNull(testcase);
		_testcase = testcase;
		// Every required field must also be editable, or construction fails.
		Assert.isLegal(editable.containsAll(required));
		_editable_fields = editable;
		_required_fields = required;
		// The synchronizer is not checked here, but createControl dereferences it, so it must be
		// non-null.
		_requires_pro = synchronizer;
		setDescription(TextFactory.getText("AuthenticationWizard.enterid.desc_enter"));
		{
		final WPImageCache cache = WPImageCache.getInstance();
		setImageDescriptor(cache.getImageDescriptor("ProBanner-54x44.png"));
		}
	}

	@Override public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new BorderLayout());

		// The editor exists only from here on, and setIdentity, setSuggestedDataSet and
		// createIdentity depend on it.
		_editor = new IdentityEditor(container, _repo, _testcase, _editable_fields, _required_fields);

		_editor.getControl().setLayoutData(BorderLayout.NORTH);

		_requires_pro.createCompatibilityChart(container).getControl().setLayoutData(BorderLayout.SOUTH);

		_requires_pro.connectToIdentityEditor(_editor);

		setControl(container);
	}

	@Override public Identity createIdentity()
	{return _editor.getIdentity();}

	public void setSuggestedDataSet(DataSet dataset)
	{_editor.setAdvisedDataset(dataset);}

	public void setIdentity(Identity identity)
	{
		// An identity equal to the last one pushed is ignored, so the editor's current contents
		// are not reset to it again.
		if (Utils.equal(identity, _last_identity) == true)
		{return;}
		_editor.setIdentity(identity);
		_last_identity = identity;

		final String msg;
		if (identity == null)
		{msg = TextFactory.getText("AuthenticationWizard.enterid.desc_enter");}
		else
		{msg = TextFactory.getText("AuthenticationWizard.enterid.desc_verify");}
		setDescription(msg);
	}

	/**
	 * Holds the last identity passed to setIdentity, not whatever the editor currently shows.
	 */
	private Identity _last_identity;
	private IdentityEditor _editor;

	private final Repository _repo;
	private final HTTPTestCase _testcase;
	private final Set<IdentityField> _editable_fields;
	private final Set<IdentityField> _required_fields;
	private final ProRequirementSynchronizer _requires_pro;
}
