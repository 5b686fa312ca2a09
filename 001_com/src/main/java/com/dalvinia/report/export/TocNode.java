/*
 * Holds one table-of-contents entry and renders it as a single call on the tree menu script. It
 * chooses put or add by selection and 1 or 0 by expansion, and escapes the name and tip for a
 * quoted JavaScript string.
 */
package com.dalvinia.report.export;

import freemarker.template.utility.StringUtil;

public class TocNode
{
  public TocNode(String name, String id, String tip)
  {
    _name = name;
    _id = id;
    _tip = tip;
    _selected = false;
    _expansion = COLLAPSED;
  }

  public void setSelected(boolean selected)
  {
    _selected = selected;
  }

  public void setExpansion(int expansion)
  {
    _expansion = expansion;
  }

  public String getSelection()
  {
    if (_selected)
      return "put"; // the put function marks the node as selected
    else
      return "add"; // the add function does not mark the node as selected
  }

  public String getExpansion()
  {
    // Only EXPANDED yields "1"; COLLAPSED and any other value yield "0".
    if (_expansion == EXPANDED)
      return "1";
    else
      return "0";
  }

  public String getName()
  {
    return _name;
  }

  public String getId()
  {
    return _id;
  }

  public String getTip()
  {
    if (_tip == null)
      return "";
    return _tip;
  }

  public String toJavascriptString() {
    // For a selected, expanded node this gives tree.put(1,'name','content','id','tip','',''); a
    // null tip becomes ''.
    return "tree."+getSelection()+"("+getExpansion()+",'"+StringUtil.javaScriptStringEnc(getName())+"','content','"+getId()+"','"+StringUtil.javaScriptStringEnc(getTip())+"','','');";
  }
  
  boolean _selected;
  int _expansion;
  String _name;
  String _id;
  String _tip;

  public static final int EXPANDED = 3;
  public static final int COLLAPSED = 4;
}
