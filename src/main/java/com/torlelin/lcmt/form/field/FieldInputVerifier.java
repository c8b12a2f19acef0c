package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldType;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.awt.Color;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Checks a text field when it would lose the focus: a required field must not be blank and a
 * NUMBER field must hold a number (or nothing). Valid text is reported as a SET; invalid text keeps
 * the focus and tints the row.
 */
class FieldInputVerifier extends InputVerifier {

    static final Color INVALID = new Color(255, 225, 225);

    private final FormFieldPanel panel;
    private final FormField item;

    FieldInputVerifier(FormFieldPanel panel, FormField item) {
        this.panel = panel;
        this.item = item;
    }

    @Override
    public boolean verify(JComponent input) {
        String text = ((JTextComponent) input).getText().trim();
        if (text.isEmpty()) {
            return !item.isRequired;
        }
        if (item.type == FieldType.NUMBER) {
            ParsePosition position = new ParsePosition(0);
            NumberFormat.getNumberInstance(Locale.getDefault()).parse(text, position);
            return position.getIndex() == text.length();
        }
        return true;
    }

    @Override
    public boolean shouldYieldFocus(JComponent input, JComponent target) {
        boolean valid = verify(input);
        panel.setBackground(valid ? Color.WHITE : INVALID);
        if (valid) {
            item.operationPerformed(FieldOperation.SET, FieldValue.of(((JTextComponent) input).getText()), input);
        }
        return valid;
    }
}
