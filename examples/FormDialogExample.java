/*
 * Builds a settings form on the Swing event thread, shows it in a ProgressDialog, and starts a
 * one-shot 2000 ms timer that hands the dialog an ordered map of five fields and their starting
 * values. Each field comes from field(), whose anonymous FormField subclass prints each operation
 * the form reports for it, with the field's label and value.
 */
import com.torlelin.lcmt.form.dialog.DialogBase;
import com.torlelin.lcmt.form.dialog.Form;
import com.torlelin.lcmt.form.dialog.FormOperation;
import com.torlelin.lcmt.form.dialog.ProgressDialog;
import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldSize;
import com.torlelin.lcmt.form.model.FieldType;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Opens a form dialog (it shows "Loading..." at first), fills in its fields two seconds later, and
 * prints what the user changes. "Done" closes it.
 */
public class FormDialogExample {

	/**
	 * The varargs become a fixed-size list, so a field built without options gets an empty list
	 * rather than null.
	 */
	static FormField field(String name, FieldType type, String... options) {
		FormField f = new FormField(name, type) {
			@Override
			public void operationPerformed(FieldOperation operation, FieldValue value, JComponent component) {
				// The label is captured from the enclosing method's parameter, so each field
				// prints its own name.
				System.out.println(name + ": " + operation + " " + value);
			}
		};
		f.options = Arrays.asList(options);
		return f;
	}

	public static void main(String[] args) {
		// The form, the dialog, the fields and the timer are all created on the event dispatch
		// thread, and a javax.swing.Timer also fires its action there.
		SwingUtilities.invokeLater(() -> {
			Form form = new Form("Device settings", new Dimension(960, 420),
					List.of(new FormOperation("Done", DialogBase::terminate)));
			ProgressDialog dialog = new ProgressDialog();
			dialog.view(form);

			FormField name = field("Device name", FieldType.STRING, "Pixel 7", "Pixel 8", "Galaxy S23");
			name.isRequired = true;
			name.note = "Type \"pix\" to get suggestions";
			FormField platform = field("Platform", FieldType.SINGLE_SELECTION, "Android", "iOS");
			FormField port = field("Port", FieldType.NUMBER);
			FormField tags = field("Tags", FieldType.TAGS);
			tags.hint = "Type a tag and press Enter";
			FormField wake = field("Keep screen awake", FieldType.CHECKBOX);

			// A LinkedHashMap iterates in insertion order: name, platform, port, tags, then wake.
			LinkedHashMap<FormField, FieldValue> data = new LinkedHashMap<>();
			data.put(name, FieldValue.of("Pixel 7"));
			data.put(platform, FieldValue.of("Android"));
			data.put(port, FieldValue.of("8100"));
			data.put(tags, FieldValue.of(List.of("lab", "arm64")));
			data.put(wake, FieldValue.of(true));
			Timer timer = new Timer(2000, e -> dialog.update(data));
			// Without this the timer would fire, and call update, every 2000 ms.
			timer.setRepeats(false);
			timer.start();
		});
	}
}
