/*
 * A checkable "Beautify" action that reformats structured-source documents shown in source
 * viewers, or restores their original text when unchecked. register() records, for each document,
 * the object that fed its model, the model and the format processor found for its content type.
 * run() then formats or resets every registered document, with one progress step each. The action
 * is enabled only while at least one document is registered, and viewer input changes or viewer
 * disposal remove documents from the map.
 */
package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.wst.sse.core.internal.format.IStructuredFormatProcessor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.ui.internal.FormatProcessorsExtensionReader;

class FormatSourceAction
	extends Action
	implements ITextInputListener, IBeautifyAction
{
	public FormatSourceAction(IViewPart view)
	{
		super(TextFactory.getText("Beautify"), AS_CHECK_BOX);
		_status_line = view.getViewSite().getActionBars().getStatusLineManager();
		setEnabled(false);
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("beautify.png"));
	}
	
	@Override
	public void run() {
		IProgressMonitor progress = _status_line.getProgressMonitor();
		if (progress == null) {
			progress = new NullProgressMonitor();
		}
		// Total work equals the number of registered documents, and each one reports worked(1);
		// after a cancel the remaining documents are left untouched.
		progress.beginTask(getText(), _document_map.size());
		if (isChecked()) {
			// Apply formatting to the document
			for (DocumentAttributes attr : _document_map.values()) {
				attr.applyFormatting(progress);
				if (progress.isCanceled()) {
					return;
				}
				progress.worked(1);
			}
		} else {
			// Reset the document to its original state
			for (Map.Entry<IDocument, DocumentAttributes> entry : _document_map.entrySet()) {
				// The restored text is whatever the source object's toString() returns.
				entry.getValue().reset(entry.getKey());
				if (progress.isCanceled()) {
					return;
				}
				progress.worked(1);
			}
		}
		progress.done();
	}
	
	public void inputDocumentAboutToBeChanged(
			IDocument oldInput,
			IDocument newInput)
	{
		// nothing
	}
	
	public void inputDocumentChanged(
			IDocument oldInput,
			IDocument newInput)
	{
		// Only a switch away from a registered document changes the map, so the enabled state is
		// recomputed only in that case.
		if (_document_map.remove(oldInput) != null) {
			updateEnabledState();
		}
	}
	
	private void updateEnabledState() {
		setEnabled(!_document_map.isEmpty());
	}
	
	@Override
	public void attachTo(
			final SourceViewer viewer)
	{
		viewer.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				ACTION_MAP.remove(viewer);
				// Disposal is handled as an input change to null, which drops the viewer's current
				// document from the map and may disable the action.
				FormatSourceAction.this.inputDocumentChanged(viewer.getDocument(), null);
				viewer.removeTextInputListener(FormatSourceAction.this);
			}
		});
		// ACTION_MAP maps each viewer to its attached action; the dispose listener above removes
		// this entry again.
		ACTION_MAP.put(viewer, this);
		viewer.addTextInputListener(this);
	}
	
	void register(
			IDocument document,
			IStructuredModel model,
			Object source, // this is the object that fed the model
			IContentType contentType)
	{
		IStructuredFormatProcessor format_processor =
				FormatProcessorsExtensionReader.getInstance().getFormatProcessor(contentType.getId());
		
		// When no processor exists for the content type, any earlier registration of this document
		// is removed, so re-registering under an unsupported type drops it.
		if (format_processor != null) {
			DocumentAttributes attributes = new DocumentAttributes(source, model, format_processor);
			_document_map.put(document, attributes);
			// If beautify is already checked, a newly registered document is formatted right away,
			// under an indeterminate task when the status line supplies a monitor.
			if (isChecked()) {
				IProgressMonitor  progress = _status_line.getProgressMonitor();
				if (progress != null) {
					progress.beginTask(getText(), IProgressMonitor.UNKNOWN);
				}
				attributes.applyFormatting(progress);
				if (progress != null) {
					progress.done();
				}
			}
		} else {
			_document_map.remove(document);
		}
		
		updateEnabledState();
	}
	
	static class DocumentAttributes {
		DocumentAttributes(
				Object source,
				IStructuredModel model,
				IStructuredFormatProcessor processor)
		{
			_source = source;
			_model = model;
			_processor = processor;
		}
		
		void reset(IDocument document) {
			document.set(_source.toString());
		}
		
		/**
		 * The monitor is set only for this one formatModel call and is cleared afterwards even on
		 * failure, because exceptions are caught and logged instead of propagated.
		 */
		void applyFormatting(IProgressMonitor progress) {
			_processor.setProgressMonitor(progress);
			try {
				_processor.formatModel(_model);
			} catch (Exception ignore) {
				WstSsePluginBridge.log("Unable to apply source reformatting", ignore);
			}
			_processor.setProgressMonitor(null);
		}
		
		private final Object _source;
		private final IStructuredFormatProcessor _processor;
		private final IStructuredModel _model;
	}
	
	private final Map<IDocument, DocumentAttributes> _document_map = new HashMap<IDocument, DocumentAttributes>();
	private final IStatusLineManager _status_line;
	
	// Shared registry of the action attached to each source viewer
	static final Map<SourceViewer, FormatSourceAction> ACTION_MAP = new HashMap<SourceViewer, FormatSourceAction>();
}
