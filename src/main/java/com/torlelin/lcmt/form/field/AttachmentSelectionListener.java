/*
 * Listens for list data events and, on any add, remove or content change, pushes the attachments
 * panel's full file list to the form field as a SET, then lays out the row panel again.
 */
package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Reports the attached paths as a SET whenever files are added or removed, then lays out the row
 * again.
 */
class AttachmentSelectionListener implements ListDataListener {

    private final FormFieldPanel panel;
    private final FormField item;
    private final AttachmentsPanel attachments;

    AttachmentSelectionListener(FormFieldPanel panel, FormField item, AttachmentsPanel attachments) {
        this.panel = panel;
        this.item = item;
        this.attachments = attachments;
    }

    @Override
    public void intervalAdded(ListDataEvent e) {
        changed();
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
        changed();
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
        changed();
    }

    /**
     * All three event kinds are treated alike: the whole current list is resent rather than just
     * the changed interval, so the field ends up holding what the panel shows.
     */
    private void changed() {
        // The attachments panel is passed as the source of the change.
        item.operationPerformed(FieldOperation.SET, FieldValue.of(attachments.getFiles()), attachments);
        // Marks the row for a new layout so its size follows the attachment list.
        panel.revalidate();
    }
}
