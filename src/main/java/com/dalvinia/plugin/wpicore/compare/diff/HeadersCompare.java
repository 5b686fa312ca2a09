package com.dalvinia.plugin.wpicore.compare.diff;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;

/**
 * {@link CompareInputFactory} that can create inputs for different headers such as
 * {@link MessageHeaderElement} names.
 */
public class HeadersCompare extends TextualCompareInputFactory
{

  /**
   * Creates a new headers message factory.
   *
   * @param is_request
   *          true if creating input for request
   */
  public HeadersCompare(boolean is_request)
  {
    super(is_request, "HeadersView.png", "Headers");
  }

  /**
   * @see com.dalvinia.plugin.wpicore.compare.diff.TextualCompareInputFactory#createInputElement(com.dalvinia.net.http.HttpRequest,
   *      com.dalvinia.net.http.HttpResponse,
   *      com.dalvinia.plugin.wpicore.compare.diff.TransactionCompareInput)
   */
  @Override
  public IMessageElement createInputElement(HttpRequest request, HttpResponse response, TransactionCompareInput compare_input)
  {
    return new MessageHeaderElement(HttpMessageStorage.suggestName(request.getRequestLine().getUrl(), request), selectMessage(request, response));
  }

}
