package com.dalvinia.plugin.wpicore.content;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.HexDump;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Content viewer for the raw message content of a transaction.
 */
public class RawContentViewer extends ContentViewer
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createContent(Composite parent, ContentView view)
    {
        // The wrapper composite uses FillLayout so the text widget fills it.
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new FillLayout());
        _text = new StyledText(c, SWT.H_SCROLL | SWT.V_SCROLL);
        _text.setEditable(false);
        /* Use the Courier New font at the default font's height, so the hex output lines up. */
        Font factory = _text.getFont();
        // Takes the height from the first FontData of the widget's current font.
        final Font courier_font = new Font(parent.getDisplay(), "Courier New", factory.getFontData()[0].getHeight(),
            SWT.NORMAL);
        _text.setFont(courier_font);
        _text.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e)
            {
                courier_font.dispose();
            }
        });
        return c;
    }

    @Override
    public String getDisabledMessage()
    {
        return TextFactory.getText("No_Content");
    }

    @Override
    public boolean isPreferred(iTransactionSelection selection)
    {
        /* Always an alternate view only. */
        return false;
    }

    @Override
    public boolean isViewable(iTransactionSelection selection)
    {
        /* Always possible to display something: either the message body is empty
         * or the byte content. */
        return true;
    }

    @Override
    public void showContent(iTransactionSelection selection)
    {
        _current_selection = selection;
        fillContent();
    }

    private void fillContent()
    {
        // A missing message clears the text rather than leaving the previous content.
        BaseMessage message = getMessage(_current_selection);
        if(message == null) {
            _text.setText("");
            return;
        }
        MessageBody body = message.getBody();
        // A body that cannot be peeked is shown as empty.
        if(body == null || body.peekBytes() == null)
            _text.setText("");
        else {
            // Caps the display at MAXIMUM_RAW_LENGTH bytes: a 25000-byte body shows only its first
            // 10000. getLength() must not exceed the peeked array's length.
            int extent = Math.min(body.getLength(), MAXIMUM_RAW_LENGTH);
            if(_hex_view)
                _text.setText(HexDump.dump(body.peekBytes(), 0, extent));
            else
                _text.setText(new String(body.peekBytes(), 0, extent));
        }
    }

    @Override
    public void clearViewer()
    {
        // Goes through AsyncUpdater, while fillContent writes to _text directly. showContent and
        // setHexMode must therefore run on the SWT UI thread.
        AsyncUpdater.getInstance().updateText(_text, "");
        _current_selection = null;
    }

    /**
     * Set the hex view mode of this RawContentViewer. In hex view mode, the content
     * is dumped using a HexDump instead of rendered as a string.
     * @param hex_view true if the viewer is to show content hexadecimal-encoded
     */
    public void setHexMode(boolean hex_view)
    {
        _hex_view = hex_view;
        // Redraws the current selection right away in the new mode.
        fillContent();
    }

    private StyledText _text;
    private iTransactionSelection _current_selection;
    private boolean _hex_view = false;

    /**
     * A limit in bytes of body content, applied before hex or text rendering.
     */
    private static final int MAXIMUM_RAW_LENGTH = 10000;
}
