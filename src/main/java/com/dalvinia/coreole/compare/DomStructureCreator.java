/*
 * Connects DOM wrapper trees to the Eclipse structure-compare API. getStructure turns a
 * SelectionNode into its document's root wrapper, or passes an existing comparator through
 * unchanged. getContents gives each wrapper's content string for comparison, and destroy disposes
 * any tree that supports it. createStructure turns a runtime failure into a CoreException that
 * carries an error status.
 */
package com.dalvinia.coreole.compare;

import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.compare.structuremergeviewer.IStructureCreator2;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.services.IDisposable;

class DomStructureCreator implements IStructureCreator, IStructureCreator2 {
	@Override
	public IStructureComparator createStructure(Object input, IProgressMonitor monitor) throws CoreException {
		try {
			return getStructure(input);
		} catch(RuntimeException e) {
			// The original exception is kept as the status cause, and its localized message is
			// used as the status text.
			CoreException ce = new CoreException(new Status(IStatus.ERROR, "com.dalvinia.coreole", e.getLocalizedMessage(), e));
			throw ce;
		}
	}

	@Override
	public ITypedElement createElement(Object parent, Object content, IProgressMonitor monitor) throws CoreException {
		throw new UnsupportedOperationException("fixme");
	}

	@Override
	public void destroy(Object storage) {
		// For a DOMNodeWrapper this releases the whole subtree synchronously on the workbench
		// display thread.
		if (storage instanceof IDisposable) {
			((IDisposable) storage).dispose();
		}
	}

	@Override
	public String getName() {
		return "IE DOM";
	}

	@Override
	public IStructureComparator getStructure(Object input) {
		if (input instanceof IStructureComparator)
			return (IStructureComparator) input;
		
		if (input instanceof SelectionNode) {
			SelectionNode root_node = (SelectionNode) input;
			// This can be null when no content control has been associated with the selection yet.
			return root_node.createDocumentNode();
		}
		
		// Any other input type gives no structure.
		return null;
	}

	@Override
	public IStructureComparator locate(Object path, Object source) {
		throw new UnsupportedOperationException("fixme");
	}

	@Override
	public String getContents(Object node, boolean ignore_whitespace) {
		if (node instanceof DOMNodeWrapper) {
			return ((DOMNodeWrapper) node).getContentString();
		}
		
		return null;
	}

	@Override
	public void save(IStructureComparator structure, Object input) {
		throw new UnsupportedOperationException("fixme");
	}

}
