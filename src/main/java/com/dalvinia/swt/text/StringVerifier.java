/*
 * Vetoes a Text edit by building the text it would produce: the current contents with start..end
 * replaced by the inserted text, which is then judged by approveChangeTo.
 */
package com.dalvinia.swt.text;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public abstract class StringVerifier implements VerifyListener 
{
	@Override
	public void verifyText(final VerifyEvent e)
	{
		final StringBuilder text = new StringBuilder(((Text)e.widget).getText());
		text.replace(e.start, e.end, e.text);
		
		e.doit = approveChangeTo(text); 
	}

	protected abstract boolean approveChangeTo(CharSequence text);
}
