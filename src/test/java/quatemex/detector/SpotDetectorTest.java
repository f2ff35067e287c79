/*
 * Tests the spot detector on a synthetic 256x256 image of three disks of known centre and radius.
 * A detection goes through Data and counts as right when each disk has a spot within 1 pixel of
 * its centre and of its radius. Further tests cover dark disks, a 16-bit copy of the image, the
 * recursive filter's gain, symmetry and variance, a spot at the image border and the layout of a
 * map built from an [x][y] array.
 */
package quatemex.detector;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import quatemex.gui.Data;
import quatemex.gui.components.ProgressionBar;
import quatemex.image2d.Image2DDouble;

public class SpotDetectorTest {

	// Disks (x, y, radius) away from the border
	static final int[][] DISKS = {{60, 60, 5}, {180, 70, 8}, {120, 170, 12}};

	/** 8-bit image with the disks of value fg on a background bg, plus Gaussian noise */
	public static ImagePlus disks(int bg, int fg, double noise) {
		ImageProcessor ip = new ByteProcessor(256, 256);
		ip.setValue(bg);
		ip.fill();
		ip.setValue(fg);
		// A bounding box of side 2r+1 starting at the centre minus r centres the oval on the
		// disk's centre.
		for (int[] d : DISKS) ip.fillOval(d[0] - d[2], d[1] - d[2], 2 * d[2] + 1, 2 * d[2] + 1);
		// The fixed seed gives the same noise on every run; a noise of 0 adds nothing.
		Random random = new Random(1);
		for (int k = 0; k < 256 * 256; k++) ip.set(k, ip.get(k) + (int) Math.round(noise * random.nextGaussian()));
		return new ImagePlus("disks", ip);
	}

	static ArrayList<Spot> detect(ImagePlus imp, Parameters params, SpotDetector detector) {
		Data data = new Data(imp);
		detector.detectAndSteer(detector.analysis(params), data, params);
		return data.getSelectedAndManual(true, true);
	}

	static ArrayList<Spot> detect(ImagePlus imp, boolean bright) {
		Parameters params = new Parameters(bright);
		params.setAutomaticValues(imp);
		params.radiusMin = 3;
		return detect(imp, params, new SpotDetector(imp, new ProgressionBar()));
	}

	static void assertDisks(ArrayList<Spot> spots) {
		assertEquals(DISKS.length, spots.size());
		for (int[] d : DISKS) {
			boolean found = false;
			for (Spot s : spots) {
				found |= s.distance(d[0], d[1]) <= 1 && Math.abs(s.r - d[2]) <= 1;
			}
			assertTrue("disk " + d[0] + "," + d[1] + " r=" + d[2] + " in " + spots, found);
		}
	}

	@Test
	public void brightDisksAreFoundWithTheirRadius() {
		ImagePlus imp = disks(20, 200, 5);
		Parameters params = new Parameters(true);
		params.setAutomaticValues(imp);
		params.radiusMin = 3;
		SpotDetector detector = new SpotDetector(imp, new ProgressionBar());
		assertDisks(detect(imp, params, detector));

		// (181, 69) lies one pixel from the centre of the radius-8 disk at (180, 70).
		assertEquals(8, detector.getOptimalScale(9, 181, 69).r, 1);
		assertNull(detector.getOptimalScale(9, -5, 10));

		// Sharing the scales among threads gives the same map
		double[][] map = detector.analysis(params);
		params.multithread = false;
		// The map must not depend on which thread handles which scale; ties keep the smaller
		// radius for this reason.
		assertArrayEquals(map, detector.analysis(params));
	}

	@Test
	public void equalDarkDisksWithoutNoiseAreFound() {
		assertDisks(detect(disks(220, 40, 0), false));
	}

	@Test
	public void brightSixteenBitGivesTheSpotsOfEightBit() {
		ImagePlus imp8 = disks(5, 200, 0);
		// Without scaling, the 16-bit values equal the 8-bit ones: 5 and 200 become 1000 and 40000
		// after the multiplication, below 65535.
		ImagePlus imp16 = new ImagePlus("16", imp8.getProcessor().convertToShort(false));
		imp16.getProcessor().multiply(200);
		ArrayList<Spot> spots8 = detect(imp8, true);
		ArrayList<Spot> spots16 = detect(imp16, true);
		assertDisks(spots16);
		// Spots are compared by index, so both lists must come out in the same order.
		for (int i = 0; i < spots8.size(); i++) {
			assertEquals(spots8.get(i).x, spots16.get(i).x, 0);
			assertEquals(spots8.get(i).y, spots16.get(i).y, 0);
			assertEquals(spots8.get(i).r, spots16.get(i).r, 0.5);
		}
	}

	@Test
	public void recursiveSmoothingKeepsConstantsAndHasVarianceS() {
		double s = 4;
		// For s = 4 the pole is about 0.3139, each pass has variance 2b / (1 - b)^2 = 4/3, and
		// three passes add up to 4.
		double b = 1 + 3 / s - Math.sqrt(9 + 6 * s) / s;
		double[] poles = {b, b, b};
		double[] flat = Convolver.convolveIIR(new double[]{7, 7, 7, 7, 7, 7}, poles);
		for (double v : flat) assertEquals(7, v, 1e-9);

		double[] line = new double[101];
		line[50] = 1;
		line = Convolver.convolveIIR(line, poles);
		double sum = 0, variance = 0;
		for (int k = 0; k < line.length; k++) {
			// An impulse at the centre of 101 samples must give a symmetric, unit-sum response.
			assertEquals(line[k], line[100 - k], 1e-12);
			sum += line[k];
			variance += (k - 50) * (k - 50) * line[k];
		}
		assertEquals(1, sum, 1e-6);
		assertEquals(s, variance, 0.05 * s);
	}

	@Test
	public void spotAtTheBorderIsMeasuredAndMapKeepsItsLayout() {
		Image2DDouble image = new Image2DDouble(256, 256);
		Arrays.fill(image.getData(), 20);
		// The disk of radius 6 at (254, 255) runs past the edge; on the flat image the expected
		// contrast is 0.
		Spot spot = new Spot(1, 254, 255, 6, 1, 0, 0);
		spot.measure(image);
		assertEquals(0, spot.contrast, 1e-9);

		double[][] map = {{1, 2, 3}, {4, 5, 6}};
		// The [x][y] array has 2 columns of 3 values, so the image is 2 wide and 3 high, and
		// map[1][2] = 6 lands at pixel (1, 2).
		ImagePlus shown = new ImagePlus("map", new Image2DDouble(map).buildImageStack());
		assertEquals(2, shown.getWidth());
		assertEquals(3, shown.getHeight());
		assertEquals(6, shown.getProcessor().getf(1, 2), 0);
	}
}
