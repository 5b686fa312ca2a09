package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

/**
 * Visits the element and attribute nodes of an XML field tree, depth first.
 */
public interface XmlDescendantAndAttributeVisitor
{
    NodeVisitorResult visit(NameValueFieldFacade node);
}
