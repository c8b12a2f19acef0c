package com.torlelin.lcmt.form.model;

/**
 * What the user did to a field, as reported to {@link FormField#operationPerformed}.
 */
public enum FieldOperation {
    /** The field now holds the reported value. */
    SET
}
