/*
 * Builds the element that stands for one side's message content in a transaction comparison. The
 * message chosen by selectMessage is checked for a body field map, which decides whether the
 * content is split into per-field children or compared as a single block of bytes.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.CumulativeBodyField;

/**
 * {@link CompareInputFactory} that can create inputs for different content such as
 * {@link MessageContentElement} or {@link FieldMapElement}.
 */
public class ContentCompare extends TextualCompareInputFactory
{

  public ContentCompare(boolean is_request)
  {
    super(is_request, "ContentView.gif", "Content");
  }

  /**
   * @see com.dalvinia.plugin.wpicore.compare.diff.TextualCompareInputFactory#createInputElement(com.dalvinia.net.http.HttpRequest,
   *      com.dalvinia.net.http.HttpResponse,
   *      com.dalvinia.plugin.wpicore.compare.diff.TransactionCompareInput)
   */
  @Override
  public IMessageElement createInputElement(HttpRequest request, HttpResponse response, TransactionCompareInput compare_input)
  {
    BaseMessage msg = selectMessage(request, response);
    final HttpUrl url = request.getRequestLine().getUrl();
    final BodyFieldMap map = BodyFieldMap.getMap(msg);
    // A map holding exactly one CumulativeBodyField counts as undivided content. For example, a
    // map with zero fields, two fields, or one form field gives a FieldMapElement, while a lone
    // cumulative field or a null map gives a MessageContentElement.
    if (map != null && (map.getNumberFields() != 1 || !(map.getFieldByIndex(0) instanceof CumulativeBodyField))) { return new FieldMapElement(url, msg, map, compare_input); }
    return new MessageContentElement(url, msg);
  }

}
