package com.torlelin.lcmt.form.field;

import java.awt.KeyboardFocusManager;

import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * Wrapping text area of a form row, in the row's font. Tab and Shift+Tab move the focus as they do
 * in the row's other fields instead of typing a tab.
 */
class MultiLineTextArea extends JTextArea {

    MultiLineTextArea(JComponent row, int rows) {
        super(rows, 0);
        setFont(row.getFont());
        setLineWrap(true);
        setWrapStyleWord(true);
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
    }
}
