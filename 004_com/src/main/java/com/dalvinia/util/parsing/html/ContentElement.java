/*
 * Models an element that has separate start and end tags, and records where its content ends so
 * that searches for children stay between the start tag's '>' and the end tag's '<'. getNextChild
 * resumes after the previous child and hands that range to an ElementType searcher. visitChildren
 * repeats this until the searcher returns null or the visitor returns a non-null result.
 */
package com.dalvinia.util.parsing.html;

import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.parsing.Region;

public class ContentElement extends Element
{
    protected final int _content_end; // index of the MARKUP_START of the end tag

    public ContentElement(byte[] content, int start, int start_tag_end, int content_end, int element_end)
    {
        super(content, start, start_tag_end, element_end);
        // Besides the base checks, content_end must not come before the end of the start tag and
        // must point at a '<' inside the element's window, otherwise getByteAtAbsoluteIndex
        // throws.
        if (content_end < start_tag_end)
            throw new IllegalArgumentException("Required: "+start_tag_end+" <= "+content_end);
        if (this.getByteAtAbsoluteIndex(content_end) != HtmlConstants.MARKUP_START)
            throw new IllegalArgumentException(this.toString());
        this._content_end = content_end;
    }
    
    @Override
    public Element getNextChild(final Element last, final ElementType searcher)
    {
        int start_searching;
        if (last == null)
            start_searching = this._start_tag_end;
        else
        {
            // The previous child must lie inside this element's content, otherwise continuing from
            // its end could search outside this element.
            if (Coordinates1D.canRangeContainRange(this._start_tag_end, this.contentLength(), last._start, last.length()) == false)
                throw new IllegalArgumentException("Last match is not a child");
            start_searching = last._end;
        }
        // The search stops at _content_end, so the end tag is never matched as a child.
        return searcher.find(this._content, start_searching, this._content_end);
    }    
    
    public Region getContent()
    {
        // Excludes both tags: the region runs from just after the start tag's '>' up to the end
        // tag's '<'.
        return new Region(this._content, this._start_tag_end, this._content_end);
    }
    
    public final int contentLength()
    {
        return this._content_end - this._start_tag_end;
    }
    
    /**
     * Visit the child elements of the given type in order and return the first
     * non-null result of the visitor, or null if there is none.
     */
    public final <ResultT> ResultT visitChildren(final ElementType type, final ElementVisitor<ResultT> visitor)
    {
        Element child = null;
        do
        {
            child = this.getNextChild(child, type);
            if (child == null)
                return null;
            
            final ResultT result = visitor.visit(child);
            if (result != null)
                return result;
        }
        while (true);
    }
}
