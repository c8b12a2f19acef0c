package com.torlelin.lcmt.form.field;

import com.torlelin.lcmt.form.model.FieldValue;

import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * List of the options where several can be selected; the value's list starts selected.
 */
class MultiSelectionList extends JList<String> {

    MultiSelectionList(List<String> options, FieldValue value) {
        super(new Vector<>(options));
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (value.list != null) {
            setSelectedIndices(value.list.stream().mapToInt(options::indexOf).filter(i -> i >= 0).toArray());
        }
    }
}
