package com.dalvinia.swt.text;

import org.eclipse.swt.events.KeyEvent;

/**
 * Sees each key stroke typed into a ValidatedText and may refuse it (by clearing e.doit).
 */
public interface KeyFilter {

    void keystroke(KeyEvent e);
}
