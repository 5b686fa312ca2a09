package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a tree-structured way to build up a parse tree.  
 * 
 * A {@code RecursiveFieldFactory} tries to form a tree-like node system superimposed over a tree of
 * {@link ParsedBinaryFieldData} nodes.  It does this in its result() method, which iterates over the 
 * nodes it has built and titles the created ParsedFieldData nodes according to whether they are
 * branches in factory subnodes or leaves.
 * 
 * Normally, the only nodes created directly by a RecursiveFieldFactory are BaseParsedFieldData
 * leaves.  The other ParsedFieldData implementations can be made by calling begin<i>X</i>, where 
 * <i>X</i> is the type of node desired, usually ending by calling end() or endVerifyingProgress().
 * 
 * Each node in the factory tree has a start and end point.  beginning a node sets the start point
 * and begins a new child of that node at that point, after which the newly created child is set
 * to be the current node being built.  ending the current node sets the ending point of the current
 * node to the current point, and rebases up to the current node's parent.  If there are attemps to
 * end a node from the root node or begin a node from a leaf, an exception is thrown.
 * 
 * The {@link #beginList(boolean)} method builds a {@link ParsedListFieldData} node.
 * 
 * {@link #beginNameValuePair(boolean)} builds a {@link BaseNameValueFieldData} node.
 * 
 * {@link #beginNameValueAttributePair(boolean)} builds a {@link NameValueAttributeFieldData} node.
 */
public final class RecursiveFieldFactory {
  private Node _here;
  private ByteBuffer _buffer;
  
  public RecursiveFieldFactory(ByteBuffer buffer, FieldType field_type) {
    _buffer = buffer;
    // Reading one byte up front sets up the "current byte is position - 1" state that before(),
    // value() and match() rely on, so the root begins at 0. An empty buffer is left untouched, and
    // before() clamps to 0.
    if (_buffer.remaining() > 0) {
      _buffer.get();
    }
    
    _here = new RecursiveNode();
    _here._parent = null;
    _here._begin = before();
    
    _field_type = field_type;
  }
  
  /**
   * Valid only once every begin has a matching end and the current node is the root again. The
   * root then ends at the current position.
   */
  public ParsedBinaryFieldData result() throws ParsingException, TransformationException {
    if (_here._parent != null) {
      throw new ParsingException("Failed to close all recursive nodes.");
    }
    _here._end = after();
    Node result = _here;
    //
    // If the total parse result is a list containing one element, then we just want that element
    //
    if (result instanceof RecursiveNode && 
        ((RecursiveNode)result)._children.size() == 1) {
      result = ((RecursiveNode)result)._children.get(0);
    }
      
    ParsedBinaryFieldData rtype = result.result();
    if (_field_type != null) {
      rtype.addType(_field_type);
    }
    return rtype;
  }
  
  public byte advance() {
    return _buffer.get();
  }
  
  /**
   * Compares from the current byte (position - 1) without moving the position. Each byte is
   * compared as a signed value against the char, so only characters below 128 can match.
   */
  public boolean match(String s) {
    if (s.length() > _buffer.limit() - before()) {
      return false;
    }
    
    for (int i=0; i < s.length(); ++i) {
      if (_buffer.get(before() + i) != s.charAt(i)) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * The current byte is the last one returned by advance(), at position - 1.
   */
  public byte value() {
    return _buffer.get(before());
  }
  
  public boolean hasRemaining() {
    return _buffer.hasRemaining();
  }
  
  private int before() {
    return Math.max(0, _buffer.position() - 1);
  }
  
  private int after() {
    return _buffer.position();
  }
  
  public void begin(boolean inclusive) throws IllegalStateException {
    _here.begin(inclusive);
  }
  
  /**
   * begin() first moves _here to the new leaf, so the encoding is set on that leaf rather than on
   * the node it was begun from.
   */
  public void begin(boolean inclusive, InvertableTransform encode) throws IllegalStateException {
    _here.begin(inclusive);
    _here.setEncoding(encode);
  }
  
  public void end(boolean inclusive) throws ParsingException {
    _here.end(inclusive);  
  }
  
  /**
   * The current node is never added to its parent's children, so none of its bytes appear in the
   * result. Called at the root, this leaves _here null.
   */
  public void disregard() throws ParsingException {
    _here = _here._parent;
  }
  
  public void endVerifyingProgress(boolean inclusive) throws ParsingException {
    // Captured before end(), which moves _here to the parent. A node ending at or before its begin
    // consumed no bytes, and a loop producing such nodes would never finish. It has already joined
    // its parent's children when the exception is thrown.
    Node here = _here;
    _here.end(inclusive);
    if (here._end <= here._begin) {
      throw new ParsingException("RecursiveFieldFactory: non-terminating parse");
    }
  }
  
  public void endAndCompact() throws ParsingException {
    if (!(_here instanceof RecursiveNode)) {
      throw new ParsingException("Tried to compact a node that does not have any children.");
    }
    
    RecursiveNode here = (RecursiveNode)_here;
    // Ending first records the node in its parent, and the begin and end set below change that
    // same object. The end is inclusive only while bytes remain.
    _here.end(_buffer.hasRemaining());
    
    // Shrink the node to the span covered by its children
    int shrink_begin = Integer.MAX_VALUE;
    int shrink_end = Integer.MIN_VALUE;
    // Example: children spanning [3,5] and [7,10] shrink the node to [3,10]. With no children it
    // becomes empty at its begin.
    if( here._children.size() > 0 )
    {
      for (Node nd : here._children) 
      {
        if (nd == null) {
          continue;
        }
        shrink_begin = Math.min(shrink_begin, nd._begin);
        shrink_end = Math.max(shrink_end, nd._end);
      }
      here._begin = shrink_begin;
      here._end = shrink_end;
     }
    else
    {
        here._end = here._begin;
    }
    
  }
  
  public void beginList(boolean inclusive) {
    _here.beginList(inclusive);
  }
  
  public void beginNameValuePair(boolean inclusive) throws ParsingException {
    _here.beginNameValuePair(inclusive);
  }
  
  public void beginNameValueAttributePair(boolean inclusive) throws ParsingException {
    _here.beginNameValueAttributePair(inclusive);
  }
  
  public void annotate(FieldType annotation) {
    _here._annotation = annotation;
  }
  
  private void sortByType(ArrayList<Node> children) {
    int n = 0;
    int v = 0;
    int a = 0;
    
    //
    // Count the annotated children; used for the diagnostics below.
    //
    for (Node nd : children) {
      if (nd == null) {
        continue;
      }
      if (nd._annotation == FieldType.Name) {
        ++n;
      }
      if (nd._annotation == FieldType.Value) {
        ++v;
      }
      if (nd._annotation == FieldType.Attributes) {
        ++a;
      }
    }
    
    // Pads with nulls to at least three slots so slots 0, 1 and 2 exist. This changes the node's
    // own children list, so later size checks count the padding.
    for (int i=0; children.size() < 3; ) {
      children.add(null);
    }
    
    //
    // Move name, value and attributes to slots 0, 1 and 2.
    //
    for (int h=0; h < children.size(); ) {
      if (children.get(h) == null) {
        ++h;
      } else if (children.get(h)._annotation == FieldType.Name && h != 0 && !holds(children, 0, FieldType.Name)) {
        Collections.swap(children, h, 0);
      } else if (children.get(h)._annotation == FieldType.Value && h != 1 && !holds(children, 1, FieldType.Value)) {
        Collections.swap(children, h, 1);
      } else if (children.get(h)._annotation == FieldType.Attributes && h != 2 && !holds(children, 2, FieldType.Attributes)) {
        Collections.swap(children, h, 2);
      } else {
        ++h;  // already in place or not annotated
      }
    }
    
    //
    // this is just for debugging.
    //
    if (v > 1) {
      Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: Multiple value fields.");
    }
    if (a > 1) {
      Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: Multiple attribute fields.");
    }
    if (n <= 0) {
      Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: No name field.", new IllegalStateException());
    }
  }
  
  private boolean holds(ArrayList<Node> children, int slot, FieldType type) {
    return children.get(slot) != null && children.get(slot)._annotation == type;
  }
  
  private abstract class Node {
    protected RecursiveNode _parent;
    protected int _begin;
    protected int _end;
    protected FieldType _annotation;
    
    /**
     * The annotation defaults to the factory's field type until annotate() replaces it.
     */
    public Node() {
      _annotation = _field_type;
    }
    
    public void begin(boolean inclusive) throws IllegalStateException {
      throw new IllegalStateException("Tried to create a branch from a leaf node.");
    }
    
    public void end(boolean inclusive) throws ParsingException {
      if (_parent == null) {
        throw new ParsingException("Tried to ascend from the root node.");
      }
      
      // An inclusive end falls after the current byte, an exclusive one before it. Children are
      // appended in the order they end.
      _end = inclusive ? after() : before();
      _parent._children.add(this);
      _here = _parent;
    }
    
    public void setEncoding(InvertableTransform encoding) throws IllegalStateException {
      EncodedNode nd = new EncodedNode();
      nd._parent = _parent;
      nd._begin = _begin;
      nd._transform = encoding;
      _here = nd;
    }
    
    public void beginList(boolean inclusive) {
      throw new IllegalStateException("Tried to create a recursive branch from a leaf node.");
    }
    
    public void beginNameValuePair(boolean inclusive) throws IllegalStateException {
      throw new IllegalStateException("Tried to create a name-value branch from a leaf node.");
    }
    
    public void beginNameValueAttributePair(boolean inclusive) throws IllegalStateException {
      throw new IllegalStateException("Tried to create a name-value-attribute branch from a leaf node.");
    }
    
    public ParsedBinaryFieldData result() throws TransformationException {
      // The offset is relative to the parent's begin, so a parent is required. Only the root lacks
      // one, and the root is a RecursiveNode.
      ParsedBinaryFieldData data = new BaseParsedFieldData(
          ByteBufferUtils.dice(_buffer, _begin, _end), _begin - _parent._begin);
      typify(data);
      return data;
    }
    
    public void typify(ParsedBinaryFieldData result) {
      if (_annotation != null) {
        result.addType(_annotation);
      }
      if (_field_type != null) {
        result.addType(_field_type);
      }
    }
  }
  
  private class RecursiveNode extends Node {
    protected ArrayList<Node> _children;
    
    private RecursiveNode() {
      _children = new ArrayList<Node>();
    }
    
    public void begin(boolean inclusive) {
      Node nd = new EncodedNode();
      nd._parent = this;
      nd._begin = inclusive ? before() : after();
      _here = nd;
      checkBeginConsistancy();
    }
    
    public void beginList(boolean inclusive) {
      RecursiveNode nd = new RecursiveNode();
      nd._parent = this;
      nd._begin = inclusive ? before() : after();
      _here = nd;
    }
    
    public void beginNameValuePair(boolean inclusive) {
      NameValuePairNode nd = new NameValuePairNode();
      nd._parent = this;
      nd._begin = inclusive ? before() : after();
      _here = nd;
    }
    
    public void beginNameValueAttributePair(boolean inclusive) {
      NameValueAttributePairNode nd = new NameValueAttributePairNode();
      nd._parent = this;
      nd._begin = inclusive ? before() : after();
      _here = nd;
    }
    
    public ParsedBinaryFieldData result() throws TransformationException {
      List<ParsedBinaryFieldData> results = new ArrayList<ParsedBinaryFieldData>();
      for (Node reference : _children) {
        results.add(reference.result());
      }
      
      ParsedListFieldData out = new ParsedListFieldData(
          ByteBufferUtils.dice(_buffer, _begin, _end), _parent == null ? 0 : _begin - _parent._begin, results);
      typify(out);
      return out;
    }
  }
  
  private class NameValuePairNode extends RecursiveNode {
    public ParsedBinaryFieldData result() throws TransformationException {
      // Anything other than exactly two children is logged and returned as a plain list instead of
      // a pair.
      if (_children.size() != 2) {
        Debug.log.out("RecursiveFieldFactory.NameValuePairNode.result: malformed name-value pair.");
        for (Node nd : _children) {
          Debug.log.out("Child: " + nd.result().getSliceOfValue().asCharBuffer().toString());
        }
        return super.result();
      }
      
      // After sorting, slot 0 is taken as the name and slot 1 as the value. An attributes slot is
      // ignored.
      sortByType(_children);
      
      BaseNameValueFieldData out = new BaseNameValueFieldData(
          ByteBufferUtils.dice(_buffer, _begin, _end), _begin - _parent._begin, 
          _children.get(0).result(),
          _children.get(1).result());
      
      typify(out);
      return out;
    }
    
    /**
     * A malformed pair is only reported here. The node still ends normally, and result() falls
     * back to a list.
     */
    public void end(boolean inclusive) throws ParsingException {
      if (_children.size() != 2) {
        Debug.log.out("RecursiveFieldFactory.NameValuePairNode.end: malformed name-value pair.");
        new IllegalStateException().printStackTrace();
      }
      super.end(inclusive);
    }
  }
  
  private class NameValueAttributePairNode extends RecursiveNode {
    public ParsedBinaryFieldData result() throws TransformationException {
      // Two or three children are accepted, and any other count, or no name, is logged and
      // returned as a plain list.
      if (_children.size() > 3 || _children.size() < 2 || _children.get(0) == null) {
        _children.removeAll(Collections.singleton(null));
        Debug.log.out("RecursiveFieldFactory.NameValueAttributePairNode.result: malformed name-value-attribute pair.");
        for (Node nd : _children) {
          Debug.log.out("Child: " + nd.result().getSliceOfValue().asCharBuffer().toString());
        }
        return super.result();
      }
      
      sortByType(_children);
      
      NameValueAttributeFieldData out = new NameValueAttributeFieldData(
          ByteBufferUtils.dice(_buffer, _begin, _end), _begin - _parent._begin, 
          Collections.singleton(_children.get(0).result()),
          _children.get(1) == null ? null : _children.get(1).result(),
          _children.get(2) == null ? null : _children.get(2).result());
      
      
      typify(out);
      return out;
    }
    
    public void end(boolean inclusive) throws ParsingException {
      // Sorting before ending pads the children to three slots. Missing value or attributes slots
      // are null and are passed on as null.
      sortByType(_children);
      super.end(inclusive);
    }
  }
  
  private class EncodedNode extends Node {
    private InvertableTransform _transform;
    
    private EncodedNode() {
      _transform = null;
    }
    
    /**
     * With a transform the result skips typify(), so no annotation or field type is added to it.
     */
    public ParsedBinaryFieldData result() throws TransformationException {
      if (_transform != null) {      

        return new BaseEncodedBinaryFieldData(
            ByteBufferUtils.dice(_buffer, _begin, _end),
            _begin - _parent._begin, 
            _transform);
      } else {
        return super.result();
      }
    }
    
    /**
     * Sets the transform in place. The base version instead replaces the current node with a new
     * EncodedNode.
     */
    public void setEncoding(InvertableTransform encoding) {
      _transform = encoding;
    } 
  }
  
  private void checkBeginConsistancy() throws IllegalStateException {
    // Fires when an inclusive begin steps back before the parent's start, e.g. parent begun
    // exclusively at 5 and child inclusively at 4. Only leaf begins are checked.
    if (_here._begin < _here._parent._begin) {
      throw new IllegalStateException("Begins before parent.");
    }
  }
  
  private FieldType _field_type;
}
