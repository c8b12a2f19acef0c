package com.torlelin.lcmt.form.dialog;

import java.awt.Dimension;
import java.util.List;

/**
 * What a dialog is opened with: its title, its size and the operations offered as buttons.
 */
public class Form {

    private final String formTitle;
    private final Dimension formSize;
    private final List<FormOperation> formOperations;

    public Form(String formTitle, Dimension formSize, List<FormOperation> formOperations) {
        this.formTitle = formTitle;
        this.formSize = formSize;
        this.formOperations = formOperations;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public Dimension getFormSize() {
        return formSize;
    }

    public List<FormOperation> getFormOperations() {
        return formOperations;
    }
}
