package com.dalvinia.plugin.wpicore.wizards;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;

/*
 * Base class for wizard pages.
 */
public abstract class WpiWizardPage
	extends WizardPage
{
	/**
	 * Constructor.
	 * 
	 * @param pageName
	 *            name of this wizard page
	 */
	public WpiWizardPage( String pageName )
	{
		super( pageName );
	}

	/**
	 * Constructor.
	 * 
	 * @param pageName
	 *            name of this wizard page
	 * @param title
	 *            title of this wizard page
	 * @param titleImage
	 *            image to be displayed in the upper right corner of this wizard
	 *            page, or <code>null</code> if none
	 */
	public WpiWizardPage( String pageName, String title,
			ImageDescriptor titleImage )
	{
		super( pageName, title, titleImage );
	}

	public boolean allowFlipToPreviousPage()
	{
		return _allow_previous;
	}

	public void allowFlipToPreviousPage( boolean allow )
	{
		_allow_previous = allow;
	}

	@Override
	public IWizardPage getPreviousPage()
	{
		IWizardPage previous_page = null;

		// When flipping back is disallowed, returning null reports that there is no previous page,
		// so Back cannot be used.
		if( allowFlipToPreviousPage() )
			previous_page = super.getPreviousPage();

		return previous_page;
	}

	/**
	 * The default of true keeps normal back navigation until a caller turns it off.
	 */
	private boolean _allow_previous = true;
}
