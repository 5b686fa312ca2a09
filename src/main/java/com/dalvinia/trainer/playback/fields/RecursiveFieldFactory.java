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
 * RecursiveFieldFactory uses a builder pattern to construct nested Field entities.
 */
public final class RecursiveFieldFactory
{

	/**
	 * When the recursive field factory is initialized, it assumes that the buffer's
	 * fields (position, limit, capacity, mark) all enclose the buffer for the containing
	 * field that has a character description of interest.  The fields are advanced, leaving
	 * the position field positioned at the first value.
	 * <p />
	 * To mark the beginning of a field, call begin.  To mark the end of a field, call end.
	 * The interior of a fields beginning and ending marks is considered, by default, the
	 * field's value.
	 * @param buffer a byte buffer, typically from a web page
	 * @param field_type type added to the nodes and to the resulting field, may be null
	 */
	public RecursiveFieldFactory(ByteBuffer buffer, FieldType field_type)
	{
		// Reading one byte leaves position one past the current byte. before() is then the current
		// byte and after() is one past it. On an empty buffer position stays put and before()
		// clamps to it.
		_buffer = buffer;
		
		if (_buffer.remaining() > 0)
			_buffer.get();  // skip position 0
		
		_here = new RecursiveNode();
		_here._parent = null;  //this signals the container of the field assigned to values
		_here._begin = before();
		_field_type = field_type;
	}
	
	/**
	 * The result method converts the recursive structure created by the methods above 
	 * into a hierarchy of fields, compositing child fields into their parent fields.
	 * 
	 * @throws ParsingException when not all nodes were closed
	 */
	public ParsedBinaryFieldData result()
	throws ParsingException, TransformationException
	{
		// The root is the only node with a null parent. Any other open node means a begin() had no
		// matching end().
		if (_here._parent != null)
			throw new ParsingException("Failed to close all recursive nodes.");
		
		_here._end = after();

		Node root = _here;
		// A root with exactly one child is unwrapped, so the result is not a list that only
		// repeats its child.
		if (root instanceof RecursiveNode && ((RecursiveNode)root)._children.size() == 1)
			root = ((RecursiveNode)root)._children.get(0);
		
		ParsedBinaryFieldData field = root.result();
		if (_field_type != null)
			field.addType(_field_type);
		
		return field;
	}
	
	/**
	 * advance moves the field position ahead one place (the same as ByteBuffer.get()), 
	 * but also returns the element moved past.
	 * @return the current byte before advancing to the next byte
	 */
	public byte advance()
	{
		byte result = _buffer.get();
	
		return result;
	}

	
	
	public boolean match(String s)
	{
		// Comparison starts at the current byte, before(). A byte widens to a negative int above
		// 0x7F, so only characters 0 to 127 can match.
		if (s.length() > _buffer.limit() - before())
			return false;
		
		for (int i = 0; i < s.length(); i++)
			if (_buffer.get(before() + i) != s.charAt(i))
				return false;
		
		return true;
	}
	
	
	public byte value()
	{
		return _buffer.get(before());
	}
	
	
	public boolean hasRemaining()
	{
		return _buffer.hasRemaining();
	}
	

	// adjust as needed to include separators before or after field, as the
	// enclosing field logic requires
	private int before()
	{
		return Math.max(0, _buffer.position() - 1);
	}
	
	
	private int after()
	{
		return _buffer.position();
	}

		
	/**
	 * Add a branch to the recursive field and align it with the position of the current field.  The boolean
	 * parameter is placed at the front of the method to give it visibility when it is used.
	 * 
	 * @param inclusive if true, the begin coordinate will be one before the current location, if false the beginning coordinate will be after the current location
	 * @throws IllegalStateException when adding a branch to a leaf node or when the branch begins before its parent
	 */
	public void begin(boolean inclusive)
	throws IllegalStateException
	{
		_here.begin(inclusive);
	}
	

	public void begin(boolean inclusive, InvertableTransform it)
	throws IllegalStateException
	{
		// setEncoding must follow begin so it reaches the new child rather than the node that
		// opened it.
		_here.begin(inclusive);
		_here.setEncoding(it);
	}
	
