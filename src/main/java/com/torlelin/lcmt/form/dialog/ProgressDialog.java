/*
 * Shows a form in a modeless dialog over the application frame, with a translucent glass pane that
 * covers it while work is in progress. view builds or reuses the dialog, adds one button per form
 * operation and raises the overlay. update then turns field data into a scrollable column of field
 * panels and swaps it in, which lowers the overlay. The glass pane reads opacity and
 * processingMessage from this object each time it paints.
 */
package com.torlelin.lcmt.form.dialog;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;
import com.torlelin.lcmt.form.field.FormFieldPanel;

import imagestudio.app.controller.ApplicationController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class ProgressDialog extends DialogBase {

    private JDialog dialog;
    private JComponent content;
    /**
     * This is volatile so that a value written on another thread is seen when the overlay next
     * repaints.
     */
    volatile float opacity = .75f;
    /**
     * It is set when the overlay is raised and cleared when new content is swapped in.
     */
    private AtomicBoolean processing = new AtomicBoolean(false);

    String processingMessage = "Loading...";
    /**
     * A new dialog is built only when none exists or the previous one is no longer showing.
     * Otherwise the showing one is returned unchanged, so repeated view calls do not stack
     * dialogs.
     */
    private JDialog createDialog(JComponent content, Form form) {


        if (dialog == null || !dialog.isShowing()) {
            dialog = new JDialog(ApplicationController.getInstance().getFrame());
            dialog.setTitle(form.getFormTitle());
            dialog.getContentPane().setLayout(new BorderLayout());
            JPanel buttons = createButtonPanel();
            dialog.getContentPane().setBackground(Color.WHITE);
            form.getFormOperations().forEach(o -> {
                JButton but = new JButton(o.title);
                but.addActionListener(new OperationButtonListener(this, o));
                buttons.add(but);
            });
            if (content != null) {
                setContent(content);
            }
            dialog.add(buttons, BorderLayout.SOUTH);
            dialog.setPreferredSize(form.getFormSize());
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // The glass pane is installed last and stays hidden until setProcessing makes it
            // visible.
            LoadingGlassPane glass = new LoadingGlassPane(this, new BorderLayout());
            dialog.setGlassPane(glass);
        }
        return dialog;
    }




    /**
     * Only the message and the overlay's visibility change here. The dialog must already exist, so
     * view has to run first.
     */
    @Override
    public void setProcessing(String title, int progress) {
        processingMessage = title;
        dialog.getGlassPane().setVisible(true);
        processing.set(true);

    }

    /**
     * The previous content is removed before the new one is added, so only one component sits in
     * the centre. revalidate makes the layout pick up the swap.
     */
    private void setContent(JComponent content) {
        processing.set(false);
        dialog.getGlassPane().setVisible(false);
        if  (this.content != null) {
            dialog.remove(this.content);
        }
        this.content = content;
        dialog.add(content, BorderLayout.CENTER);
        dialog.getContentPane().revalidate();
    }

    /**
     * With right-to-left orientation the first button added sits at the far right. The empty top
     * border leaves 10 pixels above the row.
     */
    public static JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.setBackground(new Color(246,246,246));
        panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        panel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        return panel;
    }

    @Override
    public void update(LinkedHashMap< FormField, FieldValue> data) {
        setProcessing("Loading...", -1);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        // The LinkedHashMap keeps insertion order, so fields appear top to bottom in the order the
        // map was filled.
        data.entrySet().forEach(e -> {
            FormFieldPanel fi = FormFieldPanel.create(e.getKey(), e.getValue());
            panel.add(fi);
        });
        JScrollPane pane = new JScrollPane(panel);
        // Each scroll-arrow step moves 16 pixels.
        pane.getVerticalScrollBar().setUnitIncrement(16);
        pane.setViewportView(panel);
        setContent(pane);
    }

    @Override
    public void view(Object form) {
        // The argument must be a Form, or the cast fails.
        dialog = createDialog(null, (Form)form);
        setProcessing("Loading...", -1);
        dialog.pack();
        dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
        dialog.setVisible(true);
    }

    @Override
    public void terminate() {
        // The reference is kept after dispose. Because the disposed dialog is no longer showing, a
        // later view builds a fresh one.
        dialog.dispose();
    }
}
