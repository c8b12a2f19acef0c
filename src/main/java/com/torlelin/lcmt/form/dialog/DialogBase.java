package com.torlelin.lcmt.form.dialog;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.util.LinkedHashMap;

/**
 * A dialog that shows a form: {@link #view} opens it, {@link #update} shows the fields with their
 * values, {@link #terminate} closes it.
 */
public abstract class DialogBase {

    public abstract void view(Object form);

    public abstract void update(LinkedHashMap<FormField, FieldValue> data);

    public abstract void setProcessing(String title, int progress);

    public abstract void terminate();
}
