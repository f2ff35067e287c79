package quatemex;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.plugin.PlugIn;

import quatemex.detector.Parameters;
import quatemex.detector.Spot;
import quatemex.detector.SpotDetector;
import quatemex.gui.Data;
import quatemex.gui.components.ProgressionBar;

/**
 * ImageJ command: detect the spots of the current image, log them and save them when an output
 * file is given in the macro options
 */
public class QuateMex implements PlugIn {

	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		
		Parameters params = new Parameters(true);
		params.setAutomaticValues(imp);
		String options = Macro.getOptions();
		if (options != null) {
			params.fromMacro(options);
		}
		
		SpotDetector detector = new SpotDetector(imp, new ProgressionBar());
		Data data = new Data(imp);
		detector.detectAndSteer(detector.analysis(params), data, params);
		
		IJ.log(params.toString());
		for (Spot spot : data.getSelectedAndManual(true, true)) {
			IJ.log(spot.toString());
		}
		if (!params.filename.equals("") && !data.saveCSV(params.filename)) {
			IJ.log("Unable to save the file " + params.filename);
		}
	}
}
