/*
 * Supplies read-only documents for field compare inputs: each FieldElementInput gets a fresh
 * Document holding its content, and every document gets an empty AnnotationModel. Any save is
 * refused with the same exception that FieldElementDocumentAdapter.createSaveException builds.
 */
package com.dalvinia.plugin.wpicore.compare.document;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

public class FieldDocumentProvider extends AbstractDocumentProvider
{
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException
	{
		return new AnnotationModel();
	}

	protected IDocument createDocument(Object element) throws CoreException
	{
		if (element instanceof FieldElementInput)
		{
			FieldElementInput ei = (FieldElementInput)element;
			return new Document(ei.getDocumentContent());
		}
		// Elements that are not FieldElementInput get no document from this provider.
		return null;
	}

	@Override
	protected void doSaveDocument(IProgressMonitor progressMonitor, Object element, IDocument document, boolean overwrite) throws CoreException
	{
		throw FieldElementDocumentAdapter.createSaveException();
	}

	@Override
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor)
	{
		// No runnable context is offered for this provider's document operations.
		return null;
	}
}
