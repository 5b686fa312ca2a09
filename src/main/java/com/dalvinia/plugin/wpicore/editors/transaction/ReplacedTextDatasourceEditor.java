/*
 * Shows a datasource's decoded text in a read-only source viewer, with annotations marking the
 * regions that other datasources replace, and lets the user add, edit or remove those replacements
 * from a toolbar. setSource decodes the source with RegionReader into text and a list of
 * AnnotationAssignment objects, and loads both into the viewer. Each selection change in the
 * viewer calls refreshActions, which enables each action from the annotations that overlap the
 * selection. Each action builds a new _current_source with replaceRegion and then brings the
 * viewer's annotation model in line, either directly or through AnnotationSynchronizer, before it
 * fires a change event. _current_source, _annotations, _charset and _name are state that setSource
 * writes and the actions read.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.content.SourceViewerProxy;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AbstractConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.IndependantConstantRegion;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource.Replacement;
import com.dalvinia.util.Coordinates1D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.texteditor.FindReplaceAction;

/**
 * This editor for datasources with regions which need to perform text replacement.
 */
public class ReplacedTextDatasourceEditor extends DatasourceEditor {
  /**
   * Holds the toolbar above the viewer and is the control that getControl hands out.
   */
  private final Composite _body;
  final SourceViewerProxy _viewer;

