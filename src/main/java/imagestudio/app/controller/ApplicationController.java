package imagestudio.app.controller;

import javax.swing.JFrame;

/**
 * The application's controller: one instance that knows the application's main window, which owns
 * the dialogs.
 */
public class ApplicationController {

	private static final ApplicationController instance = new ApplicationController();

	private JFrame frame;

	public static ApplicationController getInstance() {
		return instance;
	}

	/**
	 * The main window; null until the application sets one, and then dialogs have no owner.
	 */
	public JFrame getFrame() {
		return frame;
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}
}
