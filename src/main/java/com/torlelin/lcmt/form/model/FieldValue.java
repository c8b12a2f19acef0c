package com.torlelin.lcmt.form.model;

import java.util.List;

/**
 * A field's value: text, a flag or a list of strings (selected options, tags, file paths). Unused
 * parts are null.
 */
public class FieldValue {

    public final String string;
    public final Boolean flag;
    public final List<String> list;

    private FieldValue(String string, Boolean flag, List<String> list) {
        this.string = string;
        this.flag = flag;
        this.list = list;
    }

    public static FieldValue empty() {
        return new FieldValue(null, null, null);
    }

    public static FieldValue of(String string) {
        return new FieldValue(string, null, null);
    }

    public static FieldValue of(Boolean flag) {
        return new FieldValue(null, flag, null);
    }

    public static FieldValue of(List<String> list) {
        return new FieldValue(null, null, list);
    }

    @Override
    public String toString() {
        return string != null ? string : flag != null ? flag.toString() : String.valueOf(list);
    }
}
