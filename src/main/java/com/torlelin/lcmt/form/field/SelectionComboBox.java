package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldValue;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

/**
 * Combo box of the options with the value's string selected; with nothing selected it shows the
 * hint in gray.
 */
class SelectionComboBox extends JComboBox<String> {

    SelectionComboBox(List<String> options, FieldValue value, String hint) {
        super(new Vector<>(options));
        setSelectedItem(value.string);
        ListCellRenderer<? super String> renderer = getRenderer();
        setRenderer((list, option, index, selected, focused) -> {
            Component c = renderer.getListCellRendererComponent(list, option == null ? hint : option, index, selected, focused);
            if (option == null) {
                c.setForeground(Color.GRAY);
            }
            return c;
        });
    }
}
