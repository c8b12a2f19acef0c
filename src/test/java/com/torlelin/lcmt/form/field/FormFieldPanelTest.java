/*
 * Checks that FormFieldPanel.create picks an editor component by field type and size, and that
 * edits come back through the field's operationPerformed. Each test builds fields with field(),
 * whose FormField subclass puts "operation value" strings on the reported queue. The tests then
 * change editors in code and read the queue with next(), which waits up to 5 s and gives null on
 * timeout. find searches a component tree for editors that are wrapped inside other components.
 */
package com.torlelin.lcmt.form.field;

import static org.junit.Assert.*;

import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldSize;
import com.torlelin.lcmt.form.model.FieldType;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.*;
import javax.swing.text.AbstractDocument;

import org.junit.Test;

public class FormFieldPanelTest {

    /**
     * Shared by all fields of one test; each entry joins the operation and the value with a space,
     * for example "SET true".
     */
    private final BlockingQueue<String> reported = new LinkedBlockingQueue<>();

    private FormField field(FieldType type, FieldSize size, String... options) {
        FormField f = new FormField(type.name(), type) {
            @Override
            public void operationPerformed(FieldOperation operation, FieldValue value, JComponent component) {
                reported.add(operation + " " + value);
            }
        };
        // With no options passed, options becomes an empty list, not null.
        f.size = size;
        f.options = Arrays.asList(options);
        return f;
    }

    private JComponent editor(FormField f, FieldValue value) {
        // Only the editor component of the row is kept; the row panel itself is dropped.
        return FormFieldPanel.create(f, value).getField();
    }

