package com.torlelin.lcmt.form.model;

/**
 * The kind of editor a form field gets.
 */
public enum FieldType {
    SEPERATOR,
    TAGS,
    STRING,
    PASSWORD,
    MULTI_SELECTION,
    SINGLE_SELECTION,
    NUMBER,
    ATTACHMENTS,
    CHECKBOX
}
