package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;

/**
 * Makes and fills the source viewers that show the content of requests and responses, with syntax
 * colouring for the content types the structured text editors know and plain text otherwise.
 */
public final class ContentViewerFactory
{
	private ContentViewerFactory()
	{
	}

	/**
	 * @return the beautify (format source) action of the view's text viewers
	 */
	public static IBeautifyAction createBeautifyAction(IViewPart view)
	{
		return WstSsePluginBridge.createBeautifyAction(view);
	}

	/**
	 * @return a read-only source viewer for message content
	 */
	public static SourceViewer createSourceViewer(Composite parent, int styles)
	{
		SourceViewer viewer = WstSsePluginBridge.createSourceViewer(parent, null, null, false, styles);
		viewer.setEditable(false);
		return viewer;
	}

	/**
	 * Shows the message in the viewer, coloured as the content type its request's file name
	 * implies; text that no structured editor takes is shown plain.
	 *
	 * @param request_context the request whose URL names the content, or null
	 * @param undo_damage_movement true to repaint annotations that move while the text changes
	 */
	public static void displayMessageIn(SourceViewer viewer, HttpRequest request_context, BaseMessage message,
			boolean undo_damage_movement)
	{
		if (message == null)
		{
			clearContent(viewer);
			return;
		}
		try
		{
			WstSsePluginBridge.displayMessage(viewer, message, undo_damage_movement, findContentType(request_context));
		}
		catch (Exception e)
		{
			// no structured model for this content: shown as plain text
			Debug.log.out("ContentViewerFactory.displayMessageIn() - showing plain text", e);
			viewer.setDocument(new Document(message.toString()));
		}
	}

	/**
	 * @return the content type of the request's file name, plain text when it names none
	 */
	static IContentType findContentType(HttpRequest request)
	{
		IContentType type = null;
		if (request != null)
		{
			String path = request.getHostPathQuery();
			int query = path.indexOf('?');
			if (query >= 0)
				path = path.substring(0, query);
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.length() > 0)
				type = Platform.getContentTypeManager().findContentTypeFor(name);
		}
		if (type == null)
			type = Platform.getContentTypeManager().getContentType(PLAIN_TEXT_CONTENT_TYPE);
		return type;
	}

	/** The id of the platform's plain text content type. */
	private static final String PLAIN_TEXT_CONTENT_TYPE = "org.eclipse.core.runtime.text";

	/**
	 * Empties the viewer.
	 */
	public static void clearContent(SourceViewer viewer)
	{
		viewer.setDocument(new Document(""));
	}

	/**
	 * @return a viewer showing the transaction's response, able to mark text with the given
	 *         annotation types
	 */
	public static SourceViewer createResponseViewer(HttpTransaction txn, Composite parent, int styles,
			String... annotation_types)
	{
		SourceViewerProxy proxy = SourceViewerProxy.createProxy(parent, styles, annotation_types);
		BaseMessage response = txn == null ? null : txn.getResponse();
		proxy.setDocument(response == null ? "" : response.toString());
		SourceViewer viewer = (SourceViewer) proxy.getViewer();
		viewer.setEditable(false);
		return viewer;
	}

	/**
	 * Moves the annotation to the position in the viewer's annotation model and shows it; a null
	 * position removes it.
	 */
	public static void setAnnotationPostion(SourceViewer viewer, Annotation annotation, Position position)
	{
		IAnnotationModel model = viewer.getAnnotationModel();
		if (model == null)
			return;
		model.removeAnnotation(annotation);
		if (position != null)
		{
			model.addAnnotation(annotation, position);
			viewer.revealRange(position.offset, position.length);
		}
	}

	/**
	 * @return the colour of annotations whose type has no colour preference
	 */
	public static Color createDefaultAnnotationColor(Control control)
	{
		return control.getDisplay().getSystemColor(SWT.COLOR_YELLOW);
	}

	/**
	 * Shows the annotation type in the overview ruler and the text, in the default colour.
	 */
	public static void configureAnnotationWithSimpleDefaults(IOverviewRuler overview_ruler, AnnotationPainter painter,
			Control control, String annotation_type)
	{
		Color color = createDefaultAnnotationColor(control);
		if (overview_ruler != null)
		{
			overview_ruler.addAnnotationType(annotation_type);
			overview_ruler.setAnnotationTypeColor(annotation_type, color);
		}
		if (painter != null)
		{
			painter.addAnnotationType(annotation_type);
			painter.setAnnotationTypeColor(annotation_type, color);
		}
	}
}
