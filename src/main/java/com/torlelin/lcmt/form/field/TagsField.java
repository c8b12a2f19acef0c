/*
 * Keeps an ordered list of distinct tags next to the buttons that show them. Enter in the input
 * adds its trimmed text as a new tag, a tag's button removes it, and after each user change the
 * whole list is reported to the field as a SET. Tags from the initial value are added without
 * being reported.
 */
package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tags as buttons followed by an input: Enter in the input adds its text as a tag, pressing a tag
 * removes it. Each change reports the tags as a SET.
 */
class TagsField extends JPanel {

    private final FormField item;
    private final List<String> tags = new ArrayList<>();
    private final JTextField input = new JTextField(8);

    TagsField(FormField item, FieldValue value) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        this.item = item;
        input.setEnabled(item.isEnabled);
        input.setToolTipText(item.hint);
        input.addActionListener(e -> {
            String tag = input.getText().trim();
            input.setText("");
            // Blank or duplicate text is dropped without a report, but the input is cleared either
            // way.
            if (!tag.isEmpty() && !tags.contains(tag)) {
                addTag(tag);
                changed();
            }
        });
        add(input);
        if (value.list != null) {
            value.list.forEach(this::addTag);
        }
    }

    private void addTag(String tag) {
        tags.add(tag);
        JButton button = new JButton(tag + " \u00d7");
        button.setMargin(new Insets(0, 4, 0, 4));
        button.setEnabled(item.isEnabled);
        button.addActionListener(e -> {
            tags.remove(tag);
            remove(button);
            changed();
        });
        // Inserts before the input, which stays last, so tags appear in the order they were added.
        add(button, getComponentCount() - 1);
    }

    private void changed() {
        revalidate();
        repaint();
        // Reports a copy, so later edits of tags don't change the reported value.
        item.operationPerformed(FieldOperation.SET, FieldValue.of(new ArrayList<>(tags)), this);
    }
}
