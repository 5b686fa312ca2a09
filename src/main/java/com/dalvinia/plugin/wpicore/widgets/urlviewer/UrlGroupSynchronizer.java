/*
 * Listens to a set of test cases and feeds every HTTP transaction it is introduced to into its own
 * UrlRootGroup, which UrlGroupTree uses as tree input. Elements are unwrapped first, and anything
 * that is not a transaction is passed over.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.model.RecursiveCompositeListener;
import com.aldelix.model.iComposite;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;

import org.eclipse.swt.widgets.Display;

public class UrlGroupSynchronizer extends RecursiveCompositeListener {
		private final UrlRootGroup 	_root 		= new UrlRootGroup();
		private final Display		_display;
		
		public UrlGroupSynchronizer(Display display, Collection<HTTPTestCase> testcases) {
			for (HTTPTestCase httptc : testcases) {
				attachTo(httptc, true);
			}
			_display = display;
		}

		protected boolean introduceElement(iComposite parent, iComposite modelElement, Integer position) {
			Object element = BaseTestcaseElementContentProvider.unwrap(modelElement);
			if (!(element instanceof HttpTransaction)) {
				//skip non-request elements
				return true;
			} 
			
			final HttpTransaction txn = (HttpTransaction)element;
			// With a display, the add is queued onto the UI thread through asyncExec, so the model
			// the viewer reads changes only there; without one it is added at once on the calling
			// thread.
			if (_display != null) {
				_display.asyncExec(new Runnable() {
					public void run() {
						getRoot().addTransaction(txn);
					}
				});
			} else {
				_root.addTransaction(txn);
			}
			return false;
		}
		
		public UrlRootGroup getRoot() {
			return _root;
		}
	}
