/*
 * Collects the parts of one multipart body in the order they are added, together with the content
 * array and length they index into.
 */
package com.dalvinia.net.http.parsing;

import java.util.ArrayList;
import java.util.List;

public class MultipartMap
{
    public MultipartMap(byte[] content, int length)
    {
        _content = content;
        _length = length;
    }

    public int getNumberParts() {
        return _parts.size();
    }

    public MultipartPart getPart(int index) {
        return _parts.get(index);
    }

    public void addPart(MultipartPart part) {
        _parts.add(part);
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this map.
     */
    public List<MultipartPart> getParts() {
        return _parts;
    }

    private byte[] _content;
    private int _length;
    private List<MultipartPart> _parts = new ArrayList<MultipartPart>();
}
