package quatemex.detector;

import ij.ImagePlus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import scalablewavelets.Analysis;

import quatemex.gui.Data;
import quatemex.gui.components.ProgressionBar;
import quatemex.image2d.Image2DDouble;

/**
 * analysis() must run first: detectAndSteer, getOptimalScale and stop all use the Analysis object
 * and working image it creates.
 */
public class SpotDetector {

	private Analysis analysis;
	private Image2DDouble workingImage;
	private ImagePlus imp;
	private ProgressionBar progress;
	/**
	 * Checked between stages and per candidate, so a stop leaves data unchanged from the point it
	 * is seen.
	 */
	private boolean stop = false;
	
	public SpotDetector(ImagePlus imp, ProgressionBar progress) {
		this.imp = imp;
		this.progress = progress;
	}
	
	public String getName() {
		return "Wavelet-based scale estimation";
	}
	
	/**
	 * Compute the scale analysis map of the image
	 * @return
	 */
	public double[][] analysis(Parameters params) {
		
		// Set working image to infer scale analysis
		workingImage = createWorkingImage(params.radiusMin, params.getBrightSpots());
		
		// Create scale analysis with the constructed map
		int nx = imp.getWidth();
		int ny = imp.getHeight();
		analysis = new Analysis(progress, nx, ny, params.radiusMax, params.delta, params.showAnalysis, params.multithread);
		
		// Analyze the image
		analysis.analyze(workingImage.getData());
		double[][] map = analysis.computeMap();
		
		// Show map
		if (params.showAnalysis) {
			Image2DDouble imap = new Image2DDouble(map);
			new ImagePlus("map", imap.buildImageStack()).show();
		}
		
		return map;
	}
	
	
	/**
	 * Detect the spots from the map, steer them to their optimal scale and store them in data
	 * @param map
	 * @param data
	 * @param params
	 */
	public void detectAndSteer(double[][] map, Data data, Parameters params) {
		
		// List of spots steered corresponding to the local maxima in the map
		ArrayList<Spot> spotsSteered = new ArrayList<Spot>();
				
		// Smooth the map to avoid artifacts of the wavelet transform
		double[][] mapSmooth = smoothGaussian(map, params.radiusMin * 0.5);
		
		// Show map
		if (params.showAnalysis) {
			Image2DDouble imap = new Image2DDouble(mapSmooth);
			new ImagePlus("map smooth", imap.buildImageStack()).show();
		}
		
		// Find the local maxima in the map (1st trim of the candidates)
		ArrayList<double[]> localMaxPositions = findLocalMax3x3(mapSmooth, params.margin);
		
		// Stop work if necessary
		if (stop) return;

		// Filter the local maxima (2nd trim of the candidates)
		// Filter and select a priory just a fraction of the total number of expected
		// spots to steer and trim 
		double f = Math.max(2, (params.radiusMax - params.radiusMin) * 0.25);
		int n = (int) Math.min(f * params.nSpots, map[0].length * map.length * 0.2);
		// Candidates closer than radiusMin to a stronger one are dropped.
		ArrayList<double[]> candidatesPositions = trim(localMaxPositions, n, params.radiusMin);
		
		// Stop work if necessary
		if (stop) return;
		
		// For visualization set local max
		data.setLocalMax(candidatesPositions);
		
		// Steer to select the optimal scale
		int nc = candidatesPositions.size();
		// About 100 progress updates; the floor of 1 avoids a modulo by zero when there are fewer
		// than 100 candidates.
		int step  = Math.max(1, nc / 100);
		for (int c = 0; c < nc; c++) {
			
			// Percentage of progression
			if (c % step == 0 && nc > 0) {
				progress.progress("Steering " + c, c * 100.0 / nc);
			}
			
			// Process each spot
			double[] position = candidatesPositions.get(c);
			Spot spot = analysis.getOptimalScale(spotsSteered.size(), position);
			if (spot != null) {
				// The id is reset to the list index so ids stay contiguous over accepted spots
				// only.
				spot.id = spotsSteered.size();
				spotsSteered.add(spot);
			}
			
			// Break if necessary
			if (stop) return;
		}
		
		// Further filter of selected spots up to the number nSpotsExpected
		ArrayList<Spot> spots = trim(spotsSteered, params.radiusMax, params.radiusMin, params.nSpots, -params.overlap);
		
		// Measure SNR, contrast/std
		int count = 1;
		// Ids are renumbered from 1 in decreasing confidence order.
		for (Spot spot : spots) {
			spot.measure(workingImage);
			spot.id = count++;
		}
		
		// Set final spots
		data.setSpots(spots, new ArrayList<Spot>());

		// Select initial set of spots based on minimum contrast and overlapping spots
		data.selectInitContrast(params.contrastMinimum);
	}
	
