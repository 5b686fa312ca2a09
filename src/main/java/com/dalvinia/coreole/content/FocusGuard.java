package com.dalvinia.coreole.content;

import com.dalvinia.com.server.ProtectFocus;
import com.dalvinia.com.server.ProtectFocusAdapter;
import com.dalvinia.com.server.SharedObject;

/**
 * The IProtectFocus service of the content control: it keeps pages shown in the viewer from
 * taking the keyboard focus away from the rest of the workbench.
 */
class FocusGuard extends SharedObject implements ProtectFocus
{
	@Override
	protected void createAdapters()
	{
		new ProtectFocusAdapter<ProtectFocus>(ProtectFocus.DEFINITION, this);
	}

	/**
	 * @return false: the page may not take the focus
	 */
	public boolean AllowFocusChange()
	{
		return false;
	}
}
