package com.dalvinia.jface;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationAccessExtension;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * A simple annotation access that essentially gives precedence to
 * annotation implementations of the new "presentation" interface -- without 
 * this class and the appropriate hook in the AbstractDecoratedTextEditor
 * (getAnnotationAccess override), all painted annotations produce a simple
 * underline instead (the getPainter return value from the default annotation
 * access).  This version is a simple imp that handles the common cases by
 * deferring to the annotation instances for painting capabilies -- should
 * support more advanced flyover comments,  marker jumping, temporary annotations
 * (decorative only) and so on.
 */
public class SimpleAnnotationAccess implements IAnnotationAccess, IAnnotationAccessExtension
{
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccess#getType(org.eclipse.jface.text.source.Annotation)
     */
    public Object getType(Annotation annotation)
    {
        return annotation.getType();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccess#isMultiLine(org.eclipse.jface.text.source.Annotation)
     */
    public boolean isMultiLine(Annotation annotation)
    {
        // Every annotation is reported as multi-line.
        return true;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccess#isTemporary(org.eclipse.jface.text.source.Annotation)
     */
    public boolean isTemporary(Annotation annotation)
    {
        // Non-persistent annotations count as temporary.
        return !annotation.isPersistent();
    }
    
    //
    // IAnnotationAccessExtension overrides -- these are the methods that impact on the key annotation
    // methods used for painting and general presentation.
    //
    
    public int getLayer(Annotation annotation)
    {
        // Presentation annotations choose their own layer; all others go in layer 0.
        if (annotation instanceof IAnnotationPresentation)
        {
            return ((IAnnotationPresentation) annotation).getLayer();
        }
        return 0;
    }

    /**
     * No type hierarchy: each type is its own only supertype.
     */
    public Object[] getSupertypes(Object type)
    {
        return new Object[] { type };
    }
    
    public boolean isSubtype(Object annotationType, Object potentialSupertype)
    {
        // Subtyping is plain equality, and a null type is never a subtype.
        return (annotationType != null) && annotationType.equals(potentialSupertype);
    }

    public String getTypeLabel(Annotation annotation)
    {
        // No labels are provided for annotation types.
        return null;
    }

    public boolean isPaintable(Annotation annotation)
    {
        // Only IAnnotationPresentation annotations are painted; paint ignores all others.
        return (annotation instanceof IAnnotationPresentation);
    }

    public void paint(Annotation annotation, GC gc, Canvas canvas, Rectangle bounds)
    {
        if (annotation instanceof IAnnotationPresentation)
        {
            ((IAnnotationPresentation) annotation).paint(gc, canvas, bounds);
        }
    }
}
