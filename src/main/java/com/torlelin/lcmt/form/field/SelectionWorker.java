package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.awt.Cursor;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Reports a selection as a SET off the event thread, with a wait cursor on the row meanwhile. A
 * null value (a selection still adjusting or an item deselected) reports nothing.
 */
abstract class SelectionWorker extends SwingWorker<Void, Void> {

    private static final Logger log = Logger.getLogger(SelectionWorker.class);

    private final FormFieldPanel panel;
    private final FormField item;
    private final JComponent component;
    private final FieldValue value;

    SelectionWorker(FormFieldPanel panel, FormField item, JComponent component, FieldValue value) {
        this.panel = panel;
        this.item = item;
        this.component = component;
        this.value = value;
        if (value != null) {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    @Override
    protected Void doInBackground() {
        if (value != null) {
            item.operationPerformed(FieldOperation.SET, value, component);
        }
        return null;
    }

    @Override
    protected void done() {
        panel.setCursor(null);
        try {
            get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("Selection in " + item.fieldName + " failed", e);
        }
    }
}
