/*
 * Base class for tree nodes that own child elements of one type in a mutable collection, an
 * ArrayList created by the constructor that subclasses fill directly. It gives shared helpers to
 * clear, dispose, find, select and remove children by name, where removal also takes the element
 * out of the tree viewer, disposes it and moves the selection to a neighbouring child. An expanded
 * flag chooses between the open and closed folder image. After dispose the child collection is
 * null, so the node must not be used again.
 */
package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.util.iNamed;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Base for navigator elements that hold child elements.
 */
public abstract class NavContainerElement<E extends NavigatorElement> extends NavigatorElement
{
    /**
     * Give the element a name and identify our parent.
     * 
     * @param parent the container this element belongs to.
     */
    public NavContainerElement( String name , NavContainerElement<?> parent )
    {
        super( name , parent );
        
        // Capacity 10 is only an initial size; the list grows as children are added.
        _children = new ArrayList<E>( 10 );
    }
    
    public void clear( )
    {
        // clear only forwards to each child and keeps them in the collection; it is dispose that
        // drops them.
        for( NavigatorElement node : _children )
        {
            node.clear( );
        }
    }
    
    public final Collection<E> getChildren( )
    {
        // Callers get a read-only view of the live collection, so later changes by the node show
        // through but callers cannot modify it.
        return( Collections.unmodifiableCollection( _children ) );
    }
    
    /**
     * Clean up.
     */
    public void dispose( )
    {
        super.dispose( );
        
        for( NavigatorElement node : _children )
        {
            node.dispose( );
        }
        
        clearChildren( );
    }
    
    protected void clearChildren( )
    {
        _children = null;
    }
    
    /**
     * Have I been expanded once?
     * 
     * @return true if expanded previously.
     */
    public final boolean getExpanded( )
    {
        return( _expanded );
    }
    
    /**
     * Mark as expanded so on reload it would be expanded again.
     * 
     * @param expanded true if it has been expanded.
     */
    public final void setExpanded( boolean expanded )
    {
        _expanded = expanded;
    }
    
    public Image getImage( )
    {
        String imgName = "folder_closed.gif";
        // The flag starts false, so a node that was never expanded shows the closed folder.
        if( _expanded == true )
        {
            imgName = "folder_open.gif";
        }
        WPImageCache imgCache = WPImageCache.getInstance( );
        return( imgCache.getImage( imgName ) );
    }
    
    /**
     * Given name, find the child and remove it from the collection
     * 
     * @param name of thing to remove.
     */
    protected void removeByName( String name , TreeViewer viewer )
    {
        // The constructor creates an ArrayList, so this branch is taken unless a subclass replaces
        // _children with some other kind of collection.
        if( _children instanceof List )
        {
            List<E> list = (List<E>)_children;
            ListIterator<E> iter = list.listIterator( );
            while( iter.hasNext( ) )
            {
                NavigatorElement element = iter.next( );
                // Matches on the raw _name field and removes only the first match; a null name
                // throws here.
                if( name.equals( element._name ) )
                {
                    iter.remove( );
                    viewer.remove( element );
                    element.dispose( );
                    // Try to select the previous item
                    if( iter.hasPrevious( ) )
                    {
                        // Example: removing B from [A, B, C] leaves the iterator between A and C,
                        // so previous returns A and A is selected; removing A from [A, B] has no
                        // previous, so B, now first, is selected.
                        NavigatorElement prevElement = iter.previous( );
                        setSelection( prevElement.getSelection( ) , viewer );
                    }
                    else if( iter.hasNext( ) )
                    {
                        // Assume the next to replace this one is at position 0
                        NavigatorElement nextElement = iter.next( );
                        setSelection( nextElement.getSelection( ) , viewer );
                    }
                    break;
                }
            }
        }
        else
        {
            Iterator<E> iter = _children.iterator( );
            while( iter.hasNext( ) )
            {
                NavigatorElement element = iter.next( );
                if( name.equals( element._name ) )
                {
                    iter.remove( );
                    viewer.remove( element );
                    element.dispose( );
                    // Without list iteration only the following child can become the new
                    // selection; removing the last child leaves no replacement selected.
                    if( iter.hasNext( ) )
                    {
                        NavigatorElement nextElement = iter.next( );
                        setSelection( nextElement.getSelection( ) , viewer );
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * @see com.dalvinia.plugin.wpicore.navigator.view.NavigatorElement#setSelection(java.lang.Object,
     *      org.eclipse.jface.viewers.TreeViewer)
     */
    public void setSelection( Object selection , TreeViewer viewer )
    {
        // Selections that are not iNamed are ignored.
        if( selection instanceof iNamed )
        {
            iNamed named = (iNamed)selection;
            selectByName( named.getName( ) , viewer );
        }
    }
    
    protected void selectByName( String name , TreeViewer viewer )
    {
        Iterator<E> iter = _children.iterator( );
        while( iter.hasNext( ) )
        {
            NavigatorElement element = iter.next( );
            // Unlike removeByName this matches on getFullText, and selects the first child that
            // matches.
            if( name.equals( element.getFullText( ) ) )
            {
                viewer.setSelection( new StructuredSelection( element ) );
                break;
            }
        }
    }
    
    @Override
    public void removeItem( Object element , TreeViewer viewer )
    {
        if( element instanceof iNamed )
        {
            iNamed named = (iNamed)element;
            removeByName( named.getName( ) , viewer );
        }
        else
        {
            // Items without a name are handed to the base element's handling.
            super.removeItem( element , viewer );
        }
    }
    
    protected Collection<E>  _children;
    
    /**
     * Only read by getImage and getExpanded, and changed only through setExpanded.
     */
    private boolean         _expanded = false;
    
}
