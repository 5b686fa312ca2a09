package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;

/**
 * Visits a node of an XML field tree and each element node above it.
 */
public interface XmlAncestorVisitor
{
    void visit(NameValueAttributeFieldFacade node);
}
