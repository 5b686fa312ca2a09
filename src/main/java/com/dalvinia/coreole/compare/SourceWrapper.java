/*
 * Adapts a DOMNodeWrapper's text content into a JFace Document that also serves as a compare
 * ITypedElement, taking its name and image from the node and always reporting the text type.
 */
package com.dalvinia.coreole.compare;

import org.eclipse.compare.ITypedElement;
import org.eclipse.jface.text.Document;
import org.eclipse.swt.graphics.Image;

class SourceWrapper extends Document implements ITypedElement {
  private final DOMNodeWrapper _node;
  
  private SourceWrapper(String content, DOMNodeWrapper node) {
    super(content);
    _node = node;
  }
  
  @Override
  public String getName() {
    return _node.getName();
  }
  
  @Override
  public Image getImage() {
    return _node.getImage();
  }

  @Override
  public String getType() {
    return ITypedElement.TEXT_TYPE;
  }
  
  /**
   * Returns null instead of a wrapper when the node has no content string; the private constructor
   * makes this the only way to build one.
   */
  public static SourceWrapper toSourceNode(DOMNodeWrapper node) {
    String content = node.getContentString();
    if (content == null) {
      return null;
    }
    
    return new SourceWrapper(content, node);
  }
}