	/**
	 * Return an array a position (x, y, value) of local maxima
	 * The map is assumed to be already smoothed
	 * @param map
	 * @param margin
	 * @return
	 */
	private ArrayList<double[]> findLocalMax3x3(double[][] map, double margin) {
		
		int nx = map.length;
		int ny = map[0].length;
		// The margin is at least 1, so the 3x3 neighbourhood always stays inside the array.
		int m = (int) Math.max(1, margin);
		
		ArrayList<double[]> locMaxPosition = new ArrayList<double[]>();
		
		for (int i = m; i < nx-m; i++) {
			for (int j = m; j < ny-m; j++) {
				
				double test = map[i][j];
				// Only positive values count. Ties pass the test, so a plateau can yield several
				// adjacent maxima; the later trim separates them.
				if (test > 0 && map[i - 1][j - 1] <= test && map[i - 1][j] <= test && 
					map[i - 1][j + 1] <= test && map[i + 1][j - 1] <= test && 
					map[i + 1][j] <= test && map[i + 1][j + 1] <= test && 
					map[i][j - 1] <= test && map[i][j + 1] <= test ) {
					
					locMaxPosition.add(new double[]{i, j, test});
				}
			}
		}
		
		return locMaxPosition;
	}

	/**
	  * Trim a list of candidates by keeping at most maxNumber positions that are 
	  * separated at least proximity
	  * @param positions
	  * @param maxNumber
	  * @param proximity
	  * @return
	 */
	public ArrayList<double[]> trim(ArrayList<double[]> positions, int maxNumber, double proximity) {
		
		// Sort the elements in an arraylist with respect to the values
		Collections.sort(positions, new Comparator<double[]>() {
			public int compare(double[] position1, double[] position2) {
				return Double.compare(position2[2], position1[2]);
			}
		});
		
		// Select spot by spot by testing proximity
		ArrayList<double[]> goods = new ArrayList<double[]>();
		for (double[] position : positions) {
			
			// Check if a position is close to another one
			boolean tooClose = false;
			for (double[] good : goods) {
				if (distance(position, good) < proximity) {
					tooClose = true;
					break;
				}
			}
			
			// Add position and check we have enough elements
			if (!tooClose) goods.add(position);
			// The size is checked after each add, so a maxNumber of 0 or less still returns one
			// position.
			if (goods.size() >= maxNumber) break;
		}

		return goods;
	}
	
	/**
	  * Trim a list of spots by keeping at most maxNumber spots with a radius in the
	  * admissible range and a gap to each other not lower than proximity
	  * @param spots
	  * @param rmax
	  * @param rmin
	  * @param maxNumber
	  * @param proximity
	  * @return
	 */
	public ArrayList<Spot> trim(ArrayList<Spot> spots, double rmax, double rmin, int maxNumber, double proximity) {
		
		// Sort the elements in an arraylist with respect to the values
		Collections.sort(spots, new Comparator<Spot>() {
			public int compare(Spot spot1, Spot spot2) {
				return Double.compare(spot2.a, spot1.a);
			}
		});
		
		// Select spot by spot by testing proximity
		ArrayList<Spot> goods = new ArrayList<Spot>();
		for (Spot candidate : spots) {
			
			// Check if a position is close to another one
			boolean tooClose = false;
			for (Spot good : goods) {
				if (good.overlap(candidate) < proximity) {
					tooClose = true;
					break;
				}
			}
			
			// Add position and check we have enough elements
			if (!tooClose && candidate.r < rmax * 1.2 && candidate.r > rmin * 0.8) goods.add(candidate);
			if (goods.size() >= maxNumber) break;
		}

		return goods;
	}
	
