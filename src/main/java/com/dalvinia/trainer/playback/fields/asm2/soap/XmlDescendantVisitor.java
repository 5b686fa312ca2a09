package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;

/**
 * Visits the element nodes of an XML field tree, depth first.
 */
public interface XmlDescendantVisitor
{
    NodeVisitorResult visit(NameValueAttributeFieldFacade node);
}
