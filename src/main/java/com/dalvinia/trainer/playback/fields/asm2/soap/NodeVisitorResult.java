package com.dalvinia.trainer.playback.fields.asm2.soap;

/**
 * What a walk over an XML field tree does after visiting a node.
 */
public enum NodeVisitorResult
{
    /** Go on into the node's children, then its siblings. */
    NEXT_CHILD_OR_SIBLING,
    /** Skip the node's children and go on with its siblings. */
    NEXT_SIBLING,
    /** Stop the walk. */
    COMPLETE
}
