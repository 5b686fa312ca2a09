package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility method for getting/searching name value pair for XML nodes (known to be in string format).
 * 
 *
 */
public abstract class XmlFieldFacades
{
	/**
	 * Extracts the first matching XML Attribute with the given name.
	 * 
	 * @param parent node containing attributes
	 * @param matcher name to search for
	 * @return first matched if found or null if none found
	 */
	public static NameValueFieldFacade findXmlAttribute(NameValueAttributeFieldFacade parent, XmlNameMatcher matcher)
	{
		FieldFacade attributes = parent.getAttributes();
		if(attributes == null)
		{
			return null;
		}
		for(FieldFacade child : attributes.getChildren())
		{
			if(!(child instanceof NameValueFieldFacade))
			{
				continue;
			}
			NameValueFieldFacade namevalue = (NameValueFieldFacade)child;
			if(matcher.isMatch(namevalue))
			{
				return namevalue;
			}
		}
		return null;
	}

	/**
	 * Returns all matches in attribute order. With no attributes the result is an empty list that
	 * cannot be modified.
	 */
	public static List<NameValueFieldFacade> findXmlAttributes(NameValueAttributeFieldFacade parent, XmlNameMatcher matcher)
	{
		FieldFacade attributes = parent.getAttributes();
		if(attributes == null)
		{
			return Collections.emptyList();
		}
		List<NameValueFieldFacade> results = new ArrayList<NameValueFieldFacade>(5);
		for(FieldFacade child : attributes.getChildren())
		{
			if(!(child instanceof NameValueFieldFacade))
			{
				continue;
			}
			NameValueFieldFacade namevalue = (NameValueFieldFacade)child;
			if(matcher.isMatch(namevalue))
			{
				results.add(namevalue);
			}
		}
		return results;
	}
	
	/**
	 * Extracts the first matching XML value subfield with the given name.
	 * 
	 * @param parent name value pair
	 * @param matcher name to search for
	 * @return first matched if found or null if none found
	 */
	public static NameValueAttributeFieldFacade getFirstChildNodeInValueByName(NameValueAttributeFieldFacade parent, XmlNameMatcher matcher)
	{
		// Only direct children of the value are searched, not deeper descendants.
		FieldFacade valuefield = parent.getValue();
    	if(valuefield == null)
    	{
    		return null;
    	}
    	Collection<? extends FieldFacade> children = valuefield.getChildren();
    	if(children == null)
    	{
    		return null;
    	}
    	for(FieldFacade ff : children)
    	{
    		if(!(ff instanceof NameValueAttributeFieldFacade))
    		{
    			continue;
    		}
    		NameValueAttributeFieldFacade childnode = (NameValueAttributeFieldFacade)ff;
    		if(matcher.isMatch(childnode))
    		{
    			return childnode;
    		}
    	}
    	return null;
			
	}
	
	/**
     * Searches ancestory for any XML node with a matching name.
     * 
     * @param node to search for matching ancestor
     * @param matcher to use
     * @return first matching parent or null if none matched
     */
	public static NameValueAttributeFieldFacade findParentFieldByName(FieldFacade node, XmlNameMatcher matcher)
	{
		// The walk starts at the parent, so the given node itself is never matched. The node must
		// not be null.
		do
		{
			node = node.getParent();
			if(node instanceof NameValueAttributeFieldFacade)
			{
				NameValueAttributeFieldFacade namevalue = (NameValueAttributeFieldFacade)node;
				if(matcher.isMatch(namevalue))
				{
					return namevalue;
				}
			}
		}
		while(node != null);
		return null;
	}

