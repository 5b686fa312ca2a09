/*
 * Drives an Eclipse compare editor over a left selection, a right transaction and an optional
 * ancestor. prepareInput asks the factory for one element per side. When both sides are field
 * maps, it pairs their fields with its own ordered matching; otherwise it hands the elements to
 * the Eclipse Differencer. Two check-box actions act as shared state: one is tied to the diff-tree
 * filter and refreshes every registered tree viewer, and the other switches URL decoding and
 * refreshes every URL-encoded text viewer. Viewers add themselves to these lists when created and
 * remove themselves when disposed, so each action reaches only live viewers.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.diff.FieldMapElement.FieldElement;
import com.dalvinia.plugin.wpicore.compare.document.FieldElementDocumentAdapter;
import com.dalvinia.plugin.wpicore.compare.view.ShowChangedFilter;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.DiffTreeViewer;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Implements compare input for an HTTP transaction.
 */
public class TransactionCompareInput extends CompareEditorInput
{
  /**
   * <p>
   * Creates a new compare input from various transactions.
   * </p>
   *
   * @param configuration
   *          of the compare panel
   * @param message_factory
   *          to create messages to compare
   * @param ancestor
   *          ancestor {@link HttpTransaction}
   * @param left
   *          {@link iTransactionSelection}
   * @param right
   *          {@link HttpTransaction}
   */
  public TransactionCompareInput(CompareConfiguration configuration, //
      TextualCompareInputFactory message_factory, //
      HttpTransaction ancestor, //
      iTransactionSelection left, //
      HttpTransaction right)
  {
    super(configuration);
    this._factory = message_factory;
    this._left = left;
    this._right = right;
    this._ancestor = ancestor;
    final WPImageCache cache = WPImageCache.getInstance();

    // The filter created in createDiffViewer holds this action, and toggling it only needs to
    // refresh each live tree viewer.
    this._showchanged = new Action(TextFactory.getText("Show_Only_Changed_Fields"), IAction.AS_CHECK_BOX)
    {
      @Override
      public void run()
      {
        // force diff viewers to refresh themselves
        for (DiffTreeViewer dtv : TransactionCompareInput.this._diff_viewers)
        {
          dtv.refresh();
        }
      }
    };
    this._showchanged.setChecked(true);
    this._showchanged.setImageDescriptor(cache.getImageDescriptor("changed.gif"));

    this._show_url_encoding = new Action(TextFactory.getText("Show_URL_Encoded"), IAction.AS_CHECK_BOX)
    {
      @Override
      public void run()
      {
        // refresh URL-encoded viewers
        for (UrlEncodedTextViewer v : TransactionCompareInput.this._url_text_viewers)
          v.refresh();
      }
    };
    this._show_url_encoding.setImageDescriptor(cache.getImageDescriptor("show_raw.gif"));
    // Starts unchecked, so field values are shown URL-decoded. FieldElement.getDocumentContent
    // checks it when a value fails to decode.
    this._show_url_encoding.setChecked(false);

  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see org.eclipse.compare.CompareEditorInput#canRunAsJob()
   */
  public boolean canRunAsJob()
  {
    return true;
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see org.eclipse.compare.CompareEditorInput#createDiffViewer(org.eclipse.swt.widgets.Composite)
   */
  @Override
  public Viewer createDiffViewer(Composite parent)
  {
    final DiffTreeViewer diff = new DiffTreeViewer(parent, getCompareConfiguration())
    {

      @Override
      protected void createToolItems(ToolBarManager tbm)
      {
        super.createToolItems(tbm);
        // add a field to show the changed items only
        tbm.add(TransactionCompareInput.this._showchanged);
      }

      @Override
      protected void handleDispose(DisposeEvent event)
      {
        // Removes the viewer from the list before the inherited disposal, so the toggle action
        // stops refreshing it.
        TransactionCompareInput.this._diff_viewers.remove(this);
        super.handleDispose(event);
      }
    };
    // Each tree viewer gets its own filter object, but all of them are tied to the one shared
    // action.
    diff.setFilters(new ViewerFilter[] { new ShowChangedFilter(this._showchanged) });
    this._diff_viewers.add(diff);
    return diff;
  }

  private static boolean usesURLEncoding(ITypedElement ele)
  {
    // Only a FieldElement can ask for URL encoding; null or any other element gives false.
    return (ele instanceof FieldElement) && ((FieldElement) ele).requiresURLEncoding();
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see org.eclipse.compare.CompareEditorInput#findContentViewer(org.eclipse.jface.viewers.Viewer,
   *      org.eclipse.compare.structuremergeviewer.ICompareInput,
   *      org.eclipse.swt.widgets.Composite)
   */
  @Override
  public Viewer findContentViewer(Viewer oldViewer, ICompareInput input, Composite parent)
  {
    // If any side, ancestor included, needs URL encoding, the URL-encoded viewer is used. A
    // missing side counts as not needing it.
    if (usesURLEncoding(input.getLeft()) ||
        usesURLEncoding(input.getRight()) ||
        usesURLEncoding(input.getAncestor()))
    {
      Viewer viewer = oldViewer;
      // Keeps the old viewer when it is already the URL-encoded kind. Otherwise a new one is
      // created, and it registers itself in _url_text_viewers.
      if (!(viewer instanceof UrlEncodedTextViewer))
        viewer = new UrlEncodedTextViewer(parent, this.getCompareConfiguration());

      viewer.setInput(input);
      return viewer;
    }
    return super.findContentViewer(oldViewer, input, parent);
  }

  /**
   * Filled and emptied by the viewers' creation and disposal, and iterated by the two actions' run
   * methods.
   */
  final Collection<DiffTreeViewer> _diff_viewers = new LinkedList<DiffTreeViewer>();
  final Collection<UrlEncodedTextViewer> _url_text_viewers = new LinkedList<UrlEncodedTextViewer>();
  final Action _showchanged;
  final Action _show_url_encoding;

  class UrlEncodedTextViewer extends TextMergeViewer
  {
    UrlEncodedTextViewer(Composite parent, CompareConfiguration configuration)
    {
      super(parent, configuration);
      _url_text_viewers.add(this);
    }

    @Override
    protected void createToolItems(ToolBarManager tbm)
    {
      // The URL-encoding toggle is placed ahead of the inherited tool items.
      tbm.add(_show_url_encoding);
      super.createToolItems(tbm);
    }

    @Override
    protected void handleDispose(DisposeEvent event)
    {
      _url_text_viewers.remove(this);
      super.handleDispose(event);
    }
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see org.eclipse.compare.CompareEditorInput#prepareInput(org.eclipse.core.runtime.IProgressMonitor)
   */
  @Override
  protected Object prepareInput(IProgressMonitor pm) throws InvocationTargetException, InterruptedException
  {
    try
    {
      // The overloads return null for a null selection or transaction. For example, a missing
      // right transaction leaves rightE null, which sends the comparison to the Differencer path.
      IMessageElement leftE = this._factory.createInputElement(this._left, this);
      IMessageElement rightE = this._factory.createInputElement(this._right, this);
      // The field-map path ignores the ancestor and compares only two ways.
      if ((leftE instanceof FieldMapElement) && (rightE instanceof FieldMapElement))
      { // add fast compare for field maps
        return doDiff((FieldMapElement) leftE, (FieldMapElement) rightE);
      }
      IMessageElement ancE = null;
      if (this._ancestor != null)
        ancE = this._factory.createInputElement(this._ancestor, this);
      // The Differencer runs a three-way comparison only when an ancestor element was built.
      return new Differencer().findDifferences(//
          ancE != null, //
          pm, //
          null, // user data
          ancE, // ancestor, if any
          leftE,//
          rightE);
    }
    finally
    {
      // Runs even when element creation or differencing throws.
      pm.done();
    }
  }

  private final HttpTransaction _right;
  private final HttpTransaction _ancestor;
  private final iTransactionSelection _left;
  private final TextualCompareInputFactory _factory;

  /**
   * Pairs fields in order. For each left field, the method searches the still-unmatched tail of
   * the right list. Right fields skipped over before a match become deletions, a left field with
   * no match becomes an addition, and a matched pair is CHANGE or NO_CHANGE depending on its
   * bytes. Example: left [a@0, b@1, c@2] and right [a@0, x@1, c@2]. Here a matches at index 0, so
   * position becomes 1. Then b is not found and becomes an addition. Finally c is found at index 1
   * of [x, c], so x becomes a deletion and position becomes 3.
   */
  private static IDiffContainer doDiff(FieldMapElement left_elements, FieldMapElement right_elements)
  {
    // The root's kind comes from comparing the two whole bodies.
    final DiffNode root = new DiffNode(left_elements.hasEqualContent(right_elements) ? Differencer.NO_CHANGE : Differencer.CHANGE, //
        null, left_elements, right_elements);
    List<FieldElement> remaining_right = right_elements.getFieldElementList();
    int position = 0;
    for (FieldElement left : left_elements.getFieldElementList())
    {
      final int index = remaining_right.indexOf(left);
      if (index < 0)
      {
        // element not found
        new DiffNode(root, Differencer.ADDITION, //
            null, // ancestor
            left, null);
      }
      else
      {
        // fill in elements not found in left set
        final ListIterator<FieldElement> it = remaining_right.listIterator();
        while (it.nextIndex() < index)
        {
          new DiffNode(root, Differencer.DELETION, //
              null, // ancestor
              null, it.next());
        }
        // process element
        final FieldElement right = it.next();
        if (!left.hasEqualContent(right))
        {
          new DiffNode(root, Differencer.CHANGE, //
              null, // ancestor
              left, right);
        }
        else
        {
          new DiffNode(root, Differencer.NO_CHANGE, //
              null, // ancestor
              left, right);
        }
        // skip processed element
        position += index + 1;
        // continue searching after the matched element
        remaining_right = right_elements.getFieldElementList().subList(position, right_elements.getFieldElementList().size());
      }
    }
    // fill in trailing elements not found in left set
    for (FieldElement right : remaining_right)
    {
      new DiffNode(root, Differencer.DELETION, //
          null, // ancestor
          null, right);
    }
    return root;
  }

  ISharedDocumentAdapter getSharedDocumentAdapter()
  {
    // Created on first request and then shared by every FieldElement of this input.
    if (this._shared_doc_adapter == null) this._shared_doc_adapter = new FieldElementDocumentAdapter();
    return this._shared_doc_adapter;
  }

  FieldElementDocumentAdapter _shared_doc_adapter = null;
}
