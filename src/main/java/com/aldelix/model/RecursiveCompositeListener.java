package com.aldelix.model;

import java.util.Enumeration;

public abstract class RecursiveCompositeListener implements iCompositeListener {

  public RecursiveCompositeListener() {
  }

  public void attachTo( iComposite root, boolean initialise ) {
    attachTo( (iComposite)null, root, null, initialise );
  }

  private void attachTo( iComposite immediateParent, iComposite root, Integer index, boolean initialise ) {
    root.addCompositeListener( this );
    if( initialise ) {
      initialise = introduceElement( immediateParent, root, index );
    }
    applyToContents( root, initialise );
  }

  private void applyToContents( iComposite root, boolean initialise ) {
    if( root.getCompositeSize() > 0 ) {
      Enumeration children = root.getChildren();
      while( children.hasMoreElements() ) {
        attachTo( root, (iComposite)children.nextElement(), null, initialise );
      }
    }
  }

  /**
   * @return true if the contents of the given element should be introduced
   */
  protected boolean introduceElement( iComposite immediateParent, iComposite element, Integer index ) {
    return false;
  }

  public void detachFrom( iComposite root, boolean finalise ) {
    detachFrom( (iComposite)null, root, finalise );
  }

  private void detachFrom( iComposite immediateParent, iComposite root, boolean finalise ) {
    root.removeCompositeListener( this );
    if( finalise ) {
      finalise = discardElement( immediateParent, root );
    }
    detachFromContents( root, finalise );
  }

  private void detachFromContents( iComposite root, boolean finalise ) {
    if( root.getCompositeSize() > 0 ) {
      Enumeration children = root.getChildren();
      while( children.hasMoreElements() ) {
        detachFrom( root, (iComposite)children.nextElement(), finalise );
      }
    }
  }

  /**
   * @return true if the contents of the given element should be discarded
   */
  protected boolean discardElement( iComposite parent, iComposite element ) {
    return false;
  }

  public void compositeEventOccurred( CompositeEvent changeEvent ) {
    iComposite source = (iComposite)changeEvent.getSource();
    iComposite target = changeEvent.getTarget();
    switch( changeEvent.getEventType() ) {
      case 1 :
        if( target != null ) {
          Object args = changeEvent.getArgs();
          Integer index = null;
          if( args instanceof Integer ) {
            index = (Integer)args;
          }
          attachTo( source, target, index, true );
        }
        break;
      case 2 :
        if( target != null ) {
          detachFrom( source, target, true );
        }
        break;
      default :
        break;
    }
  }

}
