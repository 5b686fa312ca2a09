package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import java.util.ResourceBundle;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.IStorageDocumentProvider;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;
import org.eclipse.ui.texteditor.FindNextAction;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * This class consolidates code that can be shared between other Eclipse text
 * editor related plugin bridges.
 * <p>
 * The initial implementation is oriented around support for both the projection
 * and source viewer code elements that will be needed by the <code>ContentViewerFactory</code>.
 *
 */
class TextEditorPluginBridge {

	/**
	 * Display a freshly created document object in the provided source viewer.
	 * <p>
	 * This method will use a disconnection listener to ensure that the associated
	 * document is guaranteed to be disconnected once a reference is no longer required.
	 *
	 * @param viewer that will be configured with text
	 * @param input passed to set document for display storage
	 * @param needs_annotations must be set to true to ensure that annotations have a suitable model
	 * @param document_provider used to write the document to the viewer
	 * @throws CoreException on any underlying issue.
	 */
	static public void displayDocument(
			SourceViewer viewer,
			IStorageEditorInput input,
			boolean needs_annotations,
			IDocumentProvider document_provider
	) throws CoreException {
		document_provider.connect(input);
		DisconnectionListener disconnector = null;
		try {
			IAnnotationModel annotation_model_ = null;

            // N.B. - we try for an annotation model if the viewer is a projection
            // viewer even if it doesn't require any.
            if (needs_annotations || viewer instanceof ProjectionViewer) {
				// Projection viewers get the provider's model even when no annotations are needed.
				annotation_model_ = document_provider.getAnnotationModel(input);
                if (needs_annotations) {
                    // The listener is attached only when annotations are requested, not for
                    // projection viewers alone.
                    annotation_model_.addAnnotationModelListener(
                        new AnnotationMovementDamager(viewer)
                   );
				}
			}

            // Permit change of encoding if required.
            IStorage storage = input.getStorage();
            // The encoding is set only when the storage reports a charset and the provider can
            // accept one. A null charset leaves the provider's encoding as it is.
            if (storage instanceof IEncodedStorage
                && document_provider instanceof IStorageDocumentProvider
            ) {
                IEncodedStorage encoded_storage = (IEncodedStorage) storage;
                String charset = encoded_storage.getCharset();
                if (charset != null) {
                    IStorageDocumentProvider storage_provider = (IStorageDocumentProvider) document_provider;
                    storage_provider.setEncoding(input, charset);
                }
            }

			// The document and model come from the provider connected at the top of this method.
			viewer.setDocument(
					document_provider.getDocument(input),
					annotation_model_);

            // From here the listener is responsible for disconnecting the provider from input.
            disconnector = new DisconnectionListener(viewer, document_provider, input);
            disconnector.attach();
		} finally {
			// connect must be balanced by disconnect. If anything fails before the listener is
			// created, the input is disconnected here; after that, the listener takes over the
			// disconnect.
			if (disconnector == null) {
                // Manually disconnect the editor since nothing was actually done.
                document_provider.disconnect(input);
			}
		}
	}

	/**
	 * Configure the annotations based on the annotation preferences.
	 *
	 * This method honors the preferences for elements that the lookup
	 * is aware of.  When a lookup fails the simplified defaults are used
	 * for displaying them.
	 *
	 * @param overview_ruler
	 * @param painter
	 * @param color_cache
	 * @param control
	 * @param annotation_types
	 */
	static public void configureAnnotationsFromPreferences(
			IOverviewRuler overview_ruler, AnnotationPainter painter,
			ISharedTextColors color_cache, Control control,
			String[] annotation_types) {

		AnnotationPreferenceLookup annotation_lookup = new AnnotationPreferenceLookup();
		for (String annotation_type : annotation_types) {
			AnnotationPreference current_pref = annotation_lookup
			.getAnnotationPreference(annotation_type);
			// Unlike SourceViewerProxy, types the lookup doesn't know are still displayed, using
			// the simple defaults.
			if (current_pref == null) {
				ContentViewerFactory.configureAnnotationWithSimpleDefaults(overview_ruler,
						painter, control, annotation_type);
			} else {
				// N.B. - a null color falls back to the default annotation color.
				RGB annot_rgb = current_pref.getColorPreferenceValue();
				Color annot_color;
				if (annot_rgb != null) {
					annot_color = color_cache.getColor(annot_rgb);
				} else {
					annot_color = ContentViewerFactory.createDefaultAnnotationColor(control);
				}

				// The ruler and the painter are only touched when the matching preference flag is
				// set.
				if (current_pref.getOverviewRulerPreferenceValue()) {
					overview_ruler.addAnnotationType(annotation_type);
					overview_ruler.setAnnotationTypeColor(annotation_type,
							annot_color);
					// Set the layer # which is what determines what appears on
					// top of
					// the overview ruler when overlap occurs.
                    overview_ruler.setAnnotationTypeLayer(
                            annotation_type, current_pref.getPresentationLayer()
                   );
				}
				if (current_pref.getTextPreferenceValue()) {
					if (current_pref.getHighlightPreferenceValue()) {
						painter.addHighlightAnnotationType(annotation_type);
					} else {
						// The preference text style is not passed, so the painter's default
						// strategy is used.
						painter.addAnnotationType(annotation_type);
					}
                    painter.setAnnotationTypeColor (
                        annotation_type, annot_color
                   );
				}
			}
		}
	}

	/**
	 * Create, configure, and install find related actions and the
	 * requisite handler to support updating them when required.
	 *
	 * @param part that will be used when creating the actions
	 * @param bars specifying handlers that will be updated
	 * @return a <code>Runnable</code> instance that should be the target of an
	 * update call.
	 */
	static public Runnable createFindActions(
			IWorkbenchPart part, IActionBars bars) {
		// Use the part's class name as the resource key prefix.
		String id_prefix = part.getClass().getSimpleName();

		// A bit of partial globalization support.
		ResourceBundle find_bundle = TextFactory.getDefaultFactory().getUnifiedBundle();
		
		// Resource keys are prefixed with the part's simple class name, so a part of class FooView
		// reads keys starting with "FooView.FindReplace.".
		FindReplaceAction find_action = new FindReplaceAction(
			find_bundle,
			id_prefix + ".FindReplace.", //$NON-NLS-1$
			part
		);
		// The standard command id lets the workbench key binding for find/replace drive this
		// action.
		find_action.setActionDefinitionId("org.eclipse.ui.edit.findReplace"); //$NON-NLS-1$
		find_action.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("find.gif")); //$NON-NLS-1$
		bars.setGlobalActionHandler(ITextEditorActionConstants.FIND, find_action);

		FindNextAction find_next_action = new FindNextAction(
			find_bundle,
			id_prefix + ".FindNext.", //$NON-NLS-1$
			part, true
		);
		find_next_action.setActionDefinitionId("org.eclipse.ui.edit.findNext"); //$NON-NLS-1$
		// FindNext and FindPrevious are registered under plain string ids rather than
		// ITextEditorActionConstants.
		bars.setGlobalActionHandler("FindNext", find_next_action);  //$NON-NLS-1$

		FindNextAction find_previous_action = new FindNextAction(
			find_bundle,
			id_prefix + ".FindPrevious.", //$NON-NLS-1$
			part, false
		);
		find_previous_action.setActionDefinitionId("org.eclipse.ui.edit.findPrevious"); //$NON-NLS-1$
		bars.setGlobalActionHandler("FindPrevious",find_previous_action);  //$NON-NLS-1$
		// The caller runs this to call update on all three actions.
		return new UpdateDispatchRunner(find_action, find_next_action, find_previous_action);
	}

}
