package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.jface.viewers.SimpleCellLabelProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editor.view.TransactionImageClassifier;

import org.eclipse.swt.graphics.Image;

/**
 * Labels transactions with their full URL, scheme included, and the image of their content type.
 */
public class FullUrlLabelProvider extends SimpleCellLabelProvider
{
	@Override
	public String getText (Object element)
	{
		if (!(element instanceof HttpTransaction))
			return null;
		HttpTransaction txn = (HttpTransaction) element;
		return txn.getRequest().getFullURL(txn.isSecure());
	}

	@Override
	public Image getImage (Object element)
	{
		return element instanceof HttpTransaction ? TransactionImageClassifier.getImage((HttpTransaction) element) : null;
	}
}
