package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One way of showing the request or the response of a transaction in the content view (text,
 * image, raw bytes...). Viewers are registered at the request and response content viewer
 * extension points and made through their no-argument constructor.
 */
public abstract class ContentViewer
{
	/**
	 * Creates the viewer's control and lets the view track it.
	 *
	 * @param view the content view holding the viewer, or null outside the view
	 */
	public Control createControl(Composite parent, ContentView view)
	{
		_control = createContent(parent, view);
		if (view != null && _control != null)
			view.attachControlListeners(this, _control);
		return _control;
	}

	protected abstract Control createContent(Composite parent, ContentView view);

	/**
	 * @return the control made by createControl, null before
	 */
	public Control getControl()
	{
		return _control;
	}

	/**
	 * @param show_response true to show the transactions' responses, false for their requests
	 */
	public void setShowResponse(boolean show_response)
	{
		_show_response = show_response;
	}

	public boolean isShowResponse()
	{
		return _show_response;
	}

	/**
	 * @return the request or the response of the selection, as this viewer shows
	 */
	protected BaseMessage getMessage(iTransactionSelection selection)
	{
		if (selection == null)
			return null;
		return _show_response ? selection.getResponse() : selection.getRequest();
	}

	/**
	 * Enables or disables the viewer's control.
	 */
	public void setEnabled(boolean enabled)
	{
		if (_control != null && !_control.isDisposed())
			_control.setEnabled(enabled);
	}

	/**
	 * Marks the viewer as the one shown among the viewers of the selection.
	 */
	public void setSelected(boolean selected)
	{
		_selected = selected;
	}

	public boolean isSelected()
	{
		return _selected;
	}

	/**
	 * Scales the shown content; viewers whose content does not scale keep it as it is.
	 */
	public void setZoom(float value)
	{
		_zoom = value;
	}

	public float getZoom()
	{
		return _zoom;
	}

	/**
	 * @return true when the control is made only once the viewer is selected, because it is
	 *         costly to keep
	 */
	public boolean createOnSelect()
	{
		return false;
	}

	/**
	 * @return the text shown instead of the viewer when it can't show the selection
	 */
	public String getDisabledMessage()
	{
		return TextFactory.getText("No_Content"); //$NON-NLS-1$
	}

	/**
	 * @return true when this viewer is the best one for the selection
	 */
	public abstract boolean isPreferred(iTransactionSelection selection);

	/**
	 * @return true when this viewer can show the selection
	 */
	public abstract boolean isViewable(iTransactionSelection selection);

	public abstract void showContent(iTransactionSelection selection);

	/**
	 * Removes the shown content.
	 */
	public abstract void clearViewer();

	/** True to show responses, false for requests. */
	protected boolean _show_response = true;
	private boolean _selected;
	private float _zoom = 1.0f;
	private Control _control;
}
