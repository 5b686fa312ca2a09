package com.dalvinia.plugin.wpicore.editor.view;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Content of the testcase editor's tree: a row for each page of the testcase, with a row for each of
 * its transactions below. It marks the rows that miss their duration goals and, while the testcase
 * is compared with another (a replay, or another testcase), the changes of size, duration and
 * status from one to the other, page by page and transaction by transaction in order.
 */
public class WPEditorContentProvider implements ITreeContentProvider
{
    public WPEditorContentProvider(WPEditor editor)
    {
        _editor = editor;
    }

    /**
     * Shows the testcase's pages in the editor's tree.
     */
    public void setInput(HTTPTestCase testcase)
    {
        _input = testcase;
        rebuild();
        TreeViewer viewer = _editor.getViewer();
        if (viewer != null && !viewer.getControl().isDisposed())
            viewer.setInput(testcase);
    }

    public HTTPTestCase getInput()
    {
        return _input;
    }

    /**
     * While recording, each page added is revealed as it arrives.
     */
    public void setRecording(boolean recording)
    {
        _recording = recording;
    }

    /**
     * @return the page rows, in tree order
     */
    public ArrayList getArrayList()
    {
        return _elements;
    }

    private void rebuild()
    {
        _elements = new ArrayList<WebPageElement>();
        if (_input != null)
        {
            synchronized (_input.getModificationLock())
            {
                for (int i = 0; i < _input.getNumberPages(); i++)
                    _elements.add(createElement(_input.getPage(i)));
            }
        }
        applyComparison();
    }

    private WebPageElement createElement(WebPage page)
    {
        HttpTransaction txn = page.getCompositeSize() > 0 ? page.getTransaction(page.findPageTransaction()) : null;
        WebPageElement element = new WebPageElement(_editor, _input, txn, page);
        evaluateGoals(element);
        return element;
    }

    /**
     * Marks the page and its transactions that miss their duration goals; a page or transaction
     * without a goal of its own is held to the testcase's default goal.
     */
    private void evaluateGoals(WebPageElement element)
    {
        element.clearFailures();
        PageDurationGoal page_goal = element.getPage().getPerformanceGoal();
        if (page_goal == null)
            page_goal = _input.getDefaultPageDurationGoal();
        if (page_goal != null && !page_goal.isNoOp())
            element.addFailure(page_goal.evaluate(element.getPage()));
        for (Object child : element.getChildren())
        {
            WPEditorElement txn_element = (WPEditorElement) child;
            txn_element.clearFailures();
            TransactionDurationGoal txn_goal = txn_element.getTransaction().getPerformanceGoal();
            if (txn_goal == null)
                txn_goal = _input.getDefaultTransactionDurationGoal();
            if (txn_goal != null && !txn_goal.isNoOp())
                txn_element.addFailure(txn_goal.evaluate(txn_element.getTransaction()));
        }
    }

    //-- Changes of the testcase --

    /**
     * A page added to the testcase gets its row at the page's place; a transaction added to a
     * page rebuilds that page's row.
     */
    public void addItem(iComposite item)
    {
        Object object = item instanceof CompositeWrapper ? ((CompositeWrapper) item).getWrappedObject() : item;
        if (_input == null)
            return;
        if (object instanceof WebPage)
        {
            WebPage page = (WebPage) object;
            int index = _input.indexOf(page);
            if (index < 0)
                return;
            // a page whose row was made when the input was set (a replay's first page) keeps it
            for (WebPageElement held : _elements)
            {
                if (held.getPage() == page)
                    return;
            }
            WebPageElement element = createElement(page);
            _elements.add(Math.min(index, _elements.size()), element);
            applyComparison();
            refresh();
            if (_recording && _editor.getViewer() != null)
                _editor.getViewer().reveal(element);
        }
        else if (object instanceof HttpTransaction)
        {
            WebPageElement element = findElementHolding((HttpTransaction) object);
            if (element != null)
                updateEditorItem(element, element.getPage());
        }
    }

    /**
     * A page removed from the testcase loses its row; a transaction removed from a page (the
     * source) rebuilds that page's row.
     */
    public void removeItem(iComposite item, iComposite source)
    {
        Object object = item instanceof CompositeWrapper ? ((CompositeWrapper) item).getWrappedObject() : item;
        if (object instanceof WebPage)
        {
            for (int i = 0; i < _elements.size(); i++)
            {
                if (_elements.get(i).getPage() == object)
                {
                    _elements.remove(i);
                    break;
                }
            }
            applyComparison();
            refresh();
        }
        else if (source instanceof WebPage)
        {
            for (WebPageElement element : _elements)
            {
                if (element.getPage() == source)
                {
                    updateEditorItem(element, (WebPage) source);
                    break;
                }
            }
        }
    }

    private WebPageElement findElementHolding(HttpTransaction txn)
    {
        for (WebPageElement element : _elements)
        {
            WebPage page = element.getPage();
            for (int i = 0; i < page.getCompositeSize(); i++)
            {
                if (page.getTransaction(i) == txn)
                    return element;
            }
        }
        return null;
    }

    /**
     * Shows the changed transaction at the index among the page row's transaction rows.
     */
    public void updateEditorItem(WebPageElement element, int index, HttpTransaction txn)
    {
        if (_input == null)
            return;
        element.rebuild(_input);
        evaluateGoals(element);
        applyComparison(element);
        TreeViewer viewer = _editor.getViewer();
        if (viewer != null)
        {
            viewer.refresh(element, true);
            Object[] children = element.getChildren();
            if (index >= 0 && index < children.length)
                viewer.update(children[index], null);
        }
    }