	/**
	 * Distance between two points
	 * @param a
	 * @param b
	 * @return
	 */
	private double distance(double[] a, double[] b) {
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
	}
	
	public void stop() {
		stop = true;
		analysis.stop();
	}
	
	
	/**
	 * Return a new optimal spot location upon user intervention
	 * @param x
	 * @param y
	 * @return
	 */
	public Spot getOptimalScale(int id, int x, int y) {
		// A user click carries a value of 0 in the third slot.
		Spot spot = analysis.getOptimalScale(id, new double[]{x, y, 0});
		if (spot != null) {
			spot.measure(workingImage);
		}
		return spot;
	}
	
	private Image2DDouble createWorkingImage(double rmin, boolean brightSpots) {
		
		// Work on a copy so the inversion does not alter the displayed image.
		ImagePlus source = imp.duplicate();
		
		if (!brightSpots) {
			source.getProcessor().invert();
		}
		
		int nx = imp.getWidth();
		int ny = imp.getHeight();
		Image2DDouble image = new Image2DDouble(nx, ny);
		double[] data = image.getData();

		if (source.getType() == ImagePlus.GRAY8) {
			byte[] pix = (byte[])source.getProcessor().getPixels();
			for (int k = 0; k < pix.length; k++) {
				// Mask to read bytes as unsigned values in the range 0..255.
				data[k] = pix[k] & 0xff;
			}
		}
		else if (source.getType() == ImagePlus.GRAY16) {
			short[] pix = (short[])source.getProcessor().getPixels();
			for (int k = 0; k < pix.length; k++) {
				data[k] = pix[k] & 0xffff;
			}
		}
		else {
			// Every other image type is read as float pixels.
			float[] pix = (float[])source.getProcessor().getPixels();
			for (int k = 0; k < pix.length; k++) {
				data[k] = pix[k];
			}	
		}
		
		return image;
	}
	
	public Image2DDouble getWorkingImage() {
		return workingImage;
	}
	
	/**
	 * Smooth the map to avoid artifacts of the wavelet transform
	 * @param map
	 * @param sigma
	 * @return
	 */
	private double[][] smoothGaussian(double[][] map, double sigma) {
		
		int nx = map.length;
		int ny = map[0].length;
		double[][] out = new double[nx][ny];

		// Smooth image with Gaussian using a recursive algorithm
		
		final int N = 3;

		double[] poles = new double[N];	
		// One pole repeated three times, e.g. sigma 2: 1 + 1.5 - sqrt(21)/2 = 0.209.
		double b = 1 + N / sigma - Math.sqrt(N * N + 2 * N * sigma) / sigma;
		for (int n = 0; n < N; n++) {
			poles[n] = b;
		}

		// Along x
		double[] line = new double[nx];
		for (int y = 0; y < ny; y++) {
			for (int x = 0; x < nx; x++) {
				line[x] = map[x][y];
			}
			// The map is indexed [x][y], so the x pass copies each column into a buffer; the y
			// pass below filters each out[x] row in place.
			line = Convolver.convolveIIR(line, poles);
			for (int x = 0; x < nx; x++) {
				out[x][y] = line[x];
			}		
		}
		
		// Along y
		for (int x = 0; x < nx; x++) {
			out[x] = Convolver.convolveIIR(out[x], poles);
		}

		return out;
	}	
	
	
}
