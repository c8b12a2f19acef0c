package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldValue;

import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * List of the options where one can be selected; the value's string starts selected.
 */
class SingleSelectionList extends JList<String> {

    SingleSelectionList(List<String> options, FieldValue value) {
        super(new Vector<>(options));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (value.string != null) {
            setSelectedValue(value.string, true);
        }
    }
}