	/**
	 * End the branch (marking the end coordinate) and return to the parent.
	 * 
	 * @param inclusive if true, end will be one past the current coordinate, if false, end coordinate will be at the current coordinate
	 * @throws ParsingException when ending a branch that was not foreclosed (too many ends)
	 */
	public void end(boolean inclusive)
	throws ParsingException
	{
		_here.end(inclusive);
	}

	
	/**
	 * Throw out the node addressed by the current position.  This occurs when the last character used
	 * was a delimiter or in other cases when fields would produce compound field duplicating their child
	 * or when stray characters are used when they are not directly related to the node.
	 * 
	 * @throws ParsingException
	 */
	public void disregard()
	throws ParsingException
	{
		// The node is dropped without being added to its parent's children. At the root this
		// leaves _here null.
		_here = _here._parent;
	}

		
	/**
	 * Prevents mismatched begin()-end() calls by throwing an exception when empty field
	 * is detected.  In some cases, multiple end() calls are used to match the last begin()
	 * call.  This insures that at least one character has been parsed.
	 * 
	 * @throws ParsingException
	 */
	public void endVerifyingProgress(boolean inclusive)
	throws ParsingException
	{
		// end() moves _here to the parent, so the closed node is kept here for the check. It is
		// already registered with its parent when the exception is thrown.
		Node here = _here;
		
		_here.end(inclusive);

		// For example, beginning inclusively at byte 5 and ending exclusively without advancing
		// gives _begin 5 and _end 5, which throws.
		if (here._end <= here._begin)
			throw new ParsingException("RecursiveFieldFactory: non-terminating parse");

	}

	
	
	/**
	 * Ends the field and compacts the nodes synthesizing an interim non-recursive field
	 * between the begin/end points to contain all children without registering a 
	 * child - parent reference
	 */
	
	public void endAndCompact()
	throws ParsingException
	{
		if (!(_here instanceof RecursiveFieldFactory.RecursiveNode))
			throw new ParsingException("Tried to compact a node that does not have any children.");
		
		RecursiveNode here = (RecursiveNode)_here;
		
		// The end is after() while bytes remain and before() at the end of the buffer. The node
		// stays in its parent's list, so the changes below still show in the result.
		_here.end(_buffer.hasRemaining());

		if (here._children.size() <= 0)
		{
			// a node without any locations is produced
    		here._end = here._begin; // acts as a place marker for now
    		return;
		}
		
	    // These sentinels are replaced by the first child. The node then spans from the earliest
	    // child begin to the latest child end, dropping separators outside the children.
	    here._begin = Integer.MAX_VALUE;
	    here._end   = Integer.MIN_VALUE;
		
	    for (Node n : here._children)
	    {
	    	if (n == null)
	    		continue;
	    	here._begin = Math.min(here._begin, n._begin);
	    	here._end = Math.max(here._end, n._end);
	    }
	}
	
	
	public void beginList(boolean inclusive, String delimiter)
	{
		_here.beginList(inclusive, delimiter);
	}

	
	public void beginNameValuePair(boolean inclusive)
	throws ParsingException
	{
		_here.beginNameValuePair(inclusive);
	}
	
	
	public void beginNameValueAttributePair(boolean inclusive)
	throws ParsingException
	{
		_here.beginNameValueAttributePair(inclusive);
	}

	
   /**
    * Inject a field type into the current node 
    * @param type
    */
   public void annotate(FieldType type)
   {
	   // Overrides, for the current node only, the default annotation set from _field_type.
	   _here._annotation = type;
   }
	
   
   
   /**
    * Sort by type makes the name field the first child, the value field the second child
    * and the attributes field the third child, padding the list with nulls to three entries.
    * @param children the array list of children from the _children vector
    */
    private void sortByType(ArrayList<Node> children)
    {
    	int names = 0;
    	int values = 0;
    	int attributes = 0;
    	for (Node n : children)
    	{
    		if (n == null)
    			continue;
    		if (n._annotation == FieldType.Name)
    			names++;
    		if (n._annotation == FieldType.Value)
    			values++;
    		if (n._annotation == FieldType.Attributes)
    			attributes++;
    	}
    	while (children.size() < 3)
    		children.add(null);
    	// A swap leaves i unchanged, so the child moved into slot i is examined next. For example,
    	// [Value, Name, null] becomes [Name, Value, null]. Unannotated children stay where they
    	// are.
    	for (int i=0; i < children.size();)
    	{
    		if (children.get(i) == null) 
    		{
    			i++;
    			continue;
    		}
    		if (children.get(i)._annotation == FieldType.Name )
    		{
    			if (i != 0 && (children.get(0) == null || children.get(0)._annotation != FieldType.Name))
    			{	
    				Collections.swap(children, i, 0);
    				continue;
    			}
    		}
    		else if (children.get(i)._annotation == FieldType.Value )
    		{
    			if (i != 1 && (children.get(1) == null || children.get(1)._annotation != FieldType.Value))
    			{	
    				Collections.swap(children, i, 1);
    				continue;
    			}
    		} 
    		else if (children.get(i)._annotation == FieldType.Attributes)
    		{
    			if (i != 2 && (children.get(2) == null || children.get(2)._annotation != FieldType.Attributes))
    			{	
    				Collections.swap(children, i, 2);
    				continue;
    			}
    		}
    		i++;
    	}
    	if (values > 1)
    		Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: Multiple value fields.");
    	if (attributes > 1)
    		Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: Multiple attribute fields.");
    	if (names <= 0)
    		Debug.log.out("RecursiveFieldFactory.NameValueAttributePair.sortByType: No name field.", new IllegalStateException());
      }
    
