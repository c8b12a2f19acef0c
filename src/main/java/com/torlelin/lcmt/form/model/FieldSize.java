package com.torlelin.lcmt.form.model;

/**
 * Size of a field's editor, smallest first (callers compare by this order).
 */
public enum FieldSize {
    SMALL,
    MEDIUM,
    LARGE,
    EXTRA_LARGE
}
