package quatemex.gui.components;

import javax.swing.JTextArea;

/**
 * Text area holding the information of a run, one line per append
 */
public class InfoPane extends JTextArea {

	public void append(String line) {
		super.append(line + "\n");
	}
}
