package com.aldelix.model;

import com.dalvinia.util.threads.UILockableObject;

import java.util.Enumeration;

/**
 * <p>Convenience listener that attaches itself to a composite and all
 * of its descendants, and follows elements as they are added to or
 * removed from the tree.</p>
 * 
 * <p>Subclasses are told about each attached element through
 * introduceElement, and about each detached element through
 * discardElement.</p>
 *
 */
public abstract class RecursiveCompositeListener implements iCompositeListener
{
	public void attachTo( iComposite comp, boolean notify )
	{
		attachTo( null, comp, null, notify );
	}
	
	private void attachTo( iComposite parent, iComposite element, Integer index_hint, boolean notify )
	{
		element.addCompositeListener( this );
		
		if ( notify )
		{
			notify = introduceElement( parent, element, index_hint );
		}
		
		lockAndApplyToContents( element, notify );
	}
	
	/** Applies to the contents while holding the element's modification lock, if it has one. */
	private void lockAndApplyToContents( iComposite comp, boolean notify )
	{
		if ( comp instanceof UILockableObject )
		{
			Object lock = ((UILockableObject)comp).getModificationLock();
			if ( lock != null )
			{
				synchronized ( lock )
				{
					applyToContents( comp, notify );
				}
			}
			else
				applyToContents( comp, notify );
		}
		else
			applyToContents( comp, notify );
	}
	
	/** Applies this listener to all children of the given element. */
	private void applyToContents( iComposite comp, boolean notify )
	{
		if ( comp.getCompositeSize() > 0 )
		{
			Enumeration<iComposite> children = comp.getChildren();
			int index = 0;
			while ( children.hasMoreElements() )
				attachTo( comp, children.nextElement(), Integer.valueOf(index++), notify );
		}
	}

	/** This method is run for each element this listener is attached to.
	 *
	 * @param parent The parent of the element, or null if the element
	 *              is at the topmost level being monitored by this listener.
	 * @param comp The element being attached to.
	 * @param index The element's index in its parent, or null if
	 *             unknown.
	 * @return <code>true</code> to notify all children elements,
	 *         otherwise <code>false</code>.
	 */
	protected boolean introduceElement( iComposite parent, iComposite comp, Integer index )
	{
		return false;
	}
	
	public void detachFrom( iComposite comp, boolean notify )
	{
		detachFrom( null, comp, null, notify );
	}
	
	private void detachFrom( iComposite parent, iComposite comp, Integer index, boolean notify )
	{
		comp.removeCompositeListener( this );
		
		if ( notify )
		{
			notify = discardElement( parent, comp, index );
		}
		
		lockAndDetachFromContents( comp, notify );
	}
	
	/** Detaches from the contents while holding the element's modification lock, if it has one. */
	private void lockAndDetachFromContents( iComposite comp, boolean notify )
	{
		if ( comp instanceof UILockableObject )
		{
			Object lock = ((UILockableObject)comp).getModificationLock();
			if ( lock != null )
			{
				synchronized ( lock )
				{
					detachFromContents( comp, notify );
				}
			}
			else
				detachFromContents( comp, notify );
		}
		else
			detachFromContents( comp, notify );
	}
	
	/** Removes this listener from all children of the given element. */
	private void detachFromContents( iComposite comp, boolean notify )
	{
		if ( comp.getCompositeSize() > 0 )
		{
			Enumeration<iComposite> children = comp.getChildren();
			int index = 0;
			while ( children.hasMoreElements() )
				detachFrom( comp, children.nextElement(),
					Integer.valueOf(index++), notify );
		}
	}

	/** Similar to introduceElement, but used when a element is detached from. */
	protected boolean discardElement( iComposite parent, iComposite element, Integer index )
	{
		return false;
	}

	
	public void compositeEventOccurred( CompositeEvent event )
	{
		iComposite source = (iComposite)event.getSource();
		iComposite target = event.getTarget();
		
		switch ( event.getEventType() )
		{
		case CompositeEvent.cElementAdded:
			if ( target != null )
			{
				Object arg = event.getArgs();
				Integer index = null;
				if ( arg instanceof Integer )
					index = (Integer)arg;
				attachTo( source, target, index, true );
			}
			break;
		case CompositeEvent.cElementRemoved:
			if ( target != null )
			{
				Object arg = event.getArgs();
				Integer index = null;
				if ( arg instanceof Integer )
					index = (Integer)arg;
				detachFrom( source, target, index, true );
			}
			break;
		default:
		}
	}
}
