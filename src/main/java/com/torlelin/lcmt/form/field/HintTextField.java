/*
 * Paints a gray hint over a text field while its document is empty; the password field reuses
 * paintHint.
 */
package com.torlelin.lcmt.form.field;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Text field that shows a gray hint while it is empty.
 */
class HintTextField extends JTextField {

    private final String hint;

    HintTextField(String hint) {
        this.hint = hint;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintHint(this, hint, g);
    }

    static void paintHint(JTextComponent c, String hint, Graphics g) {
        if (c.getDocument().getLength() > 0) {
            return;
        }
        Insets insets = c.getInsets();
        FontMetrics metrics = g.getFontMetrics();
        g.setColor(Color.GRAY);
        // Centers the baseline vertically. With height 24, ascent 12 and descent 3 the hint is
        // drawn at (24+12-3)/2 = 16, left-aligned at the inner edge.
        g.drawString(hint, insets.left, (c.getHeight() + metrics.getAscent() - metrics.getDescent()) / 2);
    }
}
