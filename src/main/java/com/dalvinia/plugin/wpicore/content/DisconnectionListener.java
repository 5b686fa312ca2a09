/*
 * Releases a document provider's connection for one viewer input once the viewer switches to
 * another document or its text widget is disposed. attach() must be called to start listening, and
 * whichever of those two events comes first triggers the disconnect.
 */
package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.IDocumentProvider;

class DisconnectionListener implements ITextInputListener, DisposeListener {
	
	private final ITextViewer _viewer;
	private final IDocumentProvider _provider;
	private final Object _input;
	
	DisconnectionListener(
			ITextViewer viewer,
			IDocumentProvider provider,
			Object input)
	{
		_viewer = viewer;
		_provider = provider;
		_input = input;
	}
	
	private void disconnect() {
		_provider.disconnect(_input);
		// Both listeners are removed here, so the other event arriving later finds this listener
		// gone and does not disconnect the input a second time.
		_viewer.removeTextInputListener(this);
		Control c = _viewer.getTextWidget();
		if (c != null)
			c.removeDisposeListener(this);
	}
	
	public void inputDocumentChanged(
			IDocument oldInput,
			IDocument newInput)
	{
		disconnect();
	}
	
	public void inputDocumentAboutToBeChanged(
			IDocument oldInput,
			IDocument newInput)
	{
		// nothing
	}
	
	public void widgetDisposed(DisposeEvent e) {
		disconnect();
	}
	
	public void attach() {
		_viewer.addTextInputListener(this);
		// Unlike disconnect(), this assumes the viewer already has a text widget.
		_viewer.getTextWidget().addDisposeListener(this);
	}
}
