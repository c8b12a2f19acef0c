package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import javax.swing.event.ListSelectionEvent;

/**
 * Reports the selected option of a SingleSelectionList once its selection stops adjusting.
 */
class SingleSelectionWorker extends SelectionWorker {

    SingleSelectionWorker(FormFieldPanel panel, ListSelectionEvent e, FormField item) {
        super(panel, item, (SingleSelectionList) e.getSource(), e.getValueIsAdjusting() ? null
                : FieldValue.of(((SingleSelectionList) e.getSource()).getSelectedValue()));
    }
}
