package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;

/**
 * This class exists to provide a consolidated place for common code
 * shared by different implementations of source viewers.
 *
 */
public class SourceViewerProxy {

    /**
     * Each proxy instance is initialized with the source viewer
     * to expose.
     */
    protected final SourceViewer _viewer;

    private final AnnotationPainter _painter;
    private final IAnnotationAccess _annotation_access;

    // Source viewer proxies must be initialized with a set of annotation
    // types that they can display.
    SourceViewerProxy(Composite parent, int styles, String... annotation_types) {
        // Assigned before createViewer runs, because createViewer reads it through useAnnotations.
        // A null array throws at the length check. createProxy with no varargs gives an empty
        // array, which leaves out the rulers and the painter and skips the preference lookup.
        _annotation_types = annotation_types;
        boolean has_annotations = annotation_types.length > 0;

        if (has_annotations) {
            // Built before the viewer because the overview ruler here and the vertical ruler in
            // createViewer both need the access object.
            _annotation_access = new DefaultMarkerAnnotationAccess();
            _overview_ruler = new OverviewRuler(_annotation_access, 15, _color_cache);
        } else {
            _annotation_access = null;
            _overview_ruler = null;
        }

        // N.B. - we hang onto a reference to the viewer directly
        // so that we can access any needed APIs that aren't proxied.
        _viewer = createViewer(parent, styles);

        // The painter needs the finished viewer, so it is created only after createViewer returns.
        if (has_annotations) {
            _painter = new AnnotationPainter(_viewer, _annotation_access);
            // The box strategies are registered before configureAnnotations so the text style ids
            // it passes to addAnnotationType can resolve to them.
            initializePainter();
            _viewer.addPainter(_painter);
            _viewer.addTextPresentationListener(_painter);
        } else {
            _painter = null;
        }

        // Some derived viewers don't need any annotations... if nothing is passed
        // in we will completely bypass this work.
        configureAnnotations();
    }

    private void initializePainter() {
        // Configure the solid box style.
        _painter.addTextStyleStrategy("BOX",   //$NON-NLS-1$
            new AnnotationPainter.BoxStrategy(SWT.LINE_SOLID)
        );

        // The matching string uses a dash box strategy.
        _painter.addTextStyleStrategy("DASHED_BOX",   //$NON-NLS-1$
            new AnnotationPainter.BoxStrategy(SWT.LINE_DASH)
        );
    }

    /**
     * Identify color of the supported display elements for annotations.
     * Note that this color must be defined before <code>setDocument</code>
     * is called to ensure that it is picked up for display.
     *
     * Annotation types will also appear in the overview ruler based on
     * system defaults.
     *
     * @param type
     * @param color Display color for the various types of annotations -- see description.
     */
    public void setAnnotationColor(String type, Color color) {
        // Both are null when the proxy has no annotation types, so the call then does nothing.
        if (_overview_ruler != null)  {
            _overview_ruler.setAnnotationTypeColor(type, color);
        }
        if (_painter != null) {
            _painter.setAnnotationTypeColor(type, color);
        }
    }

    /**
     * Use the standard mechanisms for resolving annotation definitions
     * based on preferences setup.
     */
    private void configureAnnotations() {
        // Only used for the fallback color when a preference has no RGB.
        Control control = getControl();

        AnnotationPreferenceLookup annotation_lookup = new AnnotationPreferenceLookup();
        for (String annotation_type : _annotation_types) {
            AnnotationPreference current_pref = annotation_lookup.getAnnotationPreference(annotation_type);
            // Types with no preference entry are skipped entirely and get neither ruler nor text
            // display.
            if (current_pref != null) {
                // N.B. - a null color falls back to the default annotation color.
                RGB annot_rgb = current_pref.getColorPreferenceValue();
                Color annot_color;
                if (annot_rgb != null) {
                    annot_color = _color_cache.getColor(annot_rgb);
                } else {
                    annot_color = ContentViewerFactory.createDefaultAnnotationColor(control);
                }

                if (current_pref.getOverviewRulerPreferenceValue()) {
                    // Non-null here: the loop only runs when annotation types were given, and that
                    // is when the ruler was created.
                    _overview_ruler.addAnnotationType(annotation_type);
                    _overview_ruler.setAnnotationTypeColor(annotation_type, annot_color);
                    // Set the layer # which is what determines what appears on top of
                    // the overview ruler when overlap occurs.
                    _overview_ruler.setAnnotationTypeLayer(annotation_type,
                        current_pref.getPresentationLayer()
                   );
                }
                if (current_pref.getTextPreferenceValue()) {
                    // Hmm... this doesn't really document what is specified
                    // via the textStyle constant.
                    if (current_pref.getHighlightPreferenceValue()) {
                        _painter.addHighlightAnnotationType(annotation_type);
                    } else {
                        // The preference text style names the strategy to draw with, such as the
                        // "BOX" or "DASHED_BOX" ids registered in initializePainter.
                        _painter.addAnnotationType(annotation_type, current_pref.getTextStyleValue());
                    }
                    _painter.setAnnotationTypeColor(annotation_type, annot_color);
                }
            }
        }
    }

