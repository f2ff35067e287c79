/*
 * Runs the command end to end and checks the spots data outside the command. The first test puts a
 * noisy disks image and macro options on the current thread, runs QuateMex, then reads the CSV it
 * wrote and loads it back into a new Data. The second test feeds handmade spots to Data and checks
 * selection, removal and manual additions. The third test checks that every range spinner exists
 * with and without spots, and counts the lines of run information.
 */
package quatemex;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import quatemex.detector.Parameters;
import quatemex.detector.Spot;
import quatemex.detector.SpotDetectorTest;
import quatemex.gui.Data;
import quatemex.gui.components.InfoPane;

public class QuateMexTest {

	@Test
	public void commandSavesTheSpotsThatLoadBack() throws Exception {
		File file = File.createTempFile("spots", ".csv");
		ImagePlus imp = SpotDetectorTest.disks(20, 200, 5);
		WindowManager.setTempCurrentImage(imp);
		// ImageJ hands macro options to the threads that it names Run$_
		Thread.currentThread().setName("Run$_test");
		// The output path is in square brackets, as ImageJ macro options need for a value that may
		// hold spaces.
		Macro.setOptions("rmin=3 output=[" + file.getPath() + "]");
		new QuateMex().run("");
		// Clearing the options keeps them from reaching later code on this thread.
		Macro.setOptions(null);

		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals("No,X,Y,R,Confidence,Contrast,SNR,Type,", lines.get(0));
		// One header line plus one row per disk: SpotDetectorTest.DISKS holds three.
		assertEquals(4, lines.size());

		Data data = new Data(imp);
		assertTrue(data.loadCSV(file.getPath()));
		assertEquals(3, data.getSelected().size());
		assertEquals(lines.get(1), data.getSelected().get(0).toStringComma());
		assertFalse(data.loadCSV(file.getPath() + ".missing"));
		// The parent of the temp file is a directory, so writing a CSV to that path has to fail.
		assertFalse(data.saveCSV(file.getParent()));
	}

	@Test
	public void selectionKeepsTheSpotsInRangeAndTheMostSignificant() {
		Data data = new Data(SpotDetectorTest.disks(0, 0, 0));
		ArrayList<Spot> spots = new ArrayList<Spot>();
		spots.add(new Spot(1, 10, 10, 3, 1, 50, 10));
		spots.add(new Spot(2, 50, 50, 9, 2, 150, 20));
		spots.add(new Spot(3, 90, 90, 6, 3, 100, 30));
		data.setSpots(spots, new ArrayList<Spot>());

		data.selectInitContrast(80);
		assertEquals(2, data.getSelected().size());

		double[] min = new double[6], max = new double[6];
		// Index 2 is the radius range: its minimum is 3, the smallest radius among 3, 9 and 6.
		data.copyRangeValuesTo(min, max);
		assertEquals(3, min[2], 0);
		// Lowering the radius maximum to 7 leaves out the spot of radius 9, which gives the two
		// spots asserted below.
		max[2] = 7;
		data.select(min, max);
		assertEquals(2, data.getSelected().size());
		data.select("Radius", 2);
		assertEquals(1, data.getSelected().size());
		assertEquals(3, data.getSelected().get(0).id);
		// Removing one of the three spots leaves two for selectAll.
		data.remove(2);
		data.selectAll();
		assertEquals(2, data.getSelected().size());

		data.add(new Spot(0, 30, 30, 4, 0, 0, 0));
		// The added spot's id 0 is replaced by 4, one past the largest id 3 of the spots.
		assertEquals(4, data.getManual().get(0).id);
		// Two selected spots plus the one manual spot.
		assertEquals(3, data.getSelectedAndManual(true, true).size());
	}

	@Test
	public void spinnersAndInformationAreBuilt() {
		ImagePlus imp = SpotDetectorTest.disks(0, 0, 0);
		Data data = new Data(imp);
		ArrayList<Spot> spots = new ArrayList<Spot>();
		spots.add(new Spot(1, 10, 10, 3, 1, 50, 10));
		spots.add(new Spot(2, 50, 50, 9, 2, 150, 20));
		for (ArrayList<Spot> list : java.util.Arrays.asList(spots, new ArrayList<Spot>())) {
			data.setSpots(list, new ArrayList<Spot>());
			for (int i = 0; i < 6; i++) {
				assertNotNull(data.getLowerSpinner(i));
				assertNotNull(data.getUpperSpinner(i));
			}
			// With no spots the radius lower spinner holds Double.MAX_VALUE, so its range is
			// inverted; SpinnerDouble sets bounds only after the model is built, so this does not
			// throw.
			assertEquals(list.isEmpty() ? Double.MAX_VALUE : 3.0, data.getLowerSpinner(2).getValue());
		}

		InfoPane info = new InfoPane();
		new Parameters(true).setInformation(imp, info);
		// The text ends with a newline, so JTextArea counts one empty last line; 13 lines were
		// appended.
		assertEquals(13, info.getLineCount() - 1);
		assertTrue(info.getText().startsWith("Image title: disks\nImage size: 256x256\n"));
	}
}
