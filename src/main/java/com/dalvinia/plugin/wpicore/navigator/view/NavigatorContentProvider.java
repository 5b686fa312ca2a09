package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TreeItem;

/**
 * NavigatorContentProvider class is a content provider for navigator
 * viewer. It provides elements/children for building tree on the viewer.
 * Input of viewer is ArrayList of NavigatorElement objects,
 * which are the top level nodes in the tree.
 *
 * When setInput method is called, it builds a node tree under each
 * top level element. When user request for children or parent,
 * the request is forwarded to the NavigatorElement.
 *
 * The class parameters are:
 * _input - Input object of this content provider
 * _arrayInput - ArrayList of top level NavigatorElements.
 *	             This is for faster processing locally.
 */
public class NavigatorContentProvider implements ITreeContentProvider {
    /**
     * Top-level RepositoryNode objects shown by the viewer. getElements always returns this list,
     * whatever input object the viewer passes. dispose sets it to null, so the provider cannot be
     * used after dispose.
     */
    private ArrayList _input;
    private ArrayList _arrayInput = new ArrayList();

    private NavigatorView _navigator;

    public NavigatorContentProvider(NavigatorView navigator) {
        _navigator = navigator;
    }

    /**
     * Only container elements have children. Leaf elements and unknown objects get null, not an
     * empty array.
     */
    public Object[] getChildren(Object element) {
        if(element instanceof NavContainerElement) {
            java.util.Collection<?> children = ((NavContainerElement<?>)element).getChildren();
            return children.toArray();
        }
        return null;
    }


    public Object getParent(Object element) {
        if(element instanceof NavigatorElement)
            return ((NavigatorElement)element).getParent();
        return null;
    }


    public boolean hasChildren(Object element) {
        if(element instanceof NavContainerElement)
            return !(((NavContainerElement<?>)element).getChildren()).isEmpty();
        return false;
    }


    /**
     * The inputElement argument is ignored. The viewer's input is expected to be this same list,
     * set by setInput or addItem.
     */
    public Object[] getElements(Object inputElement) {
        return _arrayInput.toArray();
    }


    public void dispose() {
        for (int i = 0; i < _arrayInput.size(); i++) {
            ((NavigatorElement)_arrayInput.get(i)).dispose();
        }

        _arrayInput = null;
        _input = null;
        _navigator = null;
    }


    /**
     * A null new input keeps the current list. Any other type is logged and ignored, so
     * _arrayInput is only ever replaced by an ArrayList.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        if(newInput == null)
            return;
        if(!(newInput instanceof ArrayList)) {
            Debug.log.out("NavigatorContentProvider.inputChanged() - invalid input " + newInput.getClass().toString());
            return;
        }
        _arrayInput = (ArrayList) newInput;
    }


    public ArrayList getInput() {
        return _input;
    }


    /**
     * Set ArrayList of repositories as an input to the viewer.
     * These repositories are parsed for their subelements.
     * @param input ArrayList of WptRepository objects.
     */
    public void setInput(ArrayList input) {
        TreeViewer viewer = _navigator.getViewer();

        // The old nodes are removed from the viewer before they are disposed. Otherwise the viewer
        // would still hold elements whose parent and name have been cleared.
        if(_arrayInput.size() > 0) {
            viewer.remove(_arrayInput.toArray());

            for (int i = 0; i < _arrayInput.size(); i++) {
                ((NavigatorElement)_arrayInput.get(i)).dispose();
            }

            _arrayInput.clear();
        }

        // Each entry of input must be a WptRepository, or the cast below throws
        // ClassCastException. An empty input leaves the tree with no top-level nodes.
        _arrayInput = new ArrayList();

        for (int i = 0; i < input.size(); i++) {
            WptRepository rep = (WptRepository)input.get(i);
            RepositoryNode node = new RepositoryNode(rep, _navigator);
            _arrayInput.add(node);
        }

        // Redraw is off while the tree is emptied and refilled, so it is never painted half-built.
        // The refresh runs after redraw is back on.
        viewer.getTree().setRedraw(false);
        viewer.getTree().removeAll();
        viewer.setInput(_arrayInput);
        viewer.getTree().setRedraw(true);
        viewer.refresh();
    }


