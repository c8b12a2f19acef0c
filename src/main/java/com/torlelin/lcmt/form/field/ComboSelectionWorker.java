package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.awt.event.ItemEvent;

/**
 * Reports the option a SelectionComboBox selected; the deselection of the previous one reports
 * nothing.
 */
class ComboSelectionWorker extends SelectionWorker {

    ComboSelectionWorker(FormFieldPanel panel, ItemEvent e, FormField item, SelectionComboBox comboBox) {
        super(panel, item, comboBox, e.getStateChange() == ItemEvent.SELECTED ? FieldValue.of((String) e.getItem()) : null);
    }
}
