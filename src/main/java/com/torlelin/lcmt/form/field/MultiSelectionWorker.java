package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import javax.swing.event.ListSelectionEvent;

/**
 * Reports the selected options of a MultiSelectionList once its selection stops adjusting.
 */
class MultiSelectionWorker extends SelectionWorker {

    MultiSelectionWorker(FormFieldPanel panel, ListSelectionEvent e, FormField item) {
        super(panel, item, (MultiSelectionList) e.getSource(), e.getValueIsAdjusting() ? null
                : FieldValue.of(((MultiSelectionList) e.getSource()).getSelectedValuesList()));
    }
}
