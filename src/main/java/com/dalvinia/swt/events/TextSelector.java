package com.dalvinia.swt.events;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * TextSelector simplifies the process of selecting text upon focus for Text
 * controls.
 */
public class TextSelector implements FocusListener, ModifyListener {
    private TextSelector() {}

    public void focusGained(final FocusEvent e) {
	// It assumes the listener is attached only to Text widgets.
	final Text ctrl = (Text) e.widget;
	ctrl.selectAll();
    }

    public void focusLost(final FocusEvent ignored) {}

    public void modifyText(final ModifyEvent e) {
	// After the first modification the text is no longer selected on focus; attachTo must be
	// called again to restore that.
	detach((Text) e.widget);
    }

    /**
     * Detach this listener from the focus and modify listeners of the
     * specified Text instance.
     * @param text Text to unregister
     */
    private void detach(final Text text) {
	text.removeFocusListener(this);
	text.removeModifyListener(this);
    }

    /**
     * Attach the text listener to the specified control. Note that the
     * TextSelector automatically detaches itself following the <u>first</u>
     * modification of the text, after which gaining focus no longer selects
     * the text.
     * @param text Text field to update
     */
    public static void attachTo(final Text text) {
	// Both registrations are needed, because the modify listener is what later removes the focus
	// behavior.
	text.addFocusListener(INSTANCE);
	text.addModifyListener(INSTANCE);
    }

    /**
     * Detach from the specified control.
     * @param text Text to unregister
     */
    public static void detachFrom(final Text text) {
	INSTANCE.detach(text);
    }

    /**
     * One stateless instance serves every Text, because listeners are registered per widget.
     */
    private static final TextSelector INSTANCE = new TextSelector();
}
