package com.dalvinia.plugin.wpicore.navigator.view;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.plugin.wpicore.navigator.NavigatorView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Navigator view modification listener class. User is enable to modify
 * items on TreeViewer by adding editing items as cell editor to tree item.
 * The definition of this class is following:
 *
 * 	_view		- NavigatorView used
 * 	_tree 		- tree view component in _view
 * 	_editor 	- editor used for editing
 * 	_textListener 	- listener for editor
 * 	_parentItem	- item that is editied
 *      _debug_progress - If TRUE, print debugging statements
 *
 */
public class NavigatorTreeListener {
    final NavigatorView _view;
    private Tree _tree;
    private TextListener _textListener;
    private TreeEditor _editor;
    private TreeItem _parentItem;
    /**
     * Read once, when the class is loaded.
     */
    public static boolean _debug_progress =  DebugProperties.getDebugState("NavigatorTreeListener.progress");

    /**
     * Create a new NavigatorTreeListener for specified NavigatorView object.
     * @param view NavigatorView for this NavigatorTreeListener
     */
    public NavigatorTreeListener(NavigatorView view) {
        _view = view;
        _tree = view.getViewer().getTree();

        // One editor is created per tree and reused for every edit. It grabs space so the text box
        // fills the cell, with a floor of 35 by 10.
        _editor = new TreeEditor(_tree);
        _editor.grabHorizontal = true;
        _editor.horizontalAlignment = SWT.LEFT;
        _editor.minimumWidth = 35;
        _editor.minimumHeight = 10;
        _editor.grabVertical = true;
    }


    /**
     * React on Tree Edit event. When user edits cell in tree view,
     * this listener should react on edition.
     * @param tree item that has changed item
     * @param changedItem item that is changed
     */
    public void handleEditEvent(TreeItem tree, TreeItem[] changedItem) {
        // Only one edit is open at a time. A pending edit's text box is discarded without
        // reporting its contents.
        if(_textListener != null) {
            _textListener.dispose();
        }

        // Only the first changed item is edited. The array must be non-empty.
        TreeItem ti = changedItem[0];
        if(ti != null && !ti.isDisposed()) {
            _parentItem = tree;
            Text text = new Text(_tree, SWT.FLAT | SWT.BORDER);
            createTextListener(text, ti);
        }
    }



    /**
     * Create new TextListener to edit cells in TreeViewer.
     * @param text Textfield component
     * @param ti TreeItem (cell) that is edited
     */
    private void createTextListener(Text text, TreeItem ti) {

        _textListener = new TextListener(text, ti);
        if (_debug_progress) Debug.log.out("NavigatorTreeListener.createTextListener() - created tree listener");

        // The editor is attached to column 0 before text, layout and focus are applied.
        _editor.setEditor(text, ti, 0);
        String itemText = ti.getText();
        // Losing focus or pressing Return commits the edit. Escape cancels it.
        text.addListener(SWT.FocusOut, _textListener);
        text.addListener(SWT.Traverse, _textListener);
        if (_debug_progress) Debug.log.out("NavigatorTreeListener.createTextListener() - added FocusOut and Traverse listener");
        // The box starts with the current label, fully selected, so typing replaces it. Focus is
        // taken so a later FocusOut can fire.
        text.setText(itemText);
        _editor.layout();
        text.selectAll();
        text.setFocus();
    }




    /**
     * TextListener is an inner class for NavigatorTreeListener class.
     * It is used to edit cells in TreeViewer.
     */
    public class TextListener implements Listener {
        private Text 		_text;
        private TreeItem 	_treeItem = null;

        /**
         * Create a new TextListener for specified text component.
         * @param text Textfield component that is edited
         */
        public TextListener(Text text, TreeItem ti) {
            _treeItem = ti;
            _text = text;
        }


        /**
         * Handle the editing events.
         * @param e Event that caused this call
         */
        public void handleEvent(Event e) {
            String itemText;
            switch(e.type) {
                case SWT.FocusOut:
                    itemText = new String();
                    if(_text != null) {
                        // Events arriving after the text box is gone are ignored, so the view is
                        // not told twice.
                        if(_text.isDisposed())
                            return;
                        itemText = _text.getText().trim();
                    }
                    // Listeners are removed and the box disposed before the view is notified. The
                    // focus change caused by disposal therefore cannot report the same edit again.
                    dispose();
                    if(_treeItem != null) {
                        // The trimmed text is reported along with the parent item recorded by the
                        // last handleEditEvent. It is an empty string when there was no text box.
                        _view.itemModified(itemText, _treeItem, _parentItem);
                    }
                    if (_debug_progress) Debug.log.out("TextListener.handleEvent() - itemModified");
                    break;
                case SWT.Traverse:
                    switch(e.detail) {
                        case SWT.TRAVERSE_RETURN:
                            itemText = new String();
                            if(_text != null) {
                                if(_text.isDisposed())
                                    return;
                                itemText = _text.getText().trim();
                            }
                            dispose();
                            if(_treeItem != null) {
                                if (_debug_progress) Debug.log.out("TextListener.handleEvent() - item modified ");
                                _view.itemModified(itemText, _treeItem, _parentItem);
                            }
                            // fall through
                        case SWT.TRAVERSE_ESCAPE:
                            // dispose text
                            dispose();
                            // Return reaches here after committing. The second dispose does
                            // nothing because dispose checks isDisposed.
                            if (_debug_progress) Debug.log.out("NavigatorTreeListener.handleEvent() - text disposed");
                            // Consumes Return and Escape so they trigger no further traversal in
                            // the surrounding controls.
                            e.doit = false;
                    }
            }
        }

        /**
         * Dispose this TextListener object. This removes all created listeners.
         */
        public void dispose() {
            // Safe to call repeatedly: a missing or already disposed text box is skipped.
            if(_text != null && !_text.isDisposed()) {
                _text.removeListener(SWT.FocusOut, this);
                _text.removeListener(SWT.Traverse, this);
                if (_debug_progress) Debug.log.out("TextListener.dispose() - removed FocusOut, Traverse listeners");
                _text.dispose();
            }
        }

    }
}
