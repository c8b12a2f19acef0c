/*
 * Drives ProgressDialog through its life on the Swing event thread. view shows a dialog for a Form
 * with its glass pane up, and update fills it with one row per field and drops the glass pane. The
 * form's operations become buttons that act on the dialog. The dialog is found as the first window
 * owned by the frame given to ApplicationController, so that frame must be set before view is
 * called.
 */
package com.torlelin.lcmt.form.dialog;

import static org.junit.Assert.*;

import com.torlelin.lcmt.form.field.FormFieldPanel;
import com.torlelin.lcmt.form.model.FieldType;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import imagestudio.app.controller.ApplicationController;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ProgressDialogTest {

    @Test
    public void viewUpdateOperateTerminate() throws Exception {
        JFrame frame = new JFrame();
        ApplicationController.getInstance().setFrame(frame);
        List<DialogBase> ran = new ArrayList<>();
        Form form = new Form("Account", new Dimension(500, 300), Arrays.asList(
                new FormOperation("Save", ran::add), new FormOperation("Close", DialogBase::terminate)));
        ProgressDialog progress = new ProgressDialog();
        // invokeAndWait runs the step on the event thread and blocks until it finishes, so the
        // checks that follow see its result.
        SwingUtilities.invokeAndWait(() -> progress.view(form));
        JDialog dialog = (JDialog) frame.getOwnedWindows()[0];
        assertTrue(dialog.isShowing());
        assertEquals("Account", dialog.getTitle());
        assertEquals(new Dimension(500, 300), dialog.getSize());
        assertTrue(dialog.getGlassPane().isVisible());

        LinkedHashMap<FormField, FieldValue> data = new LinkedHashMap<>();
        data.put(new FormField("Name", FieldType.STRING), FieldValue.of("Ann"));
        data.put(new FormField("Admin", FieldType.CHECKBOX), FieldValue.of(true));
        SwingUtilities.invokeAndWait(() -> progress.update(data));
        assertFalse(dialog.getGlassPane().isVisible());
        // Content pane component 1 is the scroll pane of field rows, and component 0 is the button
        // panel.
        JScrollPane content = (JScrollPane) dialog.getContentPane().getComponent(1);
        JPanel rows = (JPanel) content.getViewport().getView();
        // Two fields in the map give two rows, in the map's insertion order, so row 0 holds "Ann".
        assertEquals(2, rows.getComponentCount());
        assertEquals("Ann", ((javax.swing.JTextField) ((FormFieldPanel) rows.getComponent(0)).getField()).getText());

        JPanel buttons = (JPanel) dialog.getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> ((JButton) buttons.getComponent(0)).doClick());
        // Save received the ProgressDialog itself as its argument.
        assertEquals(Arrays.asList(progress), ran);
        SwingUtilities.invokeAndWait(() -> ((JButton) buttons.getComponent(1)).doClick());
        // Close disposed the dialog, so it is no longer displayable.
        assertFalse(dialog.isDisplayable());
        frame.dispose();
    }
}