  /**
   * Create a new <code>ReplacedTextDatasourceEditor</code>
   * @param context
   * @param parent the containing <code>Composite</code>
   */
  public ReplacedTextDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent){
    // Field initializers, including the three Action fields declared further down, run after super
    // returns and before the next line, so the actions already exist when the toolbar is built.
    super(context, parent);
    _body = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    _body.setLayout(layout);

    // Create the tool bar
    ToolBarManager manager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);

    WPImageCache image_cache = WPImageCache.getInstance();
    // The id lets the find action be placed ahead of the edit button once it exists.
    _edit_sources.setId(ID_EDIT);
    _edit_sources.setImageDescriptor(image_cache.getImageDescriptor("edit.gif")); //$NON-NLS-1$
    manager.add(_edit_sources);
    _add_sources.setImageDescriptor(image_cache.getImageDescriptor("add_button.gif")); //$NON-NLS-1$
    manager.add(_add_sources);
    _remove_sources.setImageDescriptor(image_cache.getImageDescriptor("delete_button.gif")); //$NON-NLS-1$
    manager.add(_remove_sources);

    ToolBar tool_bar = manager.createControl(_body);
    tool_bar.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));

    // Created after the toolbar, so the default one-column GridLayout puts the viewer below it.
    _viewer = SourceViewerProxy.createProxy(_body, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY,
      DATASOURCE_INSERTION_ANNOTATION_TYPE, DATASOURCE_REGION_ANNOTATION_TYPE);
    initViewer();
    _viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // Built only after the viewer because it needs the viewer's find/replace target. The key
    // prefix picks its labels from the unified bundle.
    _find_action = new FindReplaceAction(TextFactory.getDefaultFactory().getUnifiedBundle(),
      "ReplacedTextDatasourceEditor.Find.", parent.getShell(), _viewer.getViewer().getFindReplaceTarget());
    _find_action.setImageDescriptor(image_cache.getImageDescriptor("find.gif"));
    manager.insertBefore(ID_EDIT, _find_action);

    // Brings the toolbar control, created before the find action was inserted, up to date with the
    // manager's items.
    manager.update(false);

    hookActionListeners();
    // With a null selection no annotation list is computed, so all three actions start disabled.
    refreshActions(null);
  }

  /**
   * Gives insertion annotations their own drawing strategy and hover, and sets an empty document
   * so the viewer has one before any source is set.
   */
  private void initViewer(){
    AnnotationPainter painter = _viewer.getPainter();
    painter.addDrawingStrategy("TextInsertion", new DataSourceInsertionPainter()); //$NON-NLS-1$
    painter.addAnnotationType(DATASOURCE_INSERTION_ANNOTATION_TYPE, "TextInsertion"); //$NON-NLS-1$

    ISourceViewer viewer = _viewer.getViewer();
    viewer.setAnnotationHover(new DefaultAnnotationHover());

    viewer.setEditable(false);
    _viewer.setDocument(""); //$NON-NLS-1$
  }

  /**
   * Adding only allows the new datasource to go before or after an existing replacement.
   * canAddInto and the add action's prompt both start from this set.
   */
  static EnumSet<DataSourceReplacementConflictHandler> getConflictHandlersOnAdd(){
    return EnumSet.of(DataSourceReplacementConflictHandler.INSERT_BEFORE,
                      DataSourceReplacementConflictHandler.INSERT_AFTER);
  }

  /**
   * A null selection or a read-only context leaves the list null and disables every action. Remove
   * needs at least one overlapping annotation, while edit and add are decided by canEdit and
   * canAddInto.
   */
  void refreshActions(ITextSelection selection){
    List<AnnotationAssignment> affected_annotations = null;
    if (selection != null && !_init_context._read_only)
      affected_annotations = getAffectedAnnotations(selection);
    _remove_sources.setEnabled(affected_annotations != null && !affected_annotations.isEmpty());
    _edit_sources.setEnabled(affected_annotations != null && canEdit(selection, affected_annotations));
    _add_sources.setEnabled(affected_annotations != null && canAddInto(selection, affected_annotations));
  }
  
  /**
   * @return <code>true</code> if the entire selection can be edited or <code>false</code> if it cannot
   */
  boolean canEdit(ITextSelection selection, List<AnnotationAssignment> affected_annotations){
    switch (affected_annotations.size()){
    case 0:
      return false;
    case 1:
      return true;
    default: // the only way to update multiple datasources is if they match up.
      // For example, with annotations at text [10,15) and [20,30), a selection at offset 10 with
      // length 20 ends at 30 and can be edited, but one starting at 12 cannot.
      return (affected_annotations.get(0).getOffset() == selection.getOffset() &&
             affected_annotations.get(affected_annotations.size()-1).getEnd() ==
           (selection.getOffset() + selection.getLength()));
    }
  }

  /**
   * Adding is allowed when at least one handler is left in the set after refineValidHandlers,
   * which is read back from the same set once the call returns.
   */
  private static boolean canAddInto(ITextSelection selection, List<AnnotationAssignment> affected_annotations){
    if (affected_annotations.isEmpty())
      return true; // always allowed if the selection doesn't overlap anything.
    EnumSet<DataSourceReplacementConflictHandler> conflict_handlers = getConflictHandlersOnAdd();
    DataSourceConflictResolutionPrompt
      .refineValidHandlers(selection.getOffset(), selection.getLength(), affected_annotations, conflict_handlers);
    return !conflict_handlers.isEmpty();
  }

  private void hookActionListeners(){
    ISourceViewer viewer = _viewer.getViewer();
    // Listeners are attached only when the viewer gives post-selection events. Otherwise the
    // actions keep the state set at construction.
    if (viewer instanceof IPostSelectionProvider){
      ((IPostSelectionProvider)viewer).addPostSelectionChangedListener(new ISelectionChangedListener(){
        public void selectionChanged(SelectionChangedEvent event){
          ISelection selection = event.getSelection();
          ITextSelection text_selection = null;
          // A selection that is not text is passed on as null, which disables all actions.
          if (selection instanceof ITextSelection)
            text_selection = (ITextSelection)selection;
          refreshActions(text_selection);
        }
      });
    }
  }

  @Override
  public void setSource(DatasourceEditorSelectionContext context){
    DataSource source = context.getSource();
    // Selecting the source already shown keeps the current document and annotations.
    if (source == _current_source)
      return;
    _name = context.getName();
    IAnnotationModel model;
    if (source instanceof IConstantRegionReplacerDataSource){
      IConstantRegionReplacerDataSource replacer = (IConstantRegionReplacerDataSource)source;
      ConstantDataSource base_source = replacer.getBaseSource();
      // The charset comes from the base FixedValueSource when there is one, otherwise from the
      // context. The add action reuses it when it measures regions.
      if (base_source instanceof FixedValueSource)
        _charset = ((FixedValueSource)base_source).getCharsetName();
      else
        _charset = context.getTextCharsetName();
      RegionReader reader = new RegionReader(_name, replacer, _charset);
      reader.decode();
      _annotations = reader.getAnnotations();
      // The annotations go into a new model before that model is handed to the viewer together
      // with the document.
      model = _viewer.createAnnotationModel();
      addAnnotations(model);
      _viewer.setDocument(reader.getDecodedContent().toString(), model);
      _current_source = replacer;
    } else {
      // A source that replaces no regions shows only the context's text source, with no
      // annotations. That text source becomes the current source, not context.getSource().
      ConstantDataSource const_source = context.getTextSource();
      if (const_source instanceof FixedValueSource)
        _charset = ((FixedValueSource)const_source).getCharsetName();
      else
        _charset = context.getTextCharsetName();
      RegionReader reader = new RegionReader(_name, const_source, _charset);
      reader.decode();
      _viewer.setDocument(reader.getDecodedContent().toString());
      _annotations = new LinkedList<AnnotationAssignment>();
      _current_source = const_source;
    }
    // Actions stay disabled until the next selection event, and the find action is updated for the
    // new document.
    refreshActions(null);
    _find_action.update();
  }

  @Override
  public DataSource getSource(){
    return _current_source;
  }

  /**
   * Adds every assignment in _annotations to the model it is given.
   */
  void addAnnotations(IAnnotationModel model){
    for (AnnotationAssignment a : _annotations)
      model.addAnnotation(a.getAnnotation(), a.getPosition());
  }

  List<AnnotationAssignment> getAffectedAnnotations(){
    return getAffectedAnnotations(_viewer.getSelection());
  }

  List<AnnotationAssignment> getAffectedAnnotations(ITextSelection selection){
    // A null selection gives an immutable empty list.
    if (selection == null)
      return Collections.emptyList();
    // Returns the annotations whose text range overlaps the selection's offset and length.
    return Coordinates1D
      .findConflicts(selection.getOffset(), selection.getLength(), _annotations).getConflicts();
  }
  
  @Override
  public Control getControl(){
    return _body;
  }
  
  /**
   * Removes each annotation from the viewer's model, then clears the list. When the list is a
   * subList view, as in AnnotationSynchronizer, clearing also drops those entries from the list
   * behind it.
   */
  void removeAnnotations(List<AnnotationAssignment> affected_annotations){
    IAnnotationModel model = _viewer.getViewer().getAnnotationModel();
    for (AnnotationAssignment a : affected_annotations)
      model.removeAnnotation(a.getAnnotation());
    affected_annotations.clear();
  }
  
  /**
   * Internal class used to synchronize the annotations from the new and the old <code>DataSource</code> if they have changed.
   * Basically, it iterates over the annotations, either finding matches between both sets, finding unmatched sets from 
   * the old set, or finding unmatched sets from the new set.
   */
  class AnnotationSynchronizer {
    /**
     * The replacements that now exist in _current_source inside the expected binary region, in the
     * order getConflicts returns them.
     */
    private final List<Replacement> _new_replacements;
    private ListIterator<Replacement> _replacement_iterator;
    /**
     * The old annotations of the edited span. They are changed in place as matches, insertions and
     * deletions are found.
     */
    private final List<AnnotationAssignment> _affected_assignments;
    private ListIterator<AnnotationAssignment> _assignment_updates;
    private final int _expected_text_offset;
    private final int _expected_text_length;
    private final IRegion _expected_replacement_region;
    
    /**
     * @param text_offset the text offset of the file which is being manipulated
     * @param text_length the text length of the file which is being manipulated (if it was successful.  If it wasn't, the actual range will be different)
     * @param replacement_region the actual <em>binary</em> region of the replacement asserted after the replacement, not the actual modification range made on the original file. 
     * @param affected_assignments the <code>AnnotationAssignment</code> objects which have been replaced by this modification
     */
    public AnnotationSynchronizer(int text_offset, int text_length, IRegion replacement_region, List<AnnotationAssignment> affected_assignments){
      // Reads _current_source, so it must be built after the source has been replaced. For a
      // source that replaces no regions the new list is empty, and update then removes all
      // affected assignments.
      _expected_text_offset = text_offset;
      _expected_text_length = text_length;
      _expected_replacement_region = replacement_region;
      _affected_assignments = affected_assignments;
      if (_current_source instanceof IConstantRegionReplacerDataSource){
        IConstantRegionReplacerDataSource replacer = (IConstantRegionReplacerDataSource)_current_source;
        _new_replacements = replacer.getConflicts(_expected_replacement_region.getOffset(), _expected_replacement_region.getLength()).getConflicts();
      } else
        _new_replacements = Collections.emptyList();
    }
    
    /**
     * Now do the actual matching process.
     */
    public void update(){
      _replacement_iterator = _new_replacements.listIterator();
      _assignment_updates = _affected_assignments.listIterator();
      main_loop: while (_assignment_updates.hasNext()){
        if (!_replacement_iterator.hasNext()){
          // Once the new list is used up, every old assignment still unvisited is removed.
          removeAnnotations(_affected_assignments.subList(_assignment_updates.nextIndex(), _affected_assignments.size()));
          break;
        }
        AnnotationAssignment assignment = _assignment_updates.next();
        Replacement old_replacement = assignment.getReplacementRegion();
        Replacement new_replacement = _replacement_iterator.next();
        if (old_replacement.equals(new_replacement))
          continue main_loop; // it still exists...
        else {
          if (isReplacementAhead(old_replacement)){
            // this is another insertion
            // undo it and wait for new_replacement to come up
            _assignment_updates.previous();
            foundInsertion(new_replacement);
          } else {
            // the replacement doesn't show up in the rest of the list.  This means it has been deleted
            _replacement_iterator.previous();
            foundDeletion(assignment);
          }
        }
      }
      // New replacements left over after the old list ends are appended at the end.
      while (_replacement_iterator.hasNext())
        foundInsertion(_replacement_iterator.next()); // if this isn't _expected_replacement_region, report an error
    }
    
    private void foundInsertion(Replacement r){
      // Only a replacement whose binary offset and length equal the expected region gets an
      // annotation. Any other is logged and skipped.
      if (r.getOffset() != _expected_replacement_region.getOffset() || r.getLength() != _expected_replacement_region.getLength()){
        Debug.log.out("ReplacedTextDatasourceEditor - expected replacement at " + _expected_replacement_region + ", but found " + r); //$NON-NLS-1$ //$NON-NLS-2$
        return;
      }
      // The new annotation covers the text span the action was given, not one derived from r.
      AnnotationAssignment assignment = new AnnotationAssignment(r, _expected_text_offset, _expected_text_length);
      _assignment_updates.add(assignment);
      _viewer.getViewer().getAnnotationModel().addAnnotation(assignment.getAnnotation(), assignment.getPosition());
    }
    
    private void foundDeletion(AnnotationAssignment a){
      _viewer.getViewer().getAnnotationModel().removeAnnotation(a.getAnnotation());
      // Removes the assignment last returned by next(), which is a.
      _assignment_updates.remove();
    }
    
    private boolean isReplacementAhead(Replacement old_replacement){
      // Looks only at the new replacements not yet taken by the iterator, comparing them with
      // equals.
      return _new_replacements.subList(_replacement_iterator.nextIndex(), _new_replacements.size()).contains(old_replacement);
    }
  }
  
  /**
   * One entry per replaced region shown in the viewer, and the list that selections are matched
   * against.
   */
  List<AnnotationAssignment> _annotations = new LinkedList<AnnotationAssignment>();
  /**
   * Starts as an empty fixed source, so getSource returns a value and setSource's identity check
   * has something to compare before any source is set.
   */
  PartitionableDataSource _current_source = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), ""); //$NON-NLS-1$
  String _charset;
  String _name;
  
  /**
   * This is reused for datasource ranges of transactions, with the same format as datasource insertions.
   */
  public static final String DATASOURCE_REGION_ANNOTATION_TYPE = "com.dalvinia.plugin.wpicore.datasource.region"; //$NON-NLS-1$
  /**
   * This is reused for datasource insertions into transactions, with the same format as datasource ranges.
   */
  public static final String DATASOURCE_INSERTION_ANNOTATION_TYPE = "com.dalvinia.plugin.wpicore.datasource.insertion"; //$NON-NLS-1$

  private final Action _add_sources = new Action(TextFactory.getText("Add..."), Action.AS_PUSH_BUTTON)
    {@Override
    public void run(){
      ITextSelection selection = _viewer.getSelection();
      if (selection == null)
        return;
      ConstantDataSource insertion_parent_source;
      // The replacement is measured against the base source when the current one is a region
      // replacer, and against the current source itself when it is a plain constant source.
      if (_current_source instanceof ConstantDataSource){
        insertion_parent_source = (ConstantDataSource)_current_source;
      } else if (_current_source instanceof IConstantRegionReplacerDataSource) {
        IConstantRegionReplacerDataSource replacer = (IConstantRegionReplacerDataSource)_current_source;
        insertion_parent_source = replacer.getBaseSource();
      } else {
        return;
      }
      // ok.  so insertion_parent_source is the parent and _current_source is the starting one...
      DataSourceReplacementConflictHandler conflict_handler = DataSourceReplacementConflictHandler.NEVER_REPLACE;
      List<AnnotationAssignment> conflicts = Coordinates1D
        .findConflicts(selection.getOffset(), selection.getLength(), _annotations).getConflicts();
        while (!conflict_handler.canResolve(selection.getOffset(), selection.getLength(), conflicts)){
          conflict_handler = DataSourceConflictResolutionPrompt
            .promptForHandler(getControl().getShell(), selection.getOffset(), selection.getLength(), conflicts,
                              getConflictHandlersOnAdd(), TextFactory.getText("ReplacedTextDatasourceEditor.conflict.help"));
          if (conflict_handler == null)
            return;
        }
      // Converts the text selection into the matching binary region of the parent source, using
      // the same name and charset that setSource decoded with.
      IRegion replacement_region = 
        new RegionReader(_name, insertion_parent_source, _charset).measureBinaryRegion(selection, _viewer.getViewer().getDocument());
      
      // The selected part of the parent becomes a standalone source that seeds the edit dialog.
      AbstractConstantDataSource independant_former_substitution =
        IndependantConstantRegion.removeUpstreamReferencesAndPartition(DataSourceInitializer.createUserInitiatedContext()
                                                                       , insertion_parent_source, replacement_region.getOffset(), replacement_region.getLength(), false);
      DatasourceEditDialog dialog = new DatasourceEditDialog(getControl().getShell(),
        _init_context, independant_former_substitution);
      dialog.setBlockOnOpen(true);
      if (dialog.open() != Window.OK)
        return;
      DataSource new_substitution = dialog.getDataSource();
      PartitionableDataSource old_current_source = _current_source;
      _current_source = 
        _current_source.replaceRegion(replacement_region.getOffset(), replacement_region.getLength(), new_substitution, conflict_handler);
      // An unchanged reference is taken to mean no replacement happened, and the annotations are
      // left as they are.
      if (old_current_source == _current_source)
        return;
      // now the hard part.  figure out which annotations were replaced and which weren't
      new AnnotationSynchronizer(selection.getOffset(), selection.getLength(), replacement_region, conflicts)
        .update();
      
      refreshActions(selection);
      fireChangeEvent();
    }
  };
  
  private final Action _remove_sources = new Action(TextFactory.getText("Remove"), Action.AS_PUSH_BUTTON)
    {@Override
    public void run(){
      // Only a region replacer has replacements that can be removed.
      if (!(_current_source instanceof IConstantRegionReplacerDataSource))
        return;
      ITextSelection selection = _viewer.getSelection();
      if (selection == null)
        return;
      IConstantRegionReplacerDataSource replacer = (IConstantRegionReplacerDataSource)_current_source;
      List<AnnotationAssignment> affected_annotations = getAffectedAnnotations(selection);
      if (affected_annotations.isEmpty())
        return;
      // The span runs from the first affected replacement's binary offset to the last one's end.
      // Replacements at [4,8) and [12,20) give offset 4 and length 16, gap included.
      int offset = affected_annotations.get(0).getReplacementRegion().getOffset();
      int end = affected_annotations.get(affected_annotations.size()-1).getReplacementRegion().getEnd();
      // Puts the base source's own data for that span back with REPLACE_ALL, which undoes every
      // replacement within it.
      _current_source = replacer.replaceRegion(offset, end - offset, replacer.getBaseSource().getSourceAt(offset, end - offset), DataSourceReplacementConflictHandler.REPLACE_ALL);
      
      removeAnnotations(affected_annotations);
      
      // notify the user of the change and refresh the actions...
      refreshActions(selection);
      fireChangeEvent();
    }
  };

  private final Action _edit_sources = new Action(TextFactory.getText("Edit..."), Action.AS_PUSH_BUTTON)
    {@Override
    public void run(){
      ITextSelection selection = _viewer.getSelection();
      if (selection == null)
        return;
      List<AnnotationAssignment> affected_annotations = getAffectedAnnotations(selection);
      if (!canEdit(selection, affected_annotations))
        return;
      DataSource to_edit;
      int affected_size = affected_annotations.size();
      // A single annotation is edited as its own source. Several are joined, in list order, into
      // one concatenating source.
      if (affected_size == 1)
        to_edit = affected_annotations.get(0).getSource();
      else {
        List<DataSource> sources = new ArrayList<DataSource>(affected_size);
        for (AnnotationAssignment a : affected_annotations)
          sources.add(a.getSource());
        to_edit = new ConcatenatingDataSource(DataSourceInitializer.createUserInitiatedContext(), sources);
      }
      DataSource edited = showEditor(to_edit);
      // A cancelled or unchanged edit leaves everything as it was.
      if (edited == null || edited == to_edit)
        return;
      int offset = affected_annotations.get(0).getReplacementRegion().getOffset();
      int end = affected_annotations.get(affected_annotations.size()-1).getReplacementRegion().getEnd();
      PartitionableDataSource old_current_source = _current_source;
      _current_source = 
        _current_source.replaceRegion(offset, end - offset, edited, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
      
      if (_current_source == old_current_source)
        return;
      
      // The text span runs from the first annotation's start to the last one's end, which is the
      // span any new annotation will cover.
      int text_offset = affected_annotations.get(0).getOffset();
      int text_end = affected_annotations.get(affected_annotations.size()-1).getEnd();
      new AnnotationSynchronizer(text_offset, text_end - text_offset
                                 , new Region(offset, end - offset)
                                 , affected_annotations).update();
      
      fireChangeEvent();
    }
  };
  
  /**
   * Created in the constructor once the viewer exists, and updated in setSource when the document
   * changes.
   */
  final FindReplaceAction _find_action;
  
  /**
   * Anchor id on the edit action, used to place the find action ahead of it.
   */
  private static final String ID_EDIT = "edit"; //$NON-NLS-1$
}