	/**
	 * Returns the root node (outermost XML parent field) of the XML tree that the
	 * given node is part of.
	 *  
	 * @param node assumed to be an XML node
	 * @return the root node
	 * @throws IllegalArgumentException if its passed a non XML node
	 */
	public static FieldFacade findXmlRoot(FieldFacade node)
	{
	    if(!node.isType(FieldType.XML))
	    {
	        throw new IllegalArgumentException("non XML node");
	    }
	    FieldFacade parent;
	    // Stops at the outermost consecutive XML ancestor; a non-XML parent ends the climb.
	    while((parent = node.getParent()) != null && parent.isType(FieldType.XML))
	    {
	        node = parent;
	    }
	    return node;
    }
	

	/**
	 * Extracts the namespace declarations in scope at the given node, by prefix; the nearest declaration wins.
	 */
	public static HashMap<String,String> getXmlNamespaceDeclarations(FieldFacade ff)
	{
		// The walk starts at the given node and moves outward, and only the first declaration seen
		// for a prefix is stored. Inner xmlns:s="A" under outer xmlns:s="B" therefore yields s →
		// A.
		final HashMap<String,String> results = new HashMap<String,String>();
		visitNodes(ff,new XmlAncestorVisitor(){

			@Override
			public void visit(NameValueAttributeFieldFacade node)
			{
				FieldFacade attributes = node.getAttributes();
				if(attributes == null)
				{
					return;
				}
				Collection<? extends FieldFacade> attributefields = attributes.getChildren();
				if(attributefields == null)
				{
					return;
				}
				for(FieldFacade child : attributefields)
				{
					if(child instanceof NameValueFieldFacade)
					{
						examine((NameValueFieldFacade)child);
					}
				}
			}
			private void examine(NameValueFieldFacade node)
			{
				FieldFacade namefield = node.getName();
				FieldFacade valuefield = node.getValue();
				if(namefield == null || valuefield == null)
				{
					return;
				}
				String name = namefield.getStringValue();
				Matcher matcher = _xmlns_attribute.matcher(name);
				if(!matcher.matches())
				{
					return;
				}
				String prefix = matcher.group(1);
				if(prefix == null)
				{
					prefix = "";
				}
				if(!results.containsKey(prefix))
				{
					results.put(prefix,valuefield.getStringValue());
				}
			}
			// The whole name must match. "xmlns" gives group 1 null, stored as the default prefix
			// "", and "xmlns:soap" gives "soap".
			private final Pattern _xmlns_attribute = Pattern.compile("xmlns(?:\\:(\\w+))?");			
		});
		return results;	
	}
	/**
	 * Extracts the prefixes of all XML tags and attributes.
	 * 
	 * @param ff name value pair node the XML tag
	 * @return set of used xml namespaces, the xmlns prefix is not included
	 */
	public static Set<String> getUsedXmlNamespaces(NameValueFieldFacade ff)
	{
		// A name without ':' counts as the default prefix "", including a plain "xmlns" attribute.
		// For example "soap:Body" adds "soap", "Id" adds "", and "xmlns:soap" adds nothing.
		final Set<String> results = new HashSet<String>();
		visitNodes(ff,new XmlDescendantAndAttributeVisitor()
		{

			@Override
			public NodeVisitorResult visit(NameValueFieldFacade node)
			{
				examine(node);
				return NodeVisitorResult.NEXT_CHILD_OR_SIBLING;
			}
			private void examine(NameValueFieldFacade node)
			{
				FieldFacade name = node.getName();
				if(name == null)
				{
					return;
				}
				String strname = name.getStringValue();
				int nssep = strname.indexOf(':');
				if(nssep >= 0)
				{
					String prefix = strname.substring(0,nssep);
					if("xmlns".equals(prefix))
					{
						return;
					}
					results.add(prefix);
				}
				else
				{
					results.add("");
				}

			}
			
		});
		return results;
	}
	
