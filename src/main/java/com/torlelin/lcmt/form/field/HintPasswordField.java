package com.torlelin.lcmt.form.field;

import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * Password field that shows a gray hint while it is empty.
 */
class HintPasswordField extends JPasswordField {

    private final String hint;

    HintPasswordField(String hint) {
        this.hint = hint;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        HintTextField.paintHint(this, hint, g);
    }
}