    /**
     * Remove specified element from the tree.
     * The same object needs to exists in the tree. This is
     * done by comparing "fullText" with the file path of the WptRepository.
     * @param item the element to remove from the tree
     * @param rep repository that owns this element
     */
    public void removeItem(Object item, Object rep) {
        TreeViewer viewer = _navigator.getViewer();

        if(item instanceof WptRepository) {
            // Search for node that represent repository and remove it
            for (int i = 0; i < _arrayInput.size(); i++) {
                // A repository node is found by comparing its full text with the repository's file
                // path. Every matching node is removed. Items of other types are ignored.
                if(((NavigatorElement)_arrayInput.get(i)).getFullText().equals(((WptRepository)item).getFilePath())) {
                    NavigatorElement toRemove = (NavigatorElement) _arrayInput.get(i);
                    viewer.remove(toRemove);
                    _arrayInput.remove(i);
                    i--;
                    toRemove.clear();
                }
            }
        }
        else if(item instanceof HTTPTestCase || item instanceof DataSet || item instanceof LoadProfile || item instanceof LoadtestResult) {
            for (int i = 0; i < _arrayInput.size(); i++) {
                // For model items, rep must be a WptRepository and the matching top-level node a
                // RepositoryNode. The node removes the item itself.
                if(((NavigatorElement)_arrayInput.get(i)).getFullText().equals(((WptRepository)rep).getFilePath()))
                    ((RepositoryNode)_arrayInput.get(i)).removeItem(item, viewer);
            }
        }
    }


    /**
     * Add new element to the tree. A repository is added as a new
     * top level node; other items are added under the node of the
     * repository(rep) they belong to.
     * @param item new element to add to the tree
     * @param rep repository that already exists in the tree
     */
    public void addItem(Object item, Object rep) {
        RepositoryNode node;
        TreeViewer viewer = _navigator.getViewer();

        if(item instanceof WptRepository) {
            node = new RepositoryNode((WptRepository) item, _navigator);

            // This is the first repository, so it becomes the viewer input. Expanding and
            // collapsing everything with redraw off makes the viewer create items for the whole
            // tree while showing it collapsed.
            if(_arrayInput.isEmpty()) {  // the tree is empty
                _arrayInput.add(node);
                viewer.getTree().setRedraw(false);
                viewer.setInput(_arrayInput);
                viewer.expandAll();
                viewer.collapseAll();
                viewer.getTree().setRedraw(true);
            }
            else {		// there are other top level element(s) in tree already
                _arrayInput.add(node);

                // Save the selection and restore it after expanding the new node
                TreeItem[] selection = viewer.getTree().getSelection();

                // Refresh first so the viewer knows the new node. Then the current expansion is
                // captured, the new node is expanded to all levels (-1) and the captured state is
                // put back, so existing nodes keep how they looked.
                viewer.refresh(true);
                Object[] expanded = viewer.getExpandedElements();
                viewer.getTree().setRedraw(false);
                viewer.expandToLevel(node, -1);
                viewer.setExpandedElements(expanded);
                viewer.getTree().setRedraw(true);

                // Restore the saved selection
                viewer.getTree().setSelection(selection);

            }
        }

        else if(item instanceof HTTPTestCase || item instanceof DataSet || item instanceof LoadProfile || item instanceof LoadtestResult) {
            for (int i = 0; i < _arrayInput.size(); i++) {
                if(((NavigatorElement)_arrayInput.get(i)).getFullText().equals(((WptRepository)rep).getFilePath())) {
                    // Add this node to correct repository in the tree
                    ((RepositoryNode)_arrayInput.get(i)).addItem(item, viewer);
                }
            }
        }
    }


    /**
     * Set this element as selected element for repository.
     * @param item which item is selected when repository is active
     * @param rep repository to set selection for
     */
    public void setSelection(Object item, Repository rep) {
        // Repositories are matched on file path. Every matching node receives the selection.
        for (int i = 0; i < _arrayInput.size(); i++) {
            if(((NavigatorElement)_arrayInput.get(i)).getFullText().equals(rep.getFilePath())) {
                // Set selection of this repository correct
                ((RepositoryNode)_arrayInput.get(i)).setSelection(item, _navigator.getViewer());
            }
        }
    }

}