	/**
	 * Iterates in depth first order the XML document represented by the given root.
	 * 
	 * @param node root node to visit
	 * @param visitor invoked to visit each NameValueAttributeFieldFacade node
	 * @throws IllegalArgumentException if the root node is not an XML node
	 */
    public static void visitNodes(FieldFacade node, XmlDescendantVisitor visitor)
    {
        // Only the root is checked; non-XML nodes below it are skipped silently together with
        // their subtrees.
        if(!node.isType(FieldType.XML))
        {
            throw new IllegalArgumentException("non XML root");
        }
        visitNode(node,visitor);
    }    
    /**
     * Returns true only when the visitor returned COMPLETE, which stops the whole traversal.
     * NEXT_SIBLING skips this node's children, and any other result descends into them.
     */
    private static boolean visitNode(FieldFacade node, XmlDescendantVisitor visitor)
    {
        if(!node.isType(FieldType.XML))
        {
            return false;
        }
        if(node instanceof NameValueAttributeFieldFacade)
        {
            NameValueAttributeFieldFacade namevalue = (NameValueAttributeFieldFacade)node;
            switch(visitor.visit(namevalue))
            {
            case NEXT_SIBLING:
                return false;
            case COMPLETE:
                return true;
            }
        }
        Collection<? extends FieldFacade> children = node.getChildren();
        if(children == null)
        {
            return false;
        }
        for(FieldFacade child : children)
        {
            boolean complete = visitNode(child,visitor);
            if(complete)
            {
                return true;
            }
        }
        return false;             
    }    
  
	/**
	 * Iterates in depth first order the XML document represented by the given root.
	 * 
	 * @param node root node to visit
	 * @param visitor invoked to visit each name/value node, also visits attributes
	 * @throws IllegalArgumentException if the root node is not an XML node
	 */
    public static void visitNodes(FieldFacade node, XmlDescendantAndAttributeVisitor visitor)
    {
    	if(!node.isType(FieldType.XML))
		{
			throw new IllegalArgumentException("non XML root");
		}
		visitNode(node,visitor);
    }    
    private static boolean visitNode(FieldFacade node, XmlDescendantAndAttributeVisitor visitor)
    {
    	if(!node.isType(FieldType.XML))
    	{
    		return false;
    	}
    	Collection<? extends FieldFacade> children = null;
    	if(node instanceof NameValueFieldFacade)
    	{
    		NameValueFieldFacade namevalue = (NameValueFieldFacade)node;
    		switch(visitor.visit(namevalue))
    		{
    		case NEXT_SIBLING:
    			return false;
    		case COMPLETE:
    			return true;
    		}
    		// Natural children are preferred, falling back to getChildren when they are null, so
    		// attributes are reached as well.
    		children = namevalue.getNaturalChildren();
    		
    	}
    	if(children == null)
    	{
    		children = node.getChildren();
    		if(children == null)
    		{
    			return false;
    		}
    	}
    	for(FieldFacade child : children)
    	{
    		boolean complete = visitNode(child,visitor);
    		if(complete)
    		{
    			return true;
    		}
    	}
    	return false;     		
    }    
    
	/**
	 * Iterates up the nearest XML document represented by the given node.
	 * @param node node to start from
	 * @param visitor invoked to visit each ancestor node with current node just passed in
	 * @throws IllegalArgumentException if the node is not an XML node
	 */
    public static void visitNodes(FieldFacade node, XmlAncestorVisitor visitor)
    {
    	if(!node.isType(FieldType.XML))
		{
			throw new IllegalArgumentException("non XML node");
		}
		visitAncestory(node,visitor);
    }
    /**
     * Visits the node itself first, then each XML ancestor, stopping at null or the first non-XML
     * node; the visitor cannot end the walk early.
     */
    private static void visitAncestory(FieldFacade node, XmlAncestorVisitor visitor)
    {
    	while(node != null && node.isType(FieldType.XML))
    	{
    		if(node instanceof NameValueAttributeFieldFacade)
    		{
    	    	NameValueAttributeFieldFacade namevalue = (NameValueAttributeFieldFacade)node;
    	    	visitor.visit(namevalue);    			
    		}
    		node = node.getParent();
    	}
    }
}
