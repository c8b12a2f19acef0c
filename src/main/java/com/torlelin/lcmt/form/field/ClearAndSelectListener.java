/*
 * Clears the autocomplete component's whole text and then passes the stored value to the context's
 * selection listener.
 */
package com.torlelin.lcmt.form.field;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.BadLocationException;

class ClearAndSelectListener implements ActionListener {

    final String value;
    final AutoCompleteSupport owner;

    ClearAndSelectListener(AutoCompleteSupport owner, String value) {

        this.owner = owner;
        this.value = value;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        try {
            // Replacing the range from 0 to the document length with an empty string removes all
            // existing text.
            owner.component.replace(0, owner.component.getDocument().getLength(), "", null);
        } catch (BadLocationException e1) {

            AutoComplete.log.error("", e1);
        }

        owner.context.listener.SelectionPerformed(ae, value, owner.context.textField, owner.component);
    }
}
