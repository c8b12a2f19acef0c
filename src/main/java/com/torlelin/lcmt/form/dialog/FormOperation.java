package com.torlelin.lcmt.form.dialog;

import java.util.function.Consumer;

/**
 * An operation of a form, shown as a button titled {@link #title}; pressing it runs the action
 * with the dialog, which the action may update or terminate.
 */
public class FormOperation {

    public final String title;
    final Consumer<DialogBase> action;

    public FormOperation(String title, Consumer<DialogBase> action) {
        this.title = title;
        this.action = action;
    }
}