	/**
	 * _begin and _end are absolute buffer indices. Each node starts with the factory's _field_type
	 * as its annotation.
	 */
	private abstract class Node
	{	
		protected RecursiveNode _parent;
		protected int _begin, _end;
		protected FieldType _annotation;
		
		{ _annotation = _field_type; } 

		public void begin(boolean inclusive) 
		throws IllegalStateException
		{ throw new IllegalStateException("Tried to create a branch from a leaf node."); }

		
		public void end(boolean inclusive)
		throws ParsingException
		{
			if (_parent == null)
				throw new ParsingException("Tried to ascend from the root node.");

			// If the current byte is at index 7, an inclusive end is 8 and an exclusive end is 7.
			_end = inclusive ? after() : before();
			// A node joins its parent only when it ends, so children are ordered by closing, not
			// opening.
			_parent._children.add(this);
			
			_here = _parent;
		}
		

		public void setEncoding(InvertableTransform it)
		throws IllegalStateException
		{
			// Replaces the current node with an encoded one that has the same parent and begin.
			// The replaced node is not registered, and its annotation is not carried over.
			EncodedNode new_here = new EncodedNode();
			new_here._parent = _parent;
			new_here._begin = _begin;
			new_here._transform = it;
			_here = new_here;
		}

		
		public void beginList(boolean inclusive, String delimiter)
		{ throw new IllegalStateException("Tried to create a recursive branch from a leaf node."); }

	
		public void beginNameValuePair(boolean inclusive)
		throws IllegalStateException
		{ throw new IllegalStateException("Tried to create a name-value branch from a leaf node."); }

		
		public void beginNameValueAttributePair(boolean inclusive)
		throws IllegalStateException
		{ throw new IllegalStateException("Tried to create a name-value-attribute branch from a leaf node."); }

		
		public ParsedBinaryFieldData result()
		throws TransformationException
		{
			// The offset is relative to the parent's begin, e.g. 14 - 10 = 4. A leaf always has a
			// parent here.
			ParsedBinaryFieldData result = new BaseParsedFieldData(ByteBufferUtils.dice(_buffer, _begin, _end),
			                                  _begin - _parent._begin);
			typify(result);
			return result;
		}
		
		
		public void typify(ParsedBinaryFieldData field_data)
		{ 
			if (_annotation != null)
				field_data.addType(_annotation);
			if (_field_type != null)
				field_data.addType(_field_type);
		}
	}

	
	
	/**
	 * subclass that implements a raw field can only add child nodes, not encode them
	 */
	private class RecursiveNode extends Node
	{
		protected ArrayList<Node> _children = new ArrayList<Node>();

		
		public void begin(boolean inclusive)
		{
			// Plain begin always opens a leaf. Only this path checks that the child does not begin
			// before its parent.
			Node new_here = new EncodedNode();
			new_here._parent = this;
			new_here._begin = inclusive ? before() : after();
			_here = new_here;
			
			checkBeginConsistancy();
		}
		

		public void beginList(boolean inclusive, String delimiter)
		{
			RecursiveNode new_here = new RecursiveNode();
			new_here._parent = this;
			new_here._begin = inclusive ? before() : after();
			_here = new_here;
			
			// The delimiter is stored on the node opening the list, not on the new list node.
			_list_delimiter = delimiter;
		}

		
		public void beginNameValuePair(boolean inclusive)
		{
			NameValuePairNode new_here = new NameValuePairNode();
			new_here._parent = this;
			new_here._begin = inclusive ? before() : after();
			_here = new_here;
		}
	
		
		public void beginNameValueAttributePair(boolean inclusive)
		{
			NameValueAttributePairNode new_here = new NameValueAttributePairNode();
			new_here._parent = this;
			new_here._begin = inclusive ? before() : after();
			_here = new_here;
		}
		
		
		public ParsedBinaryFieldData result()
		throws TransformationException
		{
			List<ParsedBinaryFieldData> results = new ArrayList<ParsedBinaryFieldData>();
			for (Node n: _children)
			{
				ParsedBinaryFieldData field_data = n.result();
				results.add(field_data);
			}
			
			// The root has no parent, so its offset is 0.
			ParsedListFieldData<ParsedBinaryFieldData> field = new ParsedListFieldData<ParsedBinaryFieldData>(ByteBufferUtils.dice(_buffer, _begin, _end), 
					                         _parent == null ? 0 : _begin - _parent._begin, 
					                         results, null, _list_delimiter);
			typify(field);
			return field;
		}

		
		
