/*
 * Section that collects message strings in order for the message template, and stays shown in its
 * parent whatever is asked.
 */
package com.dalvinia.report.builder;

import java.util.ArrayList;
import java.util.List;

public class MessageSection extends ReportSection
{
  public MessageSection(ReportSection parent, String id)
  {
    super(parent, id);
  }

  protected String getTemplateName()
  {
    return "message.ftl";
  }

  public boolean isShownInParent()
  {
    return true;
  }

  /**
   * The requested value is ignored, so a message section cannot be hidden.
   */
  public void setShowInParent(boolean visible)
  {
    super.setShowInParent(true);
  }

  public void addMessage(String message)
  {
    _messages.add(message);
  }

  public List<String> getMessages()
  {
    // Returns the live list, so changes made by a caller affect this section.
    return _messages;
  }
  
  private ArrayList<String> _messages = new ArrayList<String>();
}
