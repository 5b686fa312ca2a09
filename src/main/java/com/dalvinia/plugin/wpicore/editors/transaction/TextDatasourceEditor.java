/*
 * Edits a constant text data source in a text viewer. setSource decodes the source through a
 * RegionReader with a chosen charset and shows the decoded text. Any edit drops the held source,
 * and getSource then builds a new FixedValueSource from the viewer text and the remembered
 * charset. The text listener is detached while the document is loaded from code, so loading does
 * not count as an edit.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.content.SourceViewerProxy;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TextDatasourceEditor extends DatasourceEditor
    {
    private final SourceViewerProxy _viewer;
    /**
     * Holds the source as given until the user edits; it is null after an edit and until getSource
     * rebuilds it.
     */
    ConstantDataSource _source;
    /**
     * Charset name kept from the last decode and used when rebuilding a source from edited text.
     */
    private String _charset;

    public TextDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent)
        {
        super(context,parent);
        _viewer = SourceViewerProxy.createProxy(parent,SWT.H_SCROLL | SWT.V_SCROLL );
        _viewer.setDocument("");
        ISourceViewer viewer = _viewer.getViewer();
        // A read-only context makes the viewer non-editable.
        viewer.setEditable(!context._read_only);
        viewer.addTextListener(_change_listener);
        }

    @Override
    public void setSource(DatasourceEditorSelectionContext selection_context)
        {
        ConstantDataSource text_source = selection_context.getTextSource();
        // When the same source object is already loaded, the viewer is not reloaded.
        if (text_source == _source) return;
        _source = text_source;
        // A FixedValueSource carries its own charset; any other source takes the one from the
        // context.
        if (_source instanceof FixedValueSource)
            _charset = ((FixedValueSource)_source).getCharsetName();
        else
            _charset = selection_context.getTextCharsetName();

        RegionReader reader = new RegionReader(selection_context.getName(),_source,_charset);
        reader.decode();
        // Replaced by the charset the reader actually used, which can differ from the one passed
        // in.
        _charset = reader.getCharset().name();
        
        ISourceViewer viewer = _viewer.getViewer();
        // Detaching keeps setDocument from clearing _source and firing a change event; the finally
        // block re-attaches the listener even if setDocument throws.
        viewer.removeTextListener(_change_listener);
        try { _viewer.setDocument(reader.getDecodedContent().toString()); } finally { viewer.addTextListener(_change_listener); }        
        }

    private final ITextListener _change_listener = new ITextListener(){ 
        public void textChanged(TextEvent event)
            {
            // Clearing the source makes the next getSource rebuild it from the current text.
            _source = null;
            TextDatasourceEditor.this.fireChangeEvent();
            }
        };

    @Override
    public DataSource getSource()
        {
        // Built lazily, so repeated calls without edits in between return the same object.
        if (_source == null) _source = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(),_viewer.getViewer().getDocument().get(),_charset);
        return _source;
        }

    @Override
    public Control getControl() { return _viewer.getControl(); }

    }
