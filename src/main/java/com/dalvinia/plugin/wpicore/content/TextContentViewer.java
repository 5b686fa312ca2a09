package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Implement a viewer that displays the content of an HTTP message.
 *
 *
 */
public class TextContentViewer extends ContentViewer {

    @Override
    /**
     * Keep the associated control disabled until there
     * is actually a selection to display.
     */
    public Control createControl(Composite parent, ContentView view) {
        Control new_control = super.createControl(parent, view);
        // The control starts disabled unless a selection was cached before it existed.
        setEnabled (_active_selection != null);
        return new_control;
    }

    @Override
    synchronized protected Control createContent(Composite parent, ContentView view) {
        _text_viewer = ContentViewerFactory.createSourceViewer(
            parent,
            SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY
        );

        // Attach the view's beautify action, if any.
        IBeautifyAction beautify_action = null;
        if (view != null) {
            beautify_action = view.getBeautifyAction();
        }

        // The view may be null or have no beautify action, and then none is attached.
        if (beautify_action != null) {
            beautify_action.attachTo(_text_viewer);
        }

        Control raw_control = _text_viewer.getControl();

        // The control will not be guaranteed acessible after this call,
        // so null out the cached viewer anytime it is disposed.
        raw_control.addDisposeListener(
            new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    // After disposal, setZoom and showContent see null and leave the viewer alone.
                    _text_viewer = null;
                    if (_scaled_font != null) {
                        _scaled_font.dispose();
                        _scaled_font = null;
                    }
                }
            }
       );

        // Initialize with any pending selection... this can happen if selection
        // is made while the control itself is being created.
        if (_active_selection != null) {
            // Picks up a selection that arrived through showContent while the viewer was still
            // null.
            displayTransaction();
        }

        return raw_control;
    }

    @Override
    public void setZoom(float value) {
        // Does nothing before the viewer exists or after its control is disposed.
        if (_text_viewer == null) {
            return;
        }
        Font parent_default = _text_viewer.getControl().getParent().getFont();
        try {
            FontData[] font_datas = parent_default.getFontData();

            StyledText widget = _text_viewer.getTextWidget();
            Font widgetDefault = widget.getFont();
            try {
                // Each widget font height becomes the parent height times value, rounded. A parent
                // height of 10 at 1.25 gives 12.5, which rounds to 13. When the widget has more
                // entries than the parent, the parent entries are reused cyclically by index.
                FontData[] widget_fonts = widgetDefault.getFontData();
                // Scale all of the font items based on what happens to the default.
                for (int i = 0; i < widget_fonts.length; ++i) {
                    // Handle widget cases where all the font options aren't specified.
                    widget_fonts[i].setHeight(
                        Math.round(
                            font_datas[i % font_datas.length].getHeight()
                            * value
                       )
                   );
				}
				Font scaled_font = new Font(widget.getDisplay(), widget_fonts);
				widget.setFont(scaled_font);
				if (_scaled_font != null) {
					_scaled_font.dispose();
				}
				_scaled_font = scaled_font;
			} finally {
				// The widget's current font may be shared and is not disposed here.
			}
		} finally {
			// The parent's font may be shared and is not disposed here.
		}
	}

	@Override
	public String getDisabledMessage() {
		return TextFactory.getText("TextContentView.disabled"); //$NON-NLS-1$
	}

	@Override
	public boolean isPreferred(iTransactionSelection selection) {
		BaseMessage message = getMessage(selection);

		if (message == null)
			return false;

		// We always prefer the text view if there is no content type
		String content_type = message.getHeaders()
		.getHeaderValueByID(HeaderID.CONTENT_TYPE);
		// A message without a content type is always preferred; a null message never is.
		if (content_type == null) {
			return true;
		}

		// "text" and "json" match anywhere in the value, the others only as a prefix, so trailing
		// parameters such as a charset do not block a match. All checks are case-sensitive.
		boolean matched = false;
		// TODO: look at making this filtering smarter.
		if (content_type.indexOf("text") >= 0) //$NON-NLS-1$
			matched = true;
		else if (content_type.indexOf("json") >= 0) // Include JavaScript/Object Notation content
			matched = true;
        else if (content_type.startsWith("application/x-javascript")) // include JavaScript content as well.
            matched = true;
        else if (content_type.startsWith("application/x-www-form-urlencoded"))
            matched = true;
        else if (content_type.startsWith("multipart/form-data"))
            matched = true;

		return matched;
	}

    /**
     * The content is viewable when there is both a message and
     * a request context for the selection.
     *
     * @param selection
     * @return true if the selection can be displayed
     */
    @Override
    public boolean isViewable(iTransactionSelection selection) {
        // The request may come from the selection itself or from its transaction.
        return (getMessage(selection) != null)
        && (getRequestContext(selection) != null);
    }

    @Override
	public void showContent(iTransactionSelection selection) {
		_active_selection = selection;
		// Before the control exists, the selection is only cached for createContent.
		if (_text_viewer != null) {
			displayTransaction();
		}
    }
    
    /**
     * Callers check _text_viewer before calling this.
     */
    private void displayTransaction() {
    	if (_active_selection != null) {
			ContentViewerFactory.displayMessageIn(
					_text_viewer,
					getRequestContext(_active_selection),
					getMessage(_active_selection),
					false
				);
    	}
    }

    /**
     * Falls back to the transaction's request, and gives null when neither is present.
     */
    private HttpRequest getRequestContext(iTransactionSelection selection) {
        HttpRequest requestContext = selection.getRequest();
        if (requestContext == null) {
            HttpTransaction txn = selection.getTransaction();
              if (txn != null) {
                   requestContext = txn.getRequest();
              }
        }
        return requestContext;
    }

    /**
	 * Since this is a non-heavyweight viewer we only can create it when it is
	 * actually needed.
	 */
	@Override
	public boolean createOnSelect() {
		return true;
	}

	// NB: the _active_selection field maintains a cache of the current selection
	// while there is no SWT control.  Even then, to allow complete asynchronicity
	// the creation is always outside the SWT thread and therefore must be protected
	// by synchronized.
	iTransactionSelection _active_selection;
	SourceViewer _text_viewer;
	// Font created by setZoom, owned by this viewer until replaced or the control is disposed.
	private Font _scaled_font;

	/*
	 * @see ContentViewer#clearViewer()
	 */
	@Override
	synchronized public void clearViewer() {
		if (_text_viewer != null) {
			// Clearing is deferred to the display's thread. _active_selection is reset only when
			// the runnable runs, and only if no other selection was shown in between.
			final iTransactionSelection cleared_selection = _active_selection;
			_text_viewer.getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// The runnable runs after this method has released its lock, so it takes the
					// lock again.
					synchronized (TextContentViewer.this) {
						if (_active_selection != cleared_selection) {
							return;
						}
                        _active_selection = null;
						// The control may have been disposed before the runnable ran, which nulls
						// the viewer.
						if (_text_viewer != null) {
							ContentViewerFactory.clearContent(_text_viewer);
						}
					}
				}
			});
		} else {
			// With no control, dropping the cached selection is enough.
			_active_selection = null;
		}
	}

}