    private String next() throws InterruptedException {
        return reported.poll(5, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return (T) c;
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void createsEditorPerTypeAndReports() throws Exception {
        FormField hinted = field(FieldType.STRING, FieldSize.SMALL);
        hinted.hint = "name";
        // A small string field with a hint gets a HintTextField.
        assertTrue(editor(hinted, FieldValue.of("x")) instanceof HintTextField);
        // A large string field gets a MultiLineTextArea, even when the value is null.
        assertTrue(editor(field(FieldType.STRING, FieldSize.LARGE), null) instanceof MultiLineTextArea);
        assertTrue(editor(field(FieldType.PASSWORD, FieldSize.SMALL), null) instanceof JPasswordField);
        assertTrue(editor(field(FieldType.NUMBER, FieldSize.SMALL), null) instanceof JFormattedTextField);
        assertTrue(editor(field(FieldType.SEPERATOR, FieldSize.SMALL), null) instanceof JSeparator);
        assertTrue(editor(field(FieldType.TAGS, FieldSize.SMALL), null) instanceof TagsField);
        assertTrue(editor(field(FieldType.ATTACHMENTS, FieldSize.SMALL), null) instanceof AttachmentsPanel);
        // Selection editors come wrapped in another component, so they are searched with find
        // rather than tested directly.
        assertTrue(find(editor(field(FieldType.MULTI_SELECTION, FieldSize.SMALL, "a"), null), MultiSelectionList.class) != null);
        assertTrue(find(editor(field(FieldType.SINGLE_SELECTION, FieldSize.LARGE, "a"), null), SingleSelectionList.class) != null);
        // Size decides the single-selection editor: LARGE (and EXTRA_LARGE below) gives a list,
        // MEDIUM gives a combo box.
        assertTrue(editor(field(FieldType.SINGLE_SELECTION, FieldSize.MEDIUM, "a"), null) instanceof SelectionComboBox);
        JCheckBox box = (JCheckBox) editor(field(FieldType.CHECKBOX, FieldSize.SMALL), null);
        // Clicking a box that starts unticked reports SET true.
        box.doClick();
        assertEquals("SET true", next());
    }

    @Test
    public void checkboxShowsStartingFlagAndReportsEachChange() throws Exception {
        JCheckBox box = (JCheckBox) editor(field(FieldType.CHECKBOX, FieldSize.SMALL), FieldValue.of(true));
        assertTrue(box.isSelected());
        // The starting value ticks the box without sending a report.
        assertTrue(reported.isEmpty());
        box.doClick();
        box.doClick();
        // Two clicks give two reports in order, false then true.
        assertEquals("SET false", next());
        assertEquals("SET true", next());
    }

    @Test
    public void verifierRejectsBlankRequiredAndNonNumbers() {
        FormField number = field(FieldType.NUMBER, FieldSize.SMALL);
        number.isRequired = true;
        // A required number field whose text starts empty.
        FormFieldPanel row = FormFieldPanel.create(number, FieldValue.of(""));
        JTextField text = (JTextField) row.getField();
        InputVerifier verifier = text.getInputVerifier();
        // Blank required input keeps the focus and paints the row panel, not the text field, with
        // INVALID.
        assertFalse(verifier.shouldYieldFocus(text, null));
        assertEquals(FieldInputVerifier.INVALID, row.getBackground());
        text.setText("12x");
        assertFalse(verifier.shouldYieldFocus(text, null));
        // "12x" is not a number and is rejected too; rejected input never sends a report.
        assertTrue(reported.isEmpty());
        text.setText("12");
        assertTrue(verifier.shouldYieldFocus(text, null));
        assertEquals(Color.WHITE, row.getBackground());
        // poll without a timeout proves the report was made during shouldYieldFocus, on this
        // thread.
        assertEquals("SET 12", reported.poll());
    }

    @Test
    public void selectionsReportSelectedOptions() throws Exception {
        JScrollPane multi = (JScrollPane) editor(field(FieldType.MULTI_SELECTION, FieldSize.SMALL, "a", "b", "c"), FieldValue.of(Arrays.asList("b")));
        JList<?> list = find(multi, MultiSelectionList.class);
        assertEquals(Arrays.asList("b"), list.getSelectedValuesList());
        // The selection is changed while valueIsAdjusting is true, and the first report after
        // adjusting ends already holds both picks, [a, c].
        list.setValueIsAdjusting(true);
        list.setSelectedIndices(new int[] { 0, 2 });
        list.setValueIsAdjusting(false);
        assertEquals("SET [a, c]", next());

        JScrollPane single = (JScrollPane) editor(field(FieldType.SINGLE_SELECTION, FieldSize.EXTRA_LARGE, "a", "b"), null);
        // A single selection reports one plain value, "b", not a list.
        find(single, SingleSelectionList.class).setSelectedIndex(1);
        assertEquals("SET b", next());

        SelectionComboBox combo = (SelectionComboBox) editor(field(FieldType.SINGLE_SELECTION, FieldSize.SMALL, "a", "b"), FieldValue.of("a"));
        combo.setSelectedItem("b");
        assertEquals("SET b", next());

        // The panel starts with two paths; with the first selected, clicking button 1 of the
        // panel's component 1 reports the list without it.
        AttachmentsPanel files = (AttachmentsPanel) editor(field(FieldType.ATTACHMENTS, FieldSize.SMALL), FieldValue.of(Arrays.asList("/tmp/x", "/tmp/y")));
        find(files, JList.class).setSelectedIndex(0);
        ((JButton) ((Container) files.getComponent(1)).getComponent(1)).doClick();
        assertEquals("SET [/tmp/y]", next());
    }

    @Test
    public void choosingSuggestionReplacesText() {
        // Options on a string field turn on suggestions for its text.
        JTextField text = (JTextField) editor(field(FieldType.STRING, FieldSize.SMALL, "alpha", "beta", "gamma"), null);
        text.setText("ta");
        // The suggestion popup hangs off the document's filter, an AutoCompleteSupport.
        AutoComplete context = ((AutoCompleteSupport) ((AbstractDocument) text.getDocument()).getDocumentFilter()).context;
        // Matching is not by prefix: "ta" is not the start of "beta" but still matches it, while
        // "alpha" and "gamma" do not contain it, so exactly one item is shown.
        assertEquals(1, context.popup.getComponentCount());
        JMenuItem beta = (JMenuItem) context.popup.getComponent(0);
        assertEquals("beta", beta.getText());
        beta.doClick();
        // Choosing the suggestion replaces the typed "ta" entirely.
        assertEquals("beta", text.getText());
    }
}
