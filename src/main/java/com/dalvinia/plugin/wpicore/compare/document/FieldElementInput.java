/*
 * Editor input that wraps one FieldMapElement.FieldElement so that a document provider can key a
 * document to it and build that document. The name, tooltip and document content all come from the
 * wrapped element. It reports that it does not exist, has no persistable form and uses the
 * missing-image descriptor. Equality and hash go by the element's identity.
 */
package com.dalvinia.plugin.wpicore.compare.document;

import com.dalvinia.plugin.wpicore.compare.diff.FieldMapElement;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class FieldElementInput implements IEditorInput
{
	public FieldElementInput(final FieldMapElement.FieldElement element)
	{
		if (element == null)
		{
			// A null element is refused at once, so later calls can use _element without checks.
			throw new NullPointerException("element");
		}
		_element = element;
	}

	@Override
	public boolean exists()
	{
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		return ImageDescriptor.getMissingImageDescriptor();
	}

	@Override
	public String getName()
	{
		return _element.getName();
	}

	@Override
	public IPersistableElement getPersistable()
	{
		return null;
	}

	@Override
	public String getToolTipText()
	{
		return getName();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class adapter)
	{
		// Answers only adapter requests that the input itself satisfies, e.g. IEditorInput.class
		// or FieldElementInput.class; any other class gets null.
		if (adapter.isInstance(this))
		{
			return this;
		}
		return null;
	}

	public String getDocumentContent()
	{
		return _element.getDocumentContent();
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof FieldElementInput))
		{
			return false;
		}
		return _element == ((FieldElementInput)object)._element;
	}

	@Override
	public int hashCode()
	{
		// Mixes the class hash with the element's identity hash, in line with the identity test in
		// equals.
		return FieldElementInput.class.hashCode() ^ System.identityHashCode(_element);
	}

	private final FieldMapElement.FieldElement _element;
}
