/*
 * Shares documents for field compare elements between compare viewers and records which provider
 * holds each connected input. getDocumentKey wraps a FieldMapElement.FieldElement in a
 * FieldElementInput, connect stores the provider for that input in _providers, and
 * refreshOpenDocuments asks each stored provider to reset its document. Flushing is refused with
 * the exception createSaveException builds.
 */
package com.dalvinia.plugin.wpicore.compare.document;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.compare.diff.FieldMapElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.compare.SharedDocumentAdapter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class FieldElementDocumentAdapter extends SharedDocumentAdapter
{
	public void connect(IDocumentProvider provider, IEditorInput key) throws CoreException
	{
		super.connect(provider, key);
		// A later connect with an equal key replaces the stored provider, since the map keeps one
		// provider per input.
		_providers.put(key, provider);
	}

	public void disconnect(IDocumentProvider provider, IEditorInput key)
	{
		super.disconnect(provider, key);
		// Removed once the provider holds no document for this input, so refreshOpenDocuments stops resetting it.
		if (provider.getDocument(key) == null)
		{
			_providers.remove(key);
		}
	}

	public IEditorInput getDocumentKey(Object element)
	{
		if (element instanceof FieldMapElement.FieldElement)
		{
			// A new key is built on each call; FieldElementInput compares by element identity, so
			// keys for the same element are equal.
			return new FieldElementInput((FieldMapElement.FieldElement)element);
		}
		return super.getDocumentKey(element);
	}

	public void flushDocument(IDocumentProvider provider, IEditorInput element, IDocument document, boolean overwrite) throws CoreException
	{
		throw createSaveException();
	}

	public static CoreException createSaveException()
	{
		return new CoreException(new Status(IStatus.ERROR, "com.dalvinia.wpicore", "Not supported"));
	}

	public void refreshOpenDocuments()
	{
		// The loop walks the live HashMap, so any connect or disconnect reached from resetDocument
		// during the loop would make the iterator fail.
		for (final Map.Entry<IEditorInput, IDocumentProvider> entry : _providers.entrySet())
		{
			try
			{
				entry.getValue().resetDocument(entry.getKey());
			}
			catch (CoreException e)
			{
				// A failed reset is logged, and the loop goes on with the remaining inputs.
				WpiCore.getDefault().getLog().log(e.getStatus());
			}
		}
	}

	/**
	 * Keyed by input, so FieldElementInput's equals and hashCode decide which keys are the same.
	 */
	private final Map<IEditorInput, IDocumentProvider> _providers = new HashMap<IEditorInput, IDocumentProvider>();
}
