/*
 * Holds one side of a visual compare: a transaction selection and, once it has been set, the OLE
 * content control that shows it. createDocumentNode reads the control's current document on the
 * control's display thread and wraps its root as a DOMNodeWrapper. DomStructureCreator then uses
 * that wrapper as the structure root. The control reference and the listener array are guarded by
 * the instance lock. The listener field is replaced on each change, and notification iterates the
 * array fetched under the lock.
 */
package com.dalvinia.coreole.compare;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.automation.mshtml.HTMLDOMNode;
import com.dalvinia.coreole.automation.mshtml.HTMLDocument;
import com.dalvinia.coreole.automation.mshtml.HTMLElement;
import com.dalvinia.coreole.content.OleContentControl;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.util.SimpleCallable;

import org.eclipse.compare.IContentChangeListener;
import org.eclipse.compare.IContentChangeNotifier;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;

class SelectionNode implements ITypedElement, IContentChangeNotifier {

	public SelectionNode(iTransactionSelection selection) {
		this._selection = selection;
	}

	/**
	 * Retrieve the title of the selected transaction within its test case.
	 */
	@Override
	public String getName() {
		return _selection.getTestcase().getTitle(_selection.getTransaction());
	}
	
	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getType() {
		return "txt";
	}
	
	public iTransactionSelection getSelection() {
		return this._selection;
	}
	
	/**
	 * Until this has been called, createDocumentNode returns null.
	 */
	public synchronized void setControlAssociation(OleContentControl ole_content_control) {
		this._control = ole_content_control;
	}	
	
	public DOMNodeWrapper createDocumentNode() {
		final OleContentControl control;
		// The control is read under the lock and used outside it, so the blocking syncExec never
		// runs while holding the lock.
		synchronized(this) {
			control = this._control;
		}
			
		if (null == control)
			return null;
		
		DOMNodeWrapper root_node = CoreThreadUtils.syncExec(control.getDisplay(), new SimpleCallable<DOMNodeWrapper>() {
			@Override
			public DOMNodeWrapper call() {
				try {
					HTMLDocument root_doc = control.getDocument();
					if (null == root_doc)
						return null;
					
					try {
						// Tries the document itself as a DOM node first, then falls back to its
						// document element. The element wrapper is released after the cast;
						// root_node is what the new wrapper keeps.
						HTMLDOMNode root_node = HTMLDOMNode.attemptCast(root_doc);
						
						if (null == root_node) {
							HTMLElement doc_element = root_doc.getDocumentElement();
							if (doc_element != null) {
								try {
									root_node = HTMLDOMNode.attemptCast(doc_element);
								} finally {
									doc_element.dispose();
								}
							}
						}
						
						if (null != root_node) {
							// A null counter means the root's key comes only from its HTML id.
							return new DOMNodeWrapper(root_node, null);
						}
					} finally {
						// The document wrapper is released whether or not a root was found.
						root_doc.dispose();
					}
				} catch(ComException e) {
					Debug.log.out("SelectionNode.createDocumentNode() - error accessing root element:", e);
				}
				
				return null;
			}
		});
		return root_node;
	}


	/**
	 * Signal to listeners that the browser may have finished loading new content.
	 */
	@Deprecated
	protected void fireContentChanged() {
		for(IContentChangeListener listener : getListeners()) {
			try {
				// A failing listener is logged to the plugin log, and the remaining listeners are
				// still notified.
				listener.contentChanged(this);
			} catch(RuntimeException e) {
				ILog log = CoreOlePlugin.getInstance().getLog();
				log.log(new Status(IStatus.ERROR, "com.dalvinia.coreole", null, e));
			}
		}
	}

	synchronized IContentChangeListener[] getListeners() {
		return _content_listeners;
	}

	/**
	 * <p>Register an IContentChangeListener to be notified when the content is updated.</p>
	 */
	public synchronized void addContentChangeListener(IContentChangeListener listener) {
		Assert.isNotNull(listener);
		
		// A listener already registered is not added twice.
		if (ArrayUtils.indexOf(_content_listeners, listener) >= 0)
			return;
		
		_content_listeners = ArrayUtils.addTo(_content_listeners, listener);
	}

	public synchronized void removeContentChangeListener(IContentChangeListener listener) {
		_content_listeners = ArrayUtils.removeFrom(_content_listeners, listener);
	}

	private IContentChangeListener[] _content_listeners = new IContentChangeListener[0];
	private OleContentControl _control;
	private final iTransactionSelection _selection;

}
