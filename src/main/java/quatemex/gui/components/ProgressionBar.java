package quatemex.gui.components;

import ij.IJ;

import javax.swing.JProgressBar;

/**
 * Progress bar with a message, also reported to the status and progress bar of ImageJ
 */
public class ProgressionBar extends JProgressBar {

	public ProgressionBar() {
		super(0, 100);
		setStringPainted(true);
	}

	/**
	 * Show the message and the percentage (0..100) of progression
	 * @param message
	 * @param percent
	 */
	public void progress(String message, double percent) {
		setValue((int) percent);
		setString(message);
		IJ.showStatus(message);
		IJ.showProgress(percent / 100);
	}
}
