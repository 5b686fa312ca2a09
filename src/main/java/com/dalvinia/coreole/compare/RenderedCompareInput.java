/*
 * Compare editor input that pairs two transaction selections. prepareInput wraps each selection in
 * a SelectionNode under a DiffNode. findContentViewer picks a browser merge viewer when every side
 * can be shown in a browser. findStructureViewer picks a structure diff viewer backed by
 * DomStructureCreator, unless a configuration property hides it. Both kinds of viewer are cached
 * per parent Composite and dropped from the cache when their control is disposed.
 */
package com.dalvinia.coreole.compare;

import com.dalvinia.coreole.content.OleContentViewer;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.StructureDiffViewer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

public class RenderedCompareInput extends CompareEditorInput {

	public RenderedCompareInput(CompareConfiguration config,
            iTransactionSelection left_selection, iTransactionSelection right_selection) {
		super(config);
		this._left_selection = left_selection;
		this._right_selection = right_selection;
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
        ITypedElement left = new SelectionNode(this._left_selection);
        ITypedElement right = new SelectionNode(this._right_selection);
		// No ancestor is given, so the compare is two-way.
		DiffNode root = new DiffNode(left, right);
		return root;
	}
	
	@Override
	public Viewer findContentViewer(Viewer old_viewer, ICompareInput input, Composite parent) {
		ITypedElement left = input.getLeft();
		ITypedElement right = input.getRight();
		ITypedElement ancestor = input.getAncestor();

		// A null ancestor counts as viewable, so a two-way input whose two sides are viewable
		// selections takes the browser viewer. Any other side type falls back to the superclass.
		if (!isBrowserViewableType(left) || !isBrowserViewableType(right) || !isBrowserViewableType(ancestor)) {
			return super.findContentViewer(old_viewer, input, parent);
		}
		
		// Reuse the existing viewer.
		if (old_viewer instanceof BrowserContentMergeViewer)
			return old_viewer;

		// Keyed by parent, so repeated requests for the same parent reuse one viewer.
		BrowserContentMergeViewer viewer = _content_viewers.get(parent);
		if (viewer == null) {
			viewer = new BrowserContentMergeViewer(parent, getCompareConfiguration());
			_content_viewers.put(parent, viewer);
			removeOnDisposal(viewer, _content_viewers);
		}
		return viewer;
	}

	private static boolean isBrowserViewableType(ITypedElement left) {
		// DOM wrappers qualify, so nodes picked in the structure tree are shown in the browser
		// viewer as well. Selection nodes qualify only when OleContentViewer accepts their
		// response.
		if (left == null || left instanceof DOMNodeWrapper)
			return true;

		if (left instanceof SelectionNode) {
			SelectionNode node = (SelectionNode) left;
			return OleContentViewer.isResponseViewable(node.getSelection());
		}

		return false;
	}

	/**
	 * Only selection nodes or null sides qualify. The structure viewer is therefore offered for
	 * the top-level pair but not for pairs of DOM wrappers.
	 */
	private static boolean isStructureViewableType(ITypedElement left) {
		if (left == null || left instanceof SelectionNode)
			return true;
		
		return false;
		
	}
	private static <V extends Viewer> void removeOnDisposal(final V viewer,
			final Map<?, V> cache) {
		viewer.getControl().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Removes the viewer's entry through the map's value view, so the cache does not
				// hold onto a disposed viewer.
				cache.values().remove(viewer);
			}
		});
	}

	@Override
	public Viewer findStructureViewer(Viewer old_viewer, ICompareInput input, Composite parent) {
		CompareConfiguration config = getCompareConfiguration();
		Object hide = config.getProperty("com.dalvinia.wpicore.HideStructure");
		// Only a Boolean true hides the structure pane. A String "true", for example, leaves it
		// shown.
		if (hide instanceof Boolean && ((Boolean) hide).booleanValue()) {
			return null;
		}

		ITypedElement left = input.getLeft();
		ITypedElement right = input.getRight();
		ITypedElement ancestor = input.getAncestor();

		if (!isStructureViewableType(left) || !isStructureViewableType(right) || !isStructureViewableType(ancestor)) {
			return super.findStructureViewer(old_viewer, input, parent);
		}
		
		// Reuse the existing viewer.
		if (old_viewer instanceof StructureDiffViewer)
			return old_viewer;

		StructureDiffViewer viewer = _structured_viewers.get(parent);
		if (viewer == null) {
			viewer = new CustomStructureDiffViewer(parent, getCompareConfiguration());

			viewer.setStructureCreator(new DomStructureCreator());
			viewer.setAutoExpandLevel(-1);  // Expand all nodes.
			_structured_viewers.put(parent, viewer);
			removeOnDisposal(viewer, _structured_viewers);
		}
		return viewer;
	}

	private final Map<Composite, StructureDiffViewer> _structured_viewers = new HashMap<Composite, StructureDiffViewer>();
	private final Map<Composite, BrowserContentMergeViewer> _content_viewers = new HashMap<Composite, BrowserContentMergeViewer>();
	private final iTransactionSelection _left_selection;
	private final iTransactionSelection _right_selection;

}
