/*
 * Builds one labelled form row for a FormField. The name label goes in column 1, a red star in
 * column 2 when the field is required, and the editor from column 4 across widthSize columns, with
 * an optional grey note in the second row. The editor is chosen by field type. Text-based editors
 * then get their enabled state, initial text, an input verifier and, for JTextField types,
 * autocomplete. User changes flow back to the FormField through selection workers, listeners or
 * its operationPerformed call.
 */
package com.torlelin.lcmt.form.field;

import com.torlelin.image.agent.InternalException;
import com.torlelin.lcmt.form.model.FieldSize;
import com.torlelin.lcmt.form.model.FieldType;
import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public class FormFieldPanel extends JPanel {

    /**
     * This logger is used to record failed autocomplete replacements.
     */
    private static final Logger log = Logger.getLogger(FormFieldPanel.class);

    /**
     * For list types this holds the JScrollPane wrapping the list, not the list itself.
     */
    private JComponent field;


    /**
     * Uses a fresh default FormLayout from getFieldLayout for each panel.
     */
    public static FormFieldPanel create(FormField item, FieldValue value) {
        return new FormFieldPanel(item, value, getFieldLayout());
    }

    /**
     * The constructor adds its children with JGoodies CellConstraints, so the given layout is
     * expected to interpret them.
     */
    public static FormFieldPanel create(FormField item, FieldValue value, LayoutManager layout) {
        return new FormFieldPanel(item, value, layout);
    }

    private FormFieldPanel(FormField item, FieldValue fieldValue, LayoutManager layout) {
        super(layout);
        // A null value is treated as empty, so the later reads of string and flag have an object
        // to read from.
        if (fieldValue == null) {
            fieldValue = FieldValue.empty();
        }
        CellConstraints cc = new CellConstraints();
        setBorder(BorderFactory.createEmptyBorder(10, 0, 5, 5));
        setBackground(Color.WHITE);
        // This is the number of text rows for a multi-line STRING editor. SMALL and any unlisted
        // size keep 1.
        int rows = 1;
        switch (item.size) {
            case MEDIUM:
                rows = 3;
                break;
            case LARGE:
                rows = 8;
                break;
            case EXTRA_LARGE:
                rows = 10;
                break;

        }
        // A checkbox shows its own name as its text, so it gets no separate label.
        if (item.type != FieldType.CHECKBOX) {
            add(new JLabel(item.fieldName), cc.xy(1, 1));
        }
        if (item.isRequired) {
            JLabel required = new JLabel("*");
            required.setForeground(Color.RED);
            add(required, cc.xy(2, 1));
        }
        // This is set only for STRING, PASSWORD and NUMBER editors. It stays null for other types,
        // which skips the text setup after the switch.
        JTextComponent component = null;
        switch (item.type) {
            case SEPERATOR:
                field = new JSeparator(JSeparator.HORIZONTAL);
                break;
            case TAGS:
                field = new TagsField(item, fieldValue);
                break;
            case STRING:
                if (item.size == FieldSize.SMALL) {
                    field = item.hint == null ? (component = new JTextField()) : (component = new HintTextField(item.hint));
                } else {
                    // The multi-line area borrows a text field's border so it matches the
                    // single-line editors.
                    field = component = new MultiLineTextArea(this, rows);
                    field.setBorder(new JTextField().getBorder());
                    component.setEditable(item.isEnabled);
                }
                break;
            case PASSWORD:
                field = item.hint == null ? (component = new JPasswordField()) : (component = new HintPasswordField(item.hint));
                break;
            case MULTI_SELECTION:
                MultiSelectionList list = new MultiSelectionList(item.options, fieldValue);
                // Each selection change starts a new MultiSelectionWorker.
                list.addListSelectionListener(e -> new MultiSelectionWorker(this, e, item).execute());
                list.setVisibleRowCount(8);
                field = new JScrollPane(list);
                field.setBorder(new JTextField().getBorder());
                field.setEnabled(item.isEnabled);
                break;
            case SINGLE_SELECTION:
                // compareTo follows the enum's declaration order. Sizes at or after LARGE get an
                // eight-row scrolling list, and smaller ones a combo box.
                if (item.size.compareTo(FieldSize.LARGE) >= 0) {
                    SingleSelectionList singleList = new SingleSelectionList(item.options, fieldValue);
                    singleList.addListSelectionListener(e -> new SingleSelectionWorker(this, e, item).execute());
                    singleList.setVisibleRowCount(8);
                    field = new JScrollPane(singleList);
                    field.setBorder(new JTextField().getBorder());
                    field.setEnabled(item.isEnabled);
                } else {
                    SelectionComboBox comboBox = new SelectionComboBox(item.options, fieldValue, item.hint);
                    comboBox.addItemListener(e -> new ComboSelectionWorker(this, e, item, comboBox).execute());
                    field = comboBox;
                    field.setEnabled(item.isEnabled);
                }
                break;
            case NUMBER:
                // Grouping is turned off, so 12345 displays as 12345 rather than with a thousands
                // separator in the default locale.
                DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.getDefault());
                df.setGroupingUsed(false);
                field = component = new JFormattedTextField(df);
                break;
            case ATTACHMENTS:
                // The default value is passed on only when it is a String; otherwise null is
                // passed.
                AttachmentsPanel filePanel = new AttachmentsPanel(fieldValue, item.hint, item.defaultValue instanceof String ? (String) item.defaultValue : null);
                field = filePanel;
                filePanel.addFileSelectionListener(new AttachmentSelectionListener(this, item, filePanel));
                break;
            case CHECKBOX:
                JCheckBox checkbox = new JCheckBox(item.fieldName);
                // With no flag the checkbox keeps its default unchecked state. Set before the
                // listener, so the stored flag is not reported back.
                if (fieldValue.flag != null) {
                    checkbox.setSelected(fieldValue.flag);
                }
                checkbox.addItemListener(e -> {
                    // Deselecting and selecting each send a SET carrying the new state.
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        item.operationPerformed(FieldOperation.SET, FieldValue.of(false), field);
                    } else if (e.getStateChange() == ItemEvent.SELECTED) {
                        item.operationPerformed(FieldOperation.SET, FieldValue.of(true), field);
                    }

                });
                checkbox.setEnabled(item.isEnabled);
                checkbox.setToolTipText(item.hint);
                field = checkbox;
                break;
            default:
                // Any type not handled above stops construction of the panel.
                throw new InternalException(null, "Unsupported field type:" + item.type, InternalException.INTERNAL_ERROR);
        }

        if (component != null) {
            component.setEnabled(item.isEnabled);
            // A null string is shown as empty text.
            component.setText(fieldValue.string == null ? "" : fieldValue.string);

            // JPasswordField and JFormattedTextField extend JTextField, so password and number
            // fields also get autocomplete. The filter accepts every suggestion, and choosing one
            // replaces the whole text with it.
            if (component instanceof JTextField) {
                new AutoComplete((JTextField) component, item, o -> true, (actionEvent, o, textField, textComponent) -> {
                    try {
                        textComponent.replace(0, textComponent.getDocument().getLength(), (String) o, null);
                    } catch (BadLocationException e) {
                        log.warn("Autocomplete selection failed", e);
                    }
                });
            }
            component.setInputVerifier(new FieldInputVerifier(this, item));
        }

        // This is how many layout columns the editor spans from column 4. For example, MEDIUM
        // covers columns 4 and 5, which are 50dlu plus the growing 100dlu column.
        int nColumns = 1;
        switch (item.widthSize) {
            case SMALL:
                nColumns = 1;
                break;
            case MEDIUM:
                nColumns = 2;
                break;
            case LARGE:
                nColumns = 3;
                break;
            case EXTRA_LARGE:
                nColumns = 4;
                break;
        }
        // Made transparent so the panel's white background shows behind the editor.
        field.setOpaque(false);
        add(field, cc.xyw(4, 1, nColumns));
        if (item.note != null) {
            JLabel noteLabel = new JLabel(item.note);
            noteLabel.setForeground(Color.GRAY);
            noteLabel.setFont(noteLabel.getFont().deriveFont(11.0F));
            // The note always spans columns 4 to 7 of the second row, whatever the field's width.
            add(noteLabel, cc.xyw(4, 2, 4));
        }
    }

    /**
     * The columns are a right-aligned 80dlu label column, a 10px star column, a 10px gap, four
     * editor columns (50dlu, a growing 100dlu, 150dlu, 50dlu), a 10px gap and a centred 30px
     * column. The rows are the label/editor row and the note row.
     */
    private static FormLayout getFieldLayout() {
        return new FormLayout(
                "right:80dlu," +
                        "    center:10px," +
                        "     10px," +
                        "   fill:50dlu," +
                        "      fill:100dlu:grow," +
                        "    fill:150dlu," +
                        "     fill:50dlu," +
                        "     10px," +
                        "   center:30px",
                "top:pref:grow," + //labels
                        "        pref:grow"
        );
    }

    public JComponent getField() {
        return field;
    }

    public void setField(JComponent field) {
        this.field = field;
    }


    /**
     * The path is resolved relative to this class. A missing resource prints to stderr and returns
     * null, so callers must handle null.
     */
    protected static ImageIcon createImageIcon(String path) {
        URL imgURL = FormFieldPanel.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * Walks up the parent chain to the enclosing Window. If the chain ends without one, it falls
     * back to JOptionPane's shared root frame.
     */
    static Window findWindow(Component c) {
        if (c == null) {
            return JOptionPane.getRootFrame();
        } else if (c instanceof Window) {
            return (Window) c;
        } else {
            return findWindow(c.getParent());
        }
    }

}
