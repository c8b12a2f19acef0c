/*
 * Edits a field's list of file paths. The list model starts with the value's list; Add appends the
 * paths picked in a multi-selection file chooser, and Remove drops the selected entries. Callers
 * follow edits through a data listener on the model and read the current paths with getFiles.
 */
package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldValue;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataListener;

/**
 * List of attached file paths with "Add..." (a file chooser opened in the given directory) and
 * "Remove" (the selected paths).
 */
class AttachmentsPanel extends JPanel {

    /**
     * Backs both the visible list and getFiles, so every add or remove fires the listeners
     * registered through addFileSelectionListener.
     */
    private final DefaultListModel<String> files = new DefaultListModel<>();

    AttachmentsPanel(FieldValue value, String hint, String directory) {
        super(new BorderLayout(5, 0));
        if (value.list != null) {
            // A null list leaves the panel empty.
            value.list.forEach(files::addElement);
        }
        JList<String> list = new JList<>(files);
        list.setVisibleRowCount(3);
        list.setToolTipText(hint);
        JButton add = new JButton("Add...");
        add.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(directory);
            chooser.setMultiSelectionEnabled(true);
            if (chooser.showOpenDialog(FormFieldPanel.findWindow(this)) == JFileChooser.APPROVE_OPTION) {
                for (File f : chooser.getSelectedFiles()) {
                    // Skips paths already listed, so picking a file that is already attached
                    // leaves one entry.
                    if (!files.contains(f.getPath())) {
                        files.addElement(f.getPath());
                    }
                }
            }
        });
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> list.getSelectedValuesList().forEach(files::removeElement));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 5));
        buttons.setOpaque(false);
        buttons.add(add);
        buttons.add(remove);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
    }

    void addFileSelectionListener(ListDataListener listener) {
        files.addListDataListener(listener);
    }

    List<String> getFiles() {
        // Copies the model's elements into a new list in display order, so later edits don't
        // change what was returned.
        return Collections.list(files.elements());
    }
}