    /**
     * Shows the changed page: its title, transactions and totals.
     */
    public void updateEditorItem(WebPageElement element, WebPage page)
    {
        if (_input == null)
            return;
        element.rebuild(_input);
        element.resetTitle(_input);
        evaluateGoals(element);
        applyComparison(element);
        TreeViewer viewer = _editor.getViewer();
        if (viewer != null)
            viewer.refresh(element, true);
    }

    /**
     * Shows the rows again, with the current difference settings.
     */
    public void updateInput()
    {
        applyComparison();
        refresh();
    }

    private void refresh()
    {
        TreeViewer viewer = _editor.getViewer();
        if (viewer != null && !viewer.getControl().isDisposed() && viewer.getContentProvider() == this)
            viewer.refresh(true);
    }

    /**
     * Puts the page rows in the order of the sorted tree items, and shows the sort column.
     *
     * @param sorted the tree's top items in their new order
     * @param direction SWT.UP or SWT.DOWN
     * @param expanded the rows to keep expanded
     */
    public void redrawSortedTable(List sorted, int column, int direction, Object[] expanded)
    {
        ArrayList<WebPageElement> ordered = new ArrayList<WebPageElement>();
        for (Object entry : sorted)
        {
            Object data = entry instanceof TreeItem ? ((TreeItem) entry).getData() : entry;
            if (data instanceof WebPageElement)
                ordered.add((WebPageElement) data);
        }
        // Rows the sort did not cover keep their place at the end.
        for (WebPageElement element : _elements)
        {
            if (!ordered.contains(element))
                ordered.add(element);
        }
        _elements = ordered;
        TreeViewer viewer = _editor.getViewer();
        if (viewer == null)
            return;
        Tree tree = viewer.getTree();
        viewer.refresh(true);
        if (column >= 0 && column < tree.getColumnCount())
        {
            tree.setSortColumn(tree.getColumn(column));
            tree.setSortDirection(direction);
        }
        viewer.setExpandedElements(expanded);
    }

    //-- Comparison --

    /**
     * Compares the testcase with the other one, page by page and transaction by transaction.
     */
    public void showComparison(HTTPTestCase comparison)
    {
        _comparison = comparison;
        updateInput();
    }

    public void removeComparison()
    {
        _comparison = null;
        updateInput();
    }

    /**
     * @return true when the shown testcase is older than the one it is compared with
     */
    public boolean getViewingOldest()
    {
        return _viewing_oldest;
    }

    private void applyComparison()
    {
        if (_comparison != null && _input != null)
            _viewing_oldest = _input.getStartTime() <= _comparison.getStartTime();
        for (WebPageElement element : _elements)
            applyComparison(element);
    }

    /**
     * Sets the row's changes from the older testcase to the newer one (older minus newer), and the
     * status and transaction it is compared with; all are null without a comparison or a match.
     */
    private void applyComparison(WebPageElement element)
    {
        WebPage other_page = null;
        if (_comparison != null)
        {
            int index = _input == null ? -1 : _input.indexOf(element.getPage());
            if (index >= 0 && index < _comparison.getNumberPages())
                other_page = _comparison.getPage(index);
        }
        HttpTransaction other_main = other_page == null || other_page.getCompositeSize() == 0 ? null
            : other_page.getTransaction(other_page.findPageTransaction());
        setChanges(element, other_page == null ? null : other_page.getTotalSize(),
            other_page == null ? null : other_page.getElapsedTime(), other_main);
        Object[] children = element.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            HttpTransaction other = other_page != null && i < other_page.getCompositeSize()
                ? other_page.getTransaction(i) : null;
            // Without metrics for the other transaction there is nothing to compare.
            HttpTransactionMetrics metrics = other == null ? null : other.peekMetrics();
            setChanges((WPEditorElement) children[i], metrics == null ? null : (Long) metrics.getSize(),
                metrics == null ? null : (Long) metrics.getDuration(), other);
        }
    }

    private void setChanges(WPEditorElement element, Long other_size, Long other_duration, HttpTransaction other)
    {
        element.setSizeChange(other_size == null ? null : change(element.getSize(), other_size));
        element.setDurationChange(other_duration == null ? null : change(element.getDuration(), other_duration));
        element.setCompareTxn(other);
        element.setCompareStatus(other == null ? null : other.getResponse().getStatusLine().getStatusCode());
    }

    private long change(long value, long other_value)
    {
        return _viewing_oldest ? value - other_value : other_value - value;
    }

    //-- ITreeContentProvider --

    public Object[] getElements(Object input)
    {
        return _elements.toArray();
    }

    public Object[] getChildren(Object parent)
    {
        return parent instanceof WPEditorElement ? ((WPEditorElement) parent).getChildren() : new Object[0];
    }

    public Object getParent(Object element)
    {
        return element instanceof WPEditorElement ? ((WPEditorElement) element).getParent() : null;
    }

    public boolean hasChildren(Object element)
    {
        return element instanceof WPEditorElement && ((WPEditorElement) element).hasChildren();
    }

    /**
     * A testcase set on the viewer directly becomes the input too; rows dropped by dispose are
     * made again when the provider is attached to a viewer once more.
     */
    public void inputChanged(Viewer viewer, Object old_input, Object new_input)
    {
        if (new_input instanceof HTTPTestCase && (new_input != _input || old_input == null))
        {
            _input = (HTTPTestCase) new_input;
            rebuild();
        }
    }

    public void dispose()
    {
        _elements = new ArrayList<WebPageElement>();
    }

    private final WPEditor _editor;
    private HTTPTestCase _input;
    private ArrayList<WebPageElement> _elements = new ArrayList<WebPageElement>();
    private boolean _recording;
    private HTTPTestCase _comparison;
    private boolean _viewing_oldest;
}
