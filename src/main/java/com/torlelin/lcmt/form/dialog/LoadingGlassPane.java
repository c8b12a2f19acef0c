/*
 * Draws a translucent busy overlay for a ProgressDialog. The fill opacity and the message text are
 * read from the owning dialog on every paint, so changing those fields takes effect at the next
 * repaint.
 */
package com.torlelin.lcmt.form.dialog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class LoadingGlassPane extends JPanel {

    final ProgressDialog owner;

    LoadingGlassPane(ProgressDialog owner, LayoutManager layout) {

        super(layout);
        this.owner = owner;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle r = g.getClipBounds();
        // The panel's background is blended over the form at the owner's opacity. At the default
        // 0.75 some of the form still shows through.
        AlphaComposite ac = AlphaComposite.SrcOver.derive(owner.opacity);
        Composite old = g2d.getComposite();
        g2d.setComposite(ac);
        g2d.setColor(getBackground());
        g2d.fillRect(r.x, r.y, r.width, r.height);
        FontMetrics metrics = g.getFontMetrics();
        int cx = (this.getWidth() / 2);
        int cy = (this.getHeight() / 2);
        String msg = owner.processingMessage;
        // The old composite is restored before drawing the text, so the message is painted fully
        // opaque.
        g2d.setComposite(old);
        Font f = new Font("Segoe UI", Font.PLAIN, 16);
        g2d.setFont(f);
        g2d.setColor(Color.BLACK);
        // This centres the text horizontally and puts its baseline half a line above the middle.
        // For example, a 400x300 pane with an 80-pixel-wide, 20-pixel-high message draws at x=160,
        // y=140.
        g2d.drawString(msg, cx - metrics.stringWidth(msg) / 2, cy - metrics.getHeight() / 2);
    }
}
