package com.torlelin.lcmt.form.field;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Document filter of an autocompleted field: after each edit it asks its context for suggestions
 * and keeps the edit's bypass as component, through which a chosen option is written without
 * asking again.
 */
class AutoCompleteSupport extends DocumentFilter {

    final AutoComplete context;
    FilterBypass component;

    AutoCompleteSupport(AutoComplete context) {
        this.context = context;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        super.insertString(fb, offset, string, attr);
        edited(fb);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        super.remove(fb, offset, length);
        edited(fb);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        super.replace(fb, offset, length, text, attrs);
        edited(fb);
    }

    private void edited(FilterBypass fb) throws BadLocationException {
        component = fb;
        Document document = fb.getDocument();
        context.suggest(this, document.getText(0, document.getLength()));
    }
}