    /**
     * Derived classes can retrieve the painter object so that they
     * can tweak annotations as long as they are fully setup before
     * a call to <code>setDocument</code> is made.
     * @return annotation painter, or null if no annotation types are supported.
     */
    public AnnotationPainter getPainter() {
        return _painter;
    }

    /**
     * Create the source viewer instance that manages the content of
     * the viewer control.  Additional tweaks that need to be applied
     * in a very-early phase of source viewer initialization (like tab
     * width, hyperlink detectors, etc...) get applied in this method.
     * @param parent
     * @param styles passed to the source viewer constructor
     * @return properly tuned source viewer instance.
     */
    protected SourceViewer createViewer(
        Composite parent, int styles
    ) {
        IVerticalRuler ruler = null;

        // This method is called from the constructor, so an override runs before _painter is
        // assigned and sees it as null. _annotation_types, _annotation_access and _overview_ruler
        // are already set by then.
        if (useAnnotations()) {
            ruler = new VerticalRuler(16, _annotation_access);
        }

        // With no annotation types both rulers are null and the viewer is built without them.
        SourceViewer viewer = new SourceViewer(
            parent, ruler, _overview_ruler, true, styles
        );

        // Install a presentation reconcilier that will be used for
        // the specified partition types as long as each partition
        // type has its own color definitioned.
        IPresentationReconciler reconciler = new PresentationReconciler();
        // Installed with no damagers or repairers registered here.
        reconciler.install(viewer);
        return viewer;
    }

    /**
     * Retrieve the source viewer initialized for this proxy.
     *
     * This method is exposed directly to permit any viewer-specific
     * actions as required.
     *
     * @return active source viewer.
     */
    public ISourceViewer getViewer() {
        return _viewer;
    }

    /**
     * Retrieve selection from the viewer if it is a text selection.
     * @return selected text, or null if no selection can be determined.
     */
    public ITextSelection getSelection() {
        ISelection selection = _viewer.getSelection();
        // Any non-text selection, including null, gives null.
        if (!(selection instanceof ITextSelection)) {
            return null;
        }
        return (ITextSelection)selection;
    }

    /**
     * Retrieve the source viewer's control to be used for layout operations.
     * @return source viewer control.
     */
    public Control getControl() {
        return _viewer.getControl();
    }

    /**
     * Configure the source viewer with the document based on textual
     * content and specified annotations.
     *
     * @param filtered_text
     * @param annotation_model
     */
    public void setDocument(String filtered_text, IAnnotationModel annotation_model) {
        // Each call wraps the text in a new Document, replacing whatever the viewer showed.
        _viewer.setDocument(new Document(filtered_text), annotation_model);

        // Null when no annotation types were given, so no manual paint happens then.
        if (_painter != null) {
            // N.B. - we need to manually paint after the document is set.
            _painter.paint(8);
        }
    }

    private boolean useAnnotations() {
        return _annotation_types.length > 0;
    }

    /**
     * Set the document, creating an annotation model via
     * <code>createAnnotationModel</code> when annotation types are supported.
     * @param filtered_text
     */
    public void setDocument(String filtered_text) {
        // Without annotation types the document is set with a null model.
        IAnnotationModel model = null;
        if (useAnnotations()) {
            model = createAnnotationModel();
        }
        setDocument(filtered_text, model);
    }

    /**
     * Caller-driven creation of an annotation model that can be used
     * as input to the various <code>setDocument</code> overloads.
     * @return annotation model instance suitable for use with associated <code>setDocument</code>
     */
    public IAnnotationModel createAnnotationModel() {
        // Returns a new, empty model on every call.
        return new AnnotationModel();
    }

    /**
     * Field initializers run before the constructor body, so the shared colors are ready when the
     * overview ruler is built in the constructor.
     */
    private final ISharedTextColors _color_cache = EditorsUI.getSharedTextColors();
    private final IOverviewRuler _overview_ruler;
    private final String[] _annotation_types;

    /**
     * Create a source viewer with a predefined set of annotation types
     * that will be supported.
     *
     * @param parent
     * @param styles
     * @param annotation_types array of annotation types that can be added to the document.
     * @return initialized source viewer proxy
     */
    public static SourceViewerProxy createProxy(
        Composite parent, int styles,
        String... annotation_types
   ) {
        return new SourceViewerProxy(
            parent, styles,
            annotation_types
       );
    }
}