		// need to use a local defined variable rather than the _field_type as
		// it is applied to the parent, not the child
		private String _list_delimiter = null;
	}
	
	
	private class NameValuePairNode extends RecursiveNode
	{
		public ParsedBinaryFieldData result()
		throws TransformationException
		{
			// Anything other than exactly two children falls back to a plain list result.
			if (_children.size() != 2)
			{
				Debug.log.out("RecursiveFieldFactory.NameValuePairNode.result: malformed name-value pair.");
				for (Node n: _children)
					Debug.log.out("Child: " + n.result().getSliceOfValue().asCharBuffer().toString());
				return super.result();
			}
			
			sortByType(_children);
			ParsedBinaryFieldData result = new BaseNameValueFieldData<>(ByteBufferUtils.dice(_buffer, _begin, _end), 
					                              _begin - _parent._begin,
					                              _children.get(0).result(),
					                              _children.get(1).result(), null);
			typify(result);
			return result;
		}
		
		
		public void end(boolean inclusive)
		throws ParsingException
		{
			// A malformed pair is logged but still closed.
			if (_children.size() != 2)
			{
				Debug.log.out("RecursiveFieldFactory.NameValuePairNode.end: malformed name-value pair.");
				new IllegalStateException().printStackTrace();
			}
			super.end(inclusive);
		}
	}
	

	private class EncodedNode extends Node
	{
		private InvertableTransform _transform = null;
		
		
		public ParsedBinaryFieldData result()
		throws TransformationException
		{
			if (_transform != null)
			{							
				return new BaseEncodedBinaryFieldData(ByteBufferUtils.dice(_buffer, _begin, _end), 
						                             _begin - _parent._begin, _transform);
			}
			else
				return super.result();
		}

		
		public void setEncoding(InvertableTransform it)
		throws IllegalStateException
		{ _transform = it; }
	}
	
	
	
	private class NameValueAttributePairNode extends RecursiveNode
	{
		public ParsedBinaryFieldData result()
		throws TransformationException
		{
			// end() has already sorted and padded the children, so by now the size is at least 3.
			// An empty name slot falls back to a list too, without the padding.
			if (_children.size() > 3 || _children.size() < 2 || _children.get(0) == null)
			{
				_children.removeAll(Collections.singleton(null));
				Debug.log.out("RecursiveFieldFactory.NameValueAttributePairNode.result: malformed name-value-attribute pair.");
				for (Node n: _children)
					Debug.log.out("Child: " + n.result().getSliceOfValue().asCharBuffer().toString());
				return super.result();
			}
			
			sortByType(_children);
			ParsedBinaryFieldData result = new NameValueAttributeFieldData<>(ByteBufferUtils.dice(_buffer, _begin, _end), 
					                              _begin - _parent._begin,
					                              Collections.singleton(_children.get(0).result()),
					                              _children.get(1) == null ? null : _children.get(1).result(), 
					                              _children.get(2) == null ? null : _children.get(2).result(),
					                              null);
			typify(result);
			return result;
		}
		
		
		public void end(boolean inclusive)
		throws ParsingException
		{
			// Sorting before closing puts the children in Name, Value, Attributes order, padded
			// with nulls.
			sortByType(_children);
			super.end(inclusive);
		}
	}

	private void checkBeginConsistancy()
	throws IllegalStateException
	{
		// Only an inclusive begin can fall before the parent. For example, a parent opened
		// exclusively at 6 and a child begun inclusively at the same place gives 5, which throws.
		if (_here._begin < _here._parent._begin)
			throw new IllegalStateException("Begins before parent.");
	}
	
	
	private ByteBuffer _buffer;    
	/**
	 * The open node. begin calls move it down; end and disregard move it up.
	 */
	private Node       _here;
	private FieldType _field_type = null; // default annotation for the nodes and type of the resulting field

}
