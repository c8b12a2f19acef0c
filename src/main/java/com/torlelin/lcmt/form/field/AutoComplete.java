package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FormField;

import java.awt.event.ActionEvent;
import java.util.function.Predicate;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;

/**
 * Offers a text field's options while the user types: the options that contain the text (ignoring
 * case) and pass the filter pop up under the field, and choosing one hands it to the listener.
 */
class AutoComplete {

    static final Logger log = Logger.getLogger(AutoComplete.class);

    /**
     * Takes a chosen option; textComponent edits the field's document without new suggestions.
     */
    interface SelectionListener {
        void SelectionPerformed(ActionEvent e, Object option, JTextField textField, DocumentFilter.FilterBypass textComponent);
    }

    final JTextField textField;
    final SelectionListener listener;
    final JPopupMenu popup = new JPopupMenu();
    private final FormField item;
    private final Predicate<Object> filter;

    AutoComplete(JTextField textField, FormField item, Predicate<Object> filter, SelectionListener listener) {
        this.textField = textField;
        this.item = item;
        this.filter = filter;
        this.listener = listener;
        popup.setFocusable(false);
        ((AbstractDocument) textField.getDocument()).setDocumentFilter(new AutoCompleteSupport(this));
    }

    /**
     * Rebuilds the suggestions for the text; they pop up only while the user is typing in the field.
     */
    void suggest(AutoCompleteSupport support, String text) {
        popup.setVisible(false);
        popup.removeAll();
        if (text.isEmpty()) {
            return;
        }
        for (String option : item.options) {
            if (!option.equalsIgnoreCase(text) && option.toLowerCase().contains(text.toLowerCase()) && filter.test(option)) {
                JMenuItem menuItem = new JMenuItem(option);
                menuItem.addActionListener(new ClearAndSelectListener(support, option));
                popup.add(menuItem);
            }
        }
        if (popup.getComponentCount() > 0 && textField.isFocusOwner()) {
            popup.show(textField, 0, textField.getHeight());
        }
    }
}
