package com.dalvinia.plugin.wpicore.compare.diff;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.CompareInputFactory;
import com.dalvinia.plugin.wpicore.compare.view.TransactionCompareConfig;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.swt.graphics.Image;

/**
 * {@link CompareInputFactory} that can create inputs for different content such as
 * {@link MessageContentElement} or {@link FieldMapElement} names.
 */

abstract class TextualCompareInputFactory extends CompareInputFactory
{
  public TextualCompareInputFactory(boolean is_request, String image_name, String item_id)
  {
    super(is_request);
    _image_name = image_name;
    _item_text = TextFactory.getText((is_request ? "Request_" : "Response_") + item_id);
  }

  /**
   * <p>
   * Creates an input element from the specified transaction.
   * </p>
   *
   * @param trxn
   *          for which to create the input element
   * @param compare_input
   *          parent input for which to create input element
   * @return {@link IMessageElement}.
   */
  public IMessageElement createInputElement(HttpTransaction trxn, TransactionCompareInput compare_input)
  {
    if (trxn == null) return null;
    return createInputElement(trxn.getRequest(), trxn.getResponse(), compare_input);
  }

  public IMessageElement createInputElement(iTransactionSelection trxn, TransactionCompareInput compare_input)
  {
    if (trxn == null) return null;
    return createInputElement(trxn.getRequest(), trxn.getResponse(), compare_input);
  }

  /**
   * Creates an input element.
   *
   * @param request
   *          to compare
   * @param response
   *          to compare
   * @param compare_input
   *          parent input for which to create input element
   * @return element suitable for comparison
   */
  public abstract IMessageElement createInputElement(HttpRequest request, HttpResponse response, TransactionCompareInput compare_input);

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see com.dalvinia.plugin.wpicore.compare.CompareInputFactory#getImage()
   */
  @Override
  public Image getImage()
  {
    return WPImageCache.getInstance().getImage(_image_name);
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see com.dalvinia.plugin.wpicore.compare.CompareInputFactory#getItemText()
   */
  @Override
  public String getItemText()
  {
    return _item_text;
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see com.dalvinia.plugin.wpicore.compare.CompareInputFactory#createCompareConfiguration()
   */
  @Override
  public CompareConfiguration createCompareConfiguration()
  {
    return new TransactionCompareConfig();
  }

  private static HttpTransaction findComparableTransaction(iTransactionSelection selection, HTTPTestCase tc)
  {
    if (tc == null) return null;
    final HttpTransaction match;
    try
    {
      match = tc.findTransactionByTestId(selection.getTransaction().getTestId());
    }
    catch (IllegalArgumentException iae)
    {
      return null;
    }
    return match;
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see com.dalvinia.plugin.wpicore.compare.CompareInputFactory#canCompare(com.dalvinia.plugin.wpicore.selections.iTransactionSelection,
   *      com.aldelix.trainer.model.HTTPTestCase)
   */
  @Override
  public boolean canCompare(iTransactionSelection selection, HTTPTestCase other)
  {
    return findComparableTransaction(selection, other) != null;
  }

  @Override
  public CompareEditorInput createEmbeddedEditorInput(CompareConfiguration cc, ErrorSelection selection)
  {
    return null; // do not currently support this
  }

  @Override
  public CompareEditorInput createEditorInput(CompareConfiguration cc, HTTPTestCase ancestor, iTransactionSelection selected, HTTPTestCase other)
  {
    return new TransactionCompareInput(cc, this, //
        findComparableTransaction(selected, ancestor), //
        selected, //
        findComparableTransaction(selected, other));
  }

  private final String _image_name;
  private final String _item_text;

}
