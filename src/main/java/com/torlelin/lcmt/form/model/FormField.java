package com.torlelin.lcmt.form.model;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Description of one form field. The editor built for it reports what the user does through
 * {@link #operationPerformed}, which the form's owner overrides to take the value.
 */
public class FormField {

    private static final Logger log = Logger.getLogger(FormField.class);

    public final String fieldName;
    public final FieldType type;
    /** Height of the editor (rows of a text area, list or combo). */
    public FieldSize size = FieldSize.SMALL;
    /** Width of the editor in layout columns. */
    public FieldSize widthSize = FieldSize.MEDIUM;
    public String hint;
    public String note;
    public boolean isEnabled = true;
    public boolean isRequired;
    public Object defaultValue;
    /** Choices of a selection field; suggestions of a text field. */
    public List<String> options = Collections.emptyList();

    public FormField(String fieldName, FieldType type) {
        this.fieldName = fieldName;
        this.type = type;
    }

    public void operationPerformed(FieldOperation operation, FieldValue value, JComponent component) {
        log.debug(fieldName + ": " + operation + " " + value);
    }
}
