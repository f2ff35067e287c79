package quatemex.detector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import quatemex.image2d.Image2DDouble;

/** 
 * Data structure with features of a spot
 */
public class Spot {
	public int id;
	public double x;
	public double y;
	public double r; // the radius of the spot
	public double a; // the confidence value of the spot
	public double contrast; // the contrast of the spot against the local background
	public double snr; // the signal-to-noise ratio of the spot
	/**
	 * The seven-argument constructor leaves this as "Auto"; any other text makes isManual true.
	 */
	private String type = "Auto";
	
	public Spot(int id, double x, double y, double r, double a, double contrast, double snr, String type) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.r = r;
		this.a = a;
		this.contrast = contrast;
		this.snr = snr;
		this.type = type;
	}
	
	public Spot(int id, double x, double y, double r, double a, double contrast, double snr) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.r = r;
		this.a = a;
		this.contrast = contrast;
		this.snr = snr;
	}
	
	public boolean isManual() {
		return !type.equals("Auto");
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Spot features as a row array
	 * @return
	 */
	public double[] getFeature() {
		// Same order as the header columns between "No" and "Type".
		return new double[]{x, y, r, a, contrast, snr};
	}
	
	public void setManual() {
		DateFormat df = new SimpleDateFormat("h:m:s");
		// The type becomes "Manual" plus the time of day, so isManual returns true from now on.
		type = "Manual " + df.format(new Date());
	}
	
	public double distance(double xp, double yp) {
		return Math.sqrt((x - xp) * (x - xp) + (y - yp) * (y - yp));
	}
	
	public boolean contains(int xm, int ym) {
		return distance(xm, ym) <= r;
	}
	
	/**
	 * Gap between the borders of two spots (negative if they overlap)
	 * @param spot
	 * @return
	 */
	public double overlap(Spot spot) {
		double d = Math.sqrt((x - spot.x) * (x - spot.x) + (y - spot.y) * (y - spot.y));
		// For example, centres 10 apart with radii 3 and 4 give a gap of 3; intersecting discs
		// give a negative value.
		return d - r - spot.r;
	}
	
	/**
	 *  Measure SNR and contrast of the spot 
	 *  
	 * @param iw
	 */
	public void measure(Image2DDouble iw) {
		double signal = measureAverageSignal(iw, x, y, r);
		// The background ring runs from r to r*sqrt(2), so its area equals the spot area.
		double[] stats = measureStatsBackground(iw, x, y, r, Math.sqrt(2) * r);
		contrast = Math.abs(signal - stats[0]);
		// SNR is 20*log10(contrast^2 / background variance); the small constant keeps the log
		// finite when the ring is flat.
		snr = 20 * Math.log10(contrast * contrast / (stats[1] + 0.0000001));
	}
	
	/**
	 * Compute average and variance of a ring at location (x, y)
	 * @param x x-coordinate of the center
	 * @param y y-coordinate of the center
	 * @param rin inner radius
	 * @param rout outer radius
	 * @return
	 */
	private double[] measureStatsBackground(Image2DDouble iw, double x, double y, double rin, double rout) {
		
		double avg = 0;
		double sqr = 0;
		int n = 0;

		// Determine the minimum and maximum bounds for the window
		int nx = iw.getWidth();
		int ny = iw.getHeight();
		// The window is the bounding box of the outer circle, clamped at zero and at the image
		// size.
		int min_ii = (int) (x - rout > 0 ? x - rout : 0);
		int max_ii = (int) (x + rout < nx ? x + rout : nx);
		int min_jj = (int) (y - rout > 0 ? y - rout : 0);
		int max_jj = (int) (y + rout < ny ? y + rout : ny);
		
		double rout2 = rout * rout;
		double rin2 = rin * rin;
		for (int ii = min_ii; ii <= max_ii; ii++) {
			for (int jj = min_jj; jj <= max_jj; jj++) {
				double d2 = (x - ii) * (x - ii) + (y - jj) * (y - jj);
				if (d2 <= rout2 && d2 > rin2) { 
					n++;
					double v = iw.getPixel(ii, jj);
					avg += v;
					sqr += v * v;
				}			 
			}
		}

		// Variance as (n*sum(v^2) - sum(v)^2) / n^2; abs keeps rounding from giving a tiny
		// negative. If the ring holds no pixel, n is 0 and both values are NaN.
		return new double[]{avg / n, Math.abs(n * sqr - avg * avg) / (n * n)};		
	}
	
	/**
	 * Compute average Signal inside (x, y) spot
	 * @param x x-coordinate of the center
	 * @param y y-coordinate of the center
	 * @param R radius
	 * @return
	 */
	private double measureAverageSignal(Image2DDouble iw, double x, double y, double R) {
		 
		double avg = 0;
		int num_el = 0;

		// Determine the minimum and maximum bounds for the window
		int nx = iw.getWidth();
		int ny = iw.getHeight();
		int min_ii = (int) (x - R > 0 ? x - R : 0);
		int max_ii = (int) (x + R < nx ? x + R : nx);
		int min_jj = (int) (y - R > 0 ? y - R : 0);
		int max_jj = (int) (y + R < ny ? y + R : ny);

		for (int ii = min_ii; ii <= max_ii; ii++) {
			for (int jj = min_jj; jj <= max_jj; jj++) {
				if ((x - ii) * (x - ii) + (y - jj) * (y - jj) <= R * R) { 
					num_el++;
					avg += iw.getPixel(ii, jj);
					
				}			 
			}
		}

		return avg / num_el;
	}
	
	public String toString() {
		return String.format("%3d (%2.2f, %2.2f) r=%2.2f a=%2.2f c=%2.2f s=%2.2f", id, x, y, r, a, contrast, snr);
	}
	
	/**
	 * Spot as string with elements separated with comma
	 * @return
	 */
	public String toStringComma() {
		String[] item = toArrayString();
		String s = "";
		for (int i = 0; i < item.length; i++) {
			// Every field is followed by a comma, including the last.
			s += item[i] + ",";
		}
		return s;
	}
	
	/**
	 * Return the spot data as an string array
	 * @return
	 */
	public String[] toArrayString() {
		// The id is zero-padded to five digits, e.g. 42 becomes "00042".
		String s = String.format("%05d", id);
		return new String[]{s, "" + x, "" + y, "" + r, "" + a, "" + contrast, "" + snr, type};
	}
	
	public static String[] toArrayStringHeader() {
		return new String[]{"No", "X", "Y", "R", "Confidence", "Contrast", "SNR", "Type"};
	}

}
