package quatemex.detector;

import ij.ImagePlus;
import ij.Macro;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import quatemex.gui.components.InfoPane;

public class Parameters {
	
	// QuateMex parameters
	private boolean brightSpots = true;			// True: bright spots / dark background. False: dark spots / bright background
	public double radiusMin = 2;				// The minimum radius of expected spots
	public double radiusMax = 40;				// The maximum radius of expected spots
	public double overlap = 0;					// Distance (in pixels) between two allowed overlaping spots (should be lower that the minumum diameter)
	public int margin = 0;						// Margin (in pixels) to account for the borders
	public double delta = 100;					// The precision in the transform
	public int nSpots = Integer.MAX_VALUE;		// The max number of spots to find
	public String filename = "";				// Generic filename
	public double contrastMinimum = 100;		// The min contrast minimum for spots above the local background 
	public boolean showAnalysis = false; 		// Analysis images are shown upon demand
	public boolean multithread = true;			// Multithreading analysis
	
	/**
	 * Only the spot polarity is set here; every other field keeps the defaults declared above.
	 */
	public Parameters(boolean brightSpots) {
		this.brightSpots = brightSpots;
	}
	
	public boolean getBrightSpots() {
		return brightSpots;
	}
	
	public void setBrightSpots(boolean brightSpots) {
		this.brightSpots = brightSpots;
	}

	
	/**
	 * Set the parameters to meaningful values depending on the input image
	 * @param imp The image to analyze
	 */
	public void setAutomaticValues(ImagePlus imp) {
		int nx = imp.getWidth();
		int ny = imp.getHeight();
		// Five percent of the image diagonal, truncated, e.g. 640x480 gives a diagonal of 800 and
		// radiusMax 40.
		radiusMax = (int) (Math.sqrt(nx * nx + ny * ny) * 0.05);
		radiusMin = 4;
		overlap = 0;
		delta = 100;
		// About the number of discs of radius radiusMin that fill the image, plus one, e.g.
		// 640x480: 307200 / (32 pi) = 3055.8, rounded up to 3056, doubled to 6112, plus one gives
		// 6113.
		nSpots = 2 * (int) Math.ceil(imp.getWidth() * imp.getHeight() / (2 * radiusMin * radiusMin * Math.PI)) + 1;
		// The margin equals radiusMax rounded up, so local maxima closer than one maximum radius
		// to the border are never searched.
		margin = (int) Math.ceil(radiusMax);
		showAnalysis = false;
		multithread = true;	
		// The contrast threshold is half the standard deviation of the whole image.
		contrastMinimum = imp.getStatistics().stdDev * 0.5;
	}
	
	/** 
	 * Get the parameters from an ImageJ macro string
	 * @param options
	 */
	public void fromMacro(String options) {
		// Any value other than "bright" selects dark spots.
		brightSpots = Macro.getValue(options, "spots", "bright").equals("bright");
		// Defaults are the current field values, so keys missing from the options leave those
		// fields unchanged; contrastMinimum, delta, showAnalysis and multithread are never read
		// here.
		radiusMin = Double.parseDouble(Macro.getValue(options, "rmin", "" + radiusMin));
		radiusMax = Double.parseDouble(Macro.getValue(options, "rmax", "" + radiusMax));
		overlap = Double.parseDouble(Macro.getValue(options, "overlap", "" + overlap));
		// Margin and nspots are parsed as doubles and then truncated, so "3.7" gives 3.
		margin = (int) Double.parseDouble(Macro.getValue(options, "margin", "" + margin));
		nSpots = (int) Double.parseDouble(Macro.getValue(options, "nspots", "" + nSpots));
		filename = Macro.getValue(options, "output", filename);
	}
	
	/**
	 * Return the string with the parameters in macro format
	 * @return
	 */
	public String toMacro() {
		
		// Keys match those read by fromMacro; the filename is bracketed so a name with spaces
		// stays one value.
		String options = "";
		options += "spots=" + (brightSpots ? "bright" : "dark") + " ";
		options += "rmin=" + radiusMin + " ";
		options += "rmax=" + radiusMax + " ";
		options += "overlap=" + overlap + " ";
		options += "margin=" + margin + " ";
		options += "nspots=" + nSpots + " ";
		options += "output=[" + filename + "] ";
		
		return options;
	}
	
	/**
	 * Save the parameters in an InfoPane for Info/History
	 * @param imp
	 * @param info
	 */
	public void setInformation(ImagePlus imp, InfoPane info) {
		info.append("Image title: " + imp.getTitle());
		info.append("Image size: " + imp.getWidth() + "x" + imp.getHeight());
		info.append("Spots: " + (brightSpots ? "Bright spots" : "Dark spots"));
		info.append("Minimum Radius: " + radiusMin + " pixels");
		info.append("Maximum Radius: " + radiusMax + " pixels");
		info.append("Admissible overlap: " + overlap + " pixels");
		info.append("Margin border: " + margin + " pixels");
		info.append("Max number of spots: " + nSpots);
		info.append("Minimum contrast: " + contrastMinimum);
		info.append("Accuracy (delta): " + delta);
		info.append("Output: " + filename);
		info.append("Show Analyzed Images: " + showAnalysis);
		info.append("Multithreading: " + multithread);
	}
	
	/**
	 * Return the parameters as data in a string
	 */
	public String toString() {
		// The current time is part of the text, so two calls give different strings;
		// contrastMinimum is not included.
		return "QuateMex run: " + 
				new SimpleDateFormat("dd MMMM yyyy HH:mm:ss").format(Calendar.getInstance().getTime()) + "\n" +
				"Spots: " + (brightSpots ? "Bright spots / dark background" : "Dark spots / bright background")  + "\n" +
				"Mininum Radius: " + radiusMin + " pixels"  + "\n" +
				"Maxinum Radius: " + radiusMax + " pixels" + "\n" +
				"Admissible overlap: " + overlap + " pixels" + "\n" +
				"Margin border: " + margin + " pixels" + "\n" +
				"Upper bound for the number of spots: " + nSpots + "\n" + "\n" +
				"Accuracy (delta): " + delta + "\n" +
				filename + "\n" +
				"Show Analyzed Images: " + showAnalysis + "\n" + 
				"Multithreading: " + multithread + "\n";					
	}

}
