package quatemex.gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner over double values
 */
public class SpinnerDouble extends JSpinner {

	public SpinnerDouble(double value, double min, double max, double step) {
		// The bounds are set after the model is built, so a value outside them or an inverted
		// range (no spots) does not throw.
		super(new SpinnerNumberModel(Double.valueOf(value), null, null, Double.valueOf(step)));
		SpinnerNumberModel model = (SpinnerNumberModel) getModel();
		model.setMinimum(min);
		model.setMaximum(max);
	}
}
