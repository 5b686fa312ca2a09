/*
 * Holds one table-of-contents entry and formats it as a JavaScript call on a tree object. For
 * example, a selected, expanded node named "Summary" with id "sum" and no tip gives
 * tree.put(1,'Summary','content','sum','','','');. An unselected node uses "add", and any
 * expansion other than EXPANDED gives 0.
 */
package com.dalvinia.report.export;

import freemarker.template.utility.StringUtil;

public class TocNode
{
    public TocNode( String name, String id, String tip )
    {
    	_name = name;
    	_id = id;
    	_tip = tip;
        _selected = false;
        _expansion = COLLAPSED;
    }

	public void setSelected( boolean selected )
	{
		 _selected = selected;
	}

    public void setExpansion( int expansion )
    {
    	_expansion = expansion;
    }

    public String getSelection()
    {
    	if ( _selected )
    		return "put";

    	return "add";
    }

    public String getExpansion()
    {
    	if ( _expansion == EXPANDED )
    		return "1";

    	return "0";
    }

    public String getName()
    {
    	return _name;
    }

    public String getId()
    {
    	return _id;
    }

    /**
     * A null tip becomes an empty string, so the JavaScript argument is '' rather than the text
     * "null".
     */
    public String getTip()
    {
    	if ( _tip == null )
    		return "";

        return _tip;
    }

    /**
     * The name and tip are escaped with FreeMarker's javaScriptStringEnc before being placed in
     * single-quoted literals.
     */
    public String toJavascriptString()
    {
        return new StringBuilder( "tree." ).append( getSelection() ).append( "(" ).append( getExpansion() ).append( ",'" ).append( StringUtil.javaScriptStringEnc( getName() ) ).
                append( "','content','" ).append( getId() ).append( "','" ).append( StringUtil.javaScriptStringEnc( getTip() ) ).append( "','','');" ).toString();
    }

    boolean _selected;
    int _expansion;
    String _name;
    String _id;
    String _tip;

    public static final int EXPANDED = 3;
    public static final int COLLAPSED = 4;
}
