/*
 * Bridges a Swing button to a form operation: on each press it logs the operation's title and
 * hands the dialog to the operation's action, which runs on the thread delivering the event.
 */
package com.torlelin.lcmt.form.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Runs a form operation with its dialog when the operation's button is pressed.
 */
class OperationButtonListener implements ActionListener {

    private static final Logger log = Logger.getLogger(OperationButtonListener.class);

    private final DialogBase dialog;
    private final FormOperation operation;

    OperationButtonListener(DialogBase dialog, FormOperation operation) {
        this.dialog = dialog;
        this.operation = operation;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        log.debug("Operation " + operation.title);
        // Exceptions from the action are not caught here and propagate to the event dispatch code.
        operation.action.accept(dialog);
    }
}
