/*
 * Keeps a copy of each annotation's last known position and invalidates the text presentation over
 * the spans that annotations leave or take up, so that the viewer repaints them. Both modelChanged
 * overloads only queue work on the viewer's control through scheduleUpdate, and the map is read
 * and written only inside those queued runnables. World changes and stale events take the full
 * path, refreshFromModel, which compares every stored copy with the model and then reloads the
 * map. Valid incremental events update the map per annotation. Each batch of damage runs with
 * redraw off, and redraw is restored in a finally block.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Coordinates1D;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;
import org.eclipse.swt.widgets.Control;

/*
 * Tracks annotation positions and damages ("dirties") the text regions
 * affected when annotations are added, moved or removed, so that the
 * viewer redraws them.
 */
class AnnotationMovementDamager implements IAnnotationModelListener, IAnnotationModelListenerExtension {
    
    /**
     * Viewer whose presentation is damaged; its control is also where updates are queued.
     */
    final TextViewer _text_viewer;
    
    AnnotationMovementDamager(TextViewer viewer_) {
        _text_viewer = viewer_;
    }
    
    void foundDirtyRegion(int st_, int len_) {
        // A presentation with no style ranges over the region makes the viewer repaint that span.
        // Passing false leaves redraw control to the caller, which is why the batch loops wrap
        // these calls in setRedraw(false) and setRedraw(true).
        TextPresentation tp = new TextPresentation(new Region(st_, len_), 1 /*can be any small number*/);
        _text_viewer.changeTextPresentation(tp, false);
    }

    /**
     * The stored value must be a snapshot, so that later in-place edits to the model's Position
     * object do not change what the next comparison sees.
     */
    static Position clone(Position y_) {
        return new Position(y_.offset, y_.length);
    }
    
    private void scheduleUpdate(Runnable r_) {
        Control control = _text_viewer.getControl();
        // Without a control there is nothing to repaint, so the update is dropped rather than
        // queued.
        if (control == null) return;
        AsyncUpdater.asyncIfNotDisposed(control, r_);
    }
    
    void processChangedAnnotation(Position o_, Position n_) {
        // Position.equals compares offset and length, so an unmoved annotation causes no repaint.
        if (n_.equals(o_)) {
            // position unchanged; nothing to damage
            return;
        }
        // With overlap only the edges are damaged. Example: old 10+5 (10..15), new 12+6 (12..18)
        // damages 10..12 (prepend_len 2) and 15..18 (append_len 3). When an edge moves the other
        // way, the span between its old and new place is damaged.
        if (Coordinates1D.doRangesOverlap(o_.offset, o_.length, n_.offset, n_.length)) {
            // Ranges overlap; damage only the edges.
            //prepend
            int prepend_len = Math.abs(n_.offset - o_.offset);
            // Equal offsets give 0, and an empty region is skipped.
            if (prepend_len > 0) {
                foundDirtyRegion(Math.min(o_.offset, n_.offset), prepend_len);
            }
            //append
            int append_len = Math.abs(n_.offset + n_.length
                    - (o_.offset + o_.length));
            if (append_len > 0) {
                foundDirtyRegion(Math.min(o_.offset + o_.length, n_.offset + n_.length), append_len);
            }
        } else {
            // full-size drag
            foundDirtyRegion(o_.offset, o_.length);
            // Disjoint ranges are both repainted whole, for example old 10+5 and new 30+5 damage
            // 10..15 and 30..35.
            foundDirtyRegion(n_.offset, n_.length);
        }
    }

    
    /**
     * Last known position copy per annotation.
     */
    final Map<Annotation,Position> _annotations = new HashMap<Annotation,Position>();
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationModelListener#modelChanged(org.eclipse.jface.text.source.AnnotationModelEvent)
     */
    @Override
    public void modelChanged(final AnnotationModelEvent event_) {
        if (event_.isWorldChange()) {
            // A world change means any position may differ, so the full refresh path is reused.
            modelChanged(event_.getAnnotationModel());
        } else if (!event_.isEmpty()) {
            scheduleUpdate(new Runnable() {
                @Override
                public void run() {
                    IAnnotationModel model = event_.getAnnotationModel();
                    // Validity is checked when the runnable runs, because the model may have
                    // changed since the event was made; a stale event falls back to a full
                    // comparison.
                    if (!event_.isValid()) {
                        refreshFromModel(model);
                    } else {
                        _text_viewer.setRedraw(false);
                        try {
                        for (Annotation a : event_.getAddedAnnotations()) {
                            Position np = model.getPosition(a);
                            // Added annotations are only recorded here; no region is damaged.
                            // Annotations without a position are not tracked.
                            if (np != null) _annotations.put(a, AnnotationMovementDamager.clone(np));
                        }
                        for (Annotation a : event_.getChangedAnnotations()) {
                            Position np = model.getPosition(a);
                            if (np == null) continue;
                            // put returns the previous copy. An annotation that was not tracked
                            // before is just recorded, since there is no old span to compare.
                            Position pp = _annotations.put(a, AnnotationMovementDamager.clone(np));
                            if (pp != null) {
                                processChangedAnnotation(pp, np);
                            }
                        }
                        for (Annotation a : event_.getRemovedAnnotations()) {
                            Position op = event_.getPositionOfRemovedAnnotation(a);
                            Position pp = _annotations.remove(a);
                            // The position the event reports for the removed annotation is
                            // preferred, and the stored copy is the fallback.
                            if (op == null) op = pp;
                            if (op != null) {
                                foundDirtyRegion(op.offset, op.length);
                            }
                        }
                        } finally {
                            _text_viewer.setRedraw(true);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * The first pass repaints moved annotations and drops and repaints those the model no longer
     * places. The second pass overwrites the map with copies of every annotation the model has,
     * including new ones, so that the next comparison starts from current positions.
     */
    void refreshFromModel(IAnnotationModel model) {
        _text_viewer.setRedraw(false);
        try {
        // test for movement
        for (Iterator<Map.Entry<Annotation,Position>> it = _annotations.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Annotation,Position> e = it.next();
            Position pp = e.getValue();
            Position np = model.getPosition(e.getKey());
            if (np == null) {
                foundDirtyRegion(pp.offset, pp.length);
                it.remove();
                continue;
            }
            processChangedAnnotation(pp, np);
        }
        } finally {
            _text_viewer.setRedraw(true);
        }
        for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
            Annotation a = it.next();
            Position np = model.getPosition(a);
            _annotations.put(a, AnnotationMovementDamager.clone(np));
        }
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationModelListener#modelChanged(org.eclipse.jface.text.source.IAnnotationModel)
     */
    @Override
    public void modelChanged(final IAnnotationModel model_) {
        scheduleUpdate(new Runnable() {
            @Override
            public void run() {
                // A bare model change carries no detail, so the full comparison is always used.
                refreshFromModel(model_);
            }
        });
    }

}
