/*
 * Keeps the spots found on one image and chooses which automatically detected spots are selected,
 * by ranking them on one feature and filtering them by a range for each feature. setSpots, called
 * directly or through loadCSV, fills the detected, selected and manual lists and computes data
 * bounds (lowerFeature/upperFeature), which then seed the active range
 * (minValueFeature/maxValueFeature). Every select call rebuilds spotsSelected from spotsDetected,
 * after sorting spotsDetected in place. Spots added or moved by hand live only in spotsManual,
 * which selection never touches, and saveCSV writes the selected spots followed by the manual
 * ones. Feature indices follow select(): 0 x, 1 y, 2 r, 3 a, 4 contrast, 5 snr.
 */
package quatemex.gui;

import ij.ImagePlus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import quatemex.detector.Spot;
import quatemex.gui.components.SpinnerDouble;
import quatemex.image2d.Image2DDouble;

public class Data {

/*******************/
/*   Variables     */
/*                 */
/*******************/

	//spot list
		private ArrayList<Spot> spotsDetected = new ArrayList<Spot>();
		/**
		 * Holds a subset of spotsDetected that shares the same Spot objects, so a field change
		 * made through one list shows in the other.
		 */
		private ArrayList<Spot> spotsSelected = new ArrayList<Spot>();
		/**
		 * Spots added or moved by hand, which the ranking and range filter in select() leave out.
		 */
		private ArrayList<Spot> spotsManual = new ArrayList<Spot>();
		/**
		 * Only stored and handed back here; no other method reads it.
		 */
		private ArrayList<double[]> localMax = new ArrayList<double[]>();

	//features
		private double[] minValueFeature = new double[6];
		/**
		 * The active range applied by select(), together with minValueFeature; select(double[],
		 * double[]) replaces both arrays by reference.
		 */
		private double[] maxValueFeature = new double[6];
		private String mostSignificantFeature = "";
		/**
		 * Works as "no limit", because select() takes the smaller of this count and the number of
		 * detected spots.
		 */
		private int mostSignificantNumber = 999999;

	//image
		private ImagePlus imp; //its size bounds the x,y range values
	
	//limit values
		private double[] lowerFeature = new double[6];
		/**
		 * The data bounds for each feature, computed in setSpots; used for spinner limits and by
		 * resetRangeValue.
		 */
		private double[] upperFeature = new double[6];
	
/*******************/
/*  Constructor    */
/*                 */
/*******************/
	
	//public ---------------------------------------------------------------------
	public Data(ImagePlus imp) {
		// imp must be non-null before setSpots runs, since its width and height set the x,y
		// bounds.
		this.imp = imp;
	}

/*******************/
/*   Getters/set   */
/*                 */
/*******************/
	
	//---------------------------------------------------------------------
	public void setLocalMax(ArrayList<double[]> localMax) {
		// Keeps the caller's list itself rather than a copy.
		this.localMax = localMax;
	}

	//---------------------------------------------------------------------
	public ArrayList<double[]> getLocalMax() {
		return this.localMax;
	}

	//---------------------------------------------------------------------
	public ArrayList<Spot> getSelected() {
		// Returns the live list, so a caller's edits change this object's state.
		return spotsSelected;
	}

	//---------------------------------------------------------------------
	public ArrayList<Spot> getDetected() {
		return spotsDetected;
	}

	//---------------------------------------------------------------------
	public ArrayList<Spot> getManual() {
		return spotsManual;
	}

	//---------------------------------------------------------------------
	public ArrayList<Spot> getSelectedAndManual(boolean automatic, boolean manual) {
		// Builds a new list with the selected spots first and the manual spots after them, the
		// same order saveCSV writes.
		ArrayList<Spot> spotsAll = new ArrayList<Spot>();
		if (automatic) for (Spot spot: spotsSelected) spotsAll.add(spot);
		if (manual) for (Spot spot: spotsManual) spotsAll.add(spot);
		return spotsAll;
	}
	
	//---------------------------------------------------------------------
	public void setSpots(ArrayList<Spot> spotsAutomatic, ArrayList<Spot> spotsLoadedManual) {
		//spots
			spotsSelected = new ArrayList<Spot>();
			// Fresh lists are built here, so lists returned earlier by the getters no longer
			// reflect this object's state.
			spotsDetected = new ArrayList<Spot>();
			for (Spot spot: spotsAutomatic) {
				spotsDetected.add(spot);
				spotsSelected.add(spot);
			}
			spotsManual = new ArrayList<Spot>();
			for (Spot spot: spotsLoadedManual) spotsManual.add(spot);
			
		//limit values between spots
			ArrayList<Spot> spotsAll = getSelectedAndManual(true, true);
			// Starts from opposite extremes so the first spot sets both bounds; with no spots at
			// all, every bound except x,y stays inverted (lower MAX, upper -MAX).
			for (int i=0; i<lowerFeature.length; i++) {
				lowerFeature[i] = Double.MAX_VALUE;
				upperFeature[i] = -Double.MAX_VALUE;
			}
			for (Spot spot: spotsAll) {
				double[] feature = spot.getFeature();
				// Each spot's feature array needs at least six entries, one per feature index.
				for (int i=0; i<upperFeature.length; i++)
					lowerFeature[i] = Math.min( lowerFeature[i], feature[i] );
				for (int i=0; i<upperFeature.length; i++)	
					upperFeature[i] = Math.max( upperFeature[i], feature[i] );
			}
			
		//x,y position limit
			lowerFeature[0]=0;
			lowerFeature[1]=0;
			// x,y bounds come from the image, not the spots: a 512 by 256 image gives x in 0..513
			// and y in 0..257.
			upperFeature[0] = imp.getWidth() + 1;
			upperFeature[1] = imp.getHeight() + 1;
			
		//set current limit values
			resetRangeValue();
	}
	
	//---------------------------------------------------------------------
	public Spot findSpotInDetect(int id){
		// Looks in the detected list only; returns null when no id matches.
		for (Spot spot : spotsDetected) {		
			if(spot.id==id) return spot;
		}
		return null;
	}
		
	//---------------------------------------------------------------------
	public Spot findSpot(int id){
		// Searches detected, then manual, then selected, and returns the first spot whose id
		// matches.
		for (Spot spot : spotsDetected) {
			if(spot.id==id) return spot;
		}
		for (Spot spot : spotsManual) {
			if (spot.id==id) return spot;
		}
		for (Spot spot : spotsSelected) {
			if(spot.id==id) return spot;
		}
		return null;
	}
	
	//---------------------------------------------------------------------
	public int findSpotID(int xm, int ym, boolean automatic, boolean manual){
		// For each enabled list, keeps the nearest spot that contains the point, then returns the
		// id of the closer of the two, or -1 when neither list has a hit. An automatic spot wins
		// only when it is strictly closer: if both distances are 3, the manual id is returned.
		double dAuto = Double.MAX_VALUE;
		int idAuto = -1;
		if (automatic) {
			for (Spot spot : spotsSelected) {
				if (spot.contains(xm,ym)){
					double d = spot.distance(xm,ym);
					if( d < dAuto){
						idAuto = spot.id;
						dAuto = d;
					}
				}
			}
		}
		double dManual = Double.MAX_VALUE;
		int idManual = -1;
		if (manual) {
			for (Spot spot : spotsManual) {
				if (spot.contains(xm,ym)){
					double d = spot.distance(xm,ym);
					if( d < dManual){
						idManual = spot.id;
						dManual = d;
					}
				}
			}
		}
				
		if (idAuto == -1) return idManual;
		if (idManual == -1) return idAuto;
		return (dAuto < dManual) ? idAuto : idManual;
	}

	//---------------------------------------------------------------------
	public void move(int id, double x, double y, double r, double a, Image2DDouble input){
		// A detected spot with this id gets the new geometry, is flagged manual, is measured again
		// on input, and moves from detected and selected to manual. A manual spot is only updated
		// and measured in place. An unknown id changes nothing.
		for (Spot spot : spotsDetected) {
			if (spot.id==id) {
				spot.x=x;
				spot.y=y;
				spot.r=r;
				spot.a=a;
				spot.setManual();
				spot.measure(input);
				// The list is changed inside its own for-each loop; this works only because the
				// method returns right after, before the iterator advances.
				spotsDetected.remove(spot);
				spotsSelected.remove(spot);
				spotsManual.add(spot);		
				return;
			}
		}
		for(Spot spot : spotsManual) {
			if (spot.id==id) {
				spot.x=x;
				spot.y=y;		
				spot.r=r;
				spot.a=a;
				spot.measure(input);
				return;
			}
		}
	}

	//---------------------------------------------------------------------
	public void remove(int id){
		// Removes the id from all three lists, since a spot can sit in both detected and selected.
		remove(id, this.spotsDetected);
		remove(id, this.spotsSelected);
		remove(id, this.spotsManual);
	}
	
	//---------------------------------------------------------------------
	/** delete a spot ID */
	public void remove(int id, ArrayList<Spot> spots) {
		// If the id occurs more than once, only the last match is removed.
		Spot delete = null;
		for (Spot spot: spots) {
			if (spot.id == id)
				delete = spot;
		}
		if (delete != null)
			spots.remove(delete);
	}

	//---------------------------------------------------------------------
	public void add(Spot spot){
		// Gives the new spot an id one above the largest id in all three lists. With ids 4, 7 and
		// 2 it gets 8; with empty lists, or only ids of 0 or below, it gets 1.
		spot.setManual();
		int max = 0;
		for (Spot s : spotsManual){
			if (s.id>max) max = s.id;
		}
		for (Spot s : spotsDetected){
			if (s.id > max) max = s.id;
		}
		for (Spot s : spotsSelected){
			if (s.id > max) max = s.id;
		}
		spot.id = max+1;
		spotsManual.add(spot);
	}
	
	
	/******************/
	/*   Range value  */
	/******************/
	
	//---------------------------------------------------------------------
	public SpinnerDouble getLowerSpinner(int i) {
		// Pads the spinner range by 1% of the data span on each side and steps by the same 1%.
		// With bounds 2 and 12 the step is 0.1 and the range is 1.9..12.1, starting at the active
		// minimum. An empty or inverted span gives a step of 0.
		double a = lowerFeature[i];
		double b = upperFeature[i];
		double step = 0;
		if (b > a)
			step = (b-a)/100.;
		return new SpinnerDouble( minValueFeature[i], a-step, b+step, step );
	}
	
	//---------------------------------------------------------------------
	public SpinnerDouble getUpperSpinner(int i) {
		// Same limits as the lower spinner, but starts at the active maximum.
		double a = lowerFeature[i];
		double b = upperFeature[i];
		double step = 0; 
		if (b>a)
			step = (b-a)/100.;
		return new SpinnerDouble( maxValueFeature[i], a-step, b+step, step );
	}
	
	//---------------------------------------------------------------------
	public void setLimitValue(int i, double min, double max) {
		// Takes effect only at the next select call.
		maxValueFeature[i] = max;
		minValueFeature[i] = min;
	}

	/******************/
	/*   Save / load  */
	/******************/
	
	//---------------------------------------------------------------------
	public boolean loadCSV(String filename) {
		//load spots from a csv file
		String line = "";
		// Expects a header line, then lines of id, x, y, r, a, contrast, snr, type. Any missing
		// token or bad number ends up in the catch and returns false. A file with only a header
		// loads zero spots and returns true.
		try (BufferedReader buffer = new BufferedReader(new FileReader(filename))) {
		    line = buffer.readLine(); //skip header
		    line = buffer.readLine(); //first spot line

			//read detected array
			ArrayList<Spot> spotsAutoLoaded = new ArrayList<Spot>();
			ArrayList<Spot> spotsManualLoaded = new ArrayList<Spot>();
			while (line != null) {
				StringTokenizer tokens = new StringTokenizer(line, ",");
			    int id = Integer.parseInt(tokens.nextToken().trim());
			    // x and y are truncated to whole pixels, so "12.7" becomes 12.
			    int x = (int) Double.parseDouble(tokens.nextToken().trim());
			    int y = (int) Double.parseDouble(tokens.nextToken().trim());
			    double r = Double.parseDouble(tokens.nextToken().trim());
			    double a = Double.parseDouble(tokens.nextToken().trim());
			    double contrast = Double.parseDouble(tokens.nextToken().trim());
			    double snr = Double.parseDouble(tokens.nextToken().trim());
			    String type = tokens.nextToken().trim();
				// A type starting with "A" loads as automatic, meaning both detected and selected;
				// any other type loads as manual.
				if (type.startsWith("A")) spotsAutoLoaded.add(new Spot(id,x,y,r,a,contrast,snr,type));
				else spotsManualLoaded.add(new Spot(id,x,y,r,a,contrast,snr,type));
			    line = buffer.readLine();
			}
			
			//set spots
			setSpots(spotsAutoLoaded, spotsManualLoaded);
			// Reached only after every line has parsed, so a failing file leaves the earlier spots
			// untouched.
			return true;
		} 
	    catch (Exception ex) {
	    	// line holds the last line read, which is the one that failed to parse.
	    	System.out.println("Unable to read the file "+line);
		    return false;			
		}		
	}

	//---------------------------------------------------------------------
	public boolean saveCSV(String filename) {
		//save selected and manual spots in a csv file
		File file = new File(filename);
		
		try {
			 String s[] = Spot.toArrayStringHeader();
			 BufferedWriter buffer = new BufferedWriter(new FileWriter(file));
			 String header = "";
			 // Every column name is followed by a comma, including the last.
			 for(int i =0; i<s.length; i++) header +=s[i]+",";
			 buffer.write( header +"\n");

			// Detected spots that are not selected are not written, so a reload treats only the
			// saved automatic spots as detected.
			for (Spot spot:spotsSelected) {
				buffer.write( spot.toStringComma() +"\n");
			}
			for (Spot spot:spotsManual) {
				buffer.write( spot.toStringComma() +"\n");
			}
			buffer.close();
			return true;
		} catch (IOException ex)	{
			System.out.println(ex);
			return false;
		}
	}
	
	/******************/
	/*    Selection   */
	/******************/

	//---------------------------------------------------------------------
	public String getSignificantFeature() {
		return mostSignificantFeature;
	}
	
	//---------------------------------------------------------------------
	public int getSignificantNumber() {
		return mostSignificantNumber;
	}
	
	//---------------------------------------------------------------------
	public void setSignificantFeature(String feature) {
		// Only stores the name; the selection changes at the next select call.
		mostSignificantFeature = feature;
	}

	//---------------------------------------------------------------------
	public void setSignificantNumber(int n) {
		mostSignificantNumber = n;
	}
	
	//---------------------------------------------------------------------
	public void copyRangeValuesTo(double[] tmpLower,double[] tmpUpper) {
		// The loop runs over tmpLower's length, so both arrays must be no longer than six entries
		// and tmpUpper at least as long as tmpLower.
		for (int i=0; i<tmpLower.length; i++) {
			tmpLower[i] = minValueFeature[i];
			tmpUpper[i] = maxValueFeature[i];
		}
	}
	
	//---------------------------------------------------------------------
	public void copyRangeValuesFrom(double[] valueMin, double[] valueMax) {
		// Copies values into the arrays this object already owns, whereas select(double[],
		// double[]) adopts the caller's arrays.
		for (int i=0; i<valueMin.length; i++) {
			minValueFeature[i] = valueMin[i];
			maxValueFeature[i] = valueMax[i];
		}
	}
	
	//---------------------------------------------------------------------
	public void resetRangeValue() {
		// Sets the active range back to the data bounds computed by setSpots.
		for (int i=0; i<maxValueFeature.length; i++) {
			minValueFeature[i] = lowerFeature[i];
			maxValueFeature[i] = upperFeature[i];
		}
	}

	//---------------------------------------------------------------------
	public void changeRatioSelected(boolean increase) {
		//change the number selected by 10 % of the unselected (increase) or selected (decrease) spots, at least one
		int m = spotsSelected.size();
		// With 50 detected and 20 selected, increasing adds max(1, 3) for 23 and decreasing adds
		// min(-1, -2) for 18. With 5 selected, decreasing still drops one, to 4. The ranking
		// feature is always reset to "Contrast".
		int n = spotsDetected.size();
		if (n > 0){
			// A target of zero or less selects nothing, because select() takes no spots for a
			// non-positive count.
			double inc = increase ? Math.max( 1, (n-m)*0.1 ) : Math.min(-1, -m*0.1 );
			select( "Contrast", (int)Math.round(m + inc) );
		}
	}
	
	//---------------------------------------------------------------------
	/** select among the mostSignificantNumber spots ranking highest on the given feature */
	public void select(String mostSignificantFeature, int mostSignificantNumber) {
		// Stores the feature and count, which later select calls reuse, then rebuilds the
		// selection.
		this.mostSignificantFeature = mostSignificantFeature;
		this.mostSignificantNumber = mostSignificantNumber;
		select();
	}
		
	//---------------------------------------------------------------------
	/** select spots that are above a given contrast */
	public void selectInitContrast(double contrastMinimum) {
		// The range is reset right after selecting, so the contrast minimum affects only this
		// selection and not later ones.
		minValueFeature[4] = contrastMinimum;
		select();
		resetRangeValue();
	}
		
	//---------------------------------------------------------------------
	public void select(double[] minValueFeature, double[] maxValueFeature){
		// The caller's arrays become the active range, so later changes to them affect later
		// selections.
		this.minValueFeature = minValueFeature;
		this.maxValueFeature = maxValueFeature;	
		select();
	}

	//---------------------------------------------------------------------
	public void selectAll(){
		// An empty feature name skips sorting and 999999 removes the count limit, so every
		// non-manual detected spot inside the data bounds is selected.
		resetRangeValue();
		select("", 999999);
	}

	//---------------------------------------------------------------------
	private void select(){
		//select spots that are most significant and lie within the range values
		spotsSelected.clear();

		//sort the spotsDetected with the selected feature
			String feature = mostSignificantFeature;
			// Any other name, including "", leaves spotsDetected in the order the last sort or
			// load left it, and the count below is taken from that order.
			if (feature.equals("X")) 			sortX();
			if (feature.equals("Y"))			sortY();
			if (feature.equals("Radius"))		sortRadius();
			if (feature.equals("Confidence")) 	sortConfidence();
			if (feature.equals("Contrast")) 	sortContrast();
			if (feature.equals("SNR")) 			sortSNR();
			
		//get the most significant spots to a copy of the arraylist
			ArrayList<Spot> spotsSignificant = new ArrayList<Spot>();
			// The count is applied before the range filter, so fewer than mostSignificantNumber
			// spots can end up selected.
			for (int i =0; i < Math.min(mostSignificantNumber, spotsDetected.size() ); i++) //do no choose more element that the number of detected
				spotsSignificant.add( spotsDetected.get(i) );
			
		//add most significant to the selected arraylist
			//require to be inside boundaries and not manual
			for (Spot spot : spotsSignificant) {
				// Every bound is inclusive, so a spot sitting exactly on a limit passes.
				if (!spot.isManual() 
						&& spot.x >= minValueFeature[0] && spot.x <= maxValueFeature[0]
						&& spot.y >= minValueFeature[1] && spot.y <= maxValueFeature[1]
						&& spot.r >= minValueFeature[2] && spot.r <= maxValueFeature[2]
						&& spot.a >= minValueFeature[3] && spot.a <= maxValueFeature[3]
						&& spot.contrast >= minValueFeature[4] && spot.contrast <= maxValueFeature[4]
						&& spot.snr >= minValueFeature[5] && spot.snr <= maxValueFeature[5]) spotsSelected.add(spot);
			}
	} 

	//---------------------------------------------------------------------
	private void sortX(){
		// The arguments are compared in reverse, so the largest x comes first; Collections.sort is
		// stable, so equal values keep their earlier order.
		Collections.sort(spotsDetected, new Comparator<Spot>() {
			@Override
			public int compare(Spot s, Spot t) {
				return Double.compare(t.x, s.x);
			}
		});
	}
	
	//---------------------------------------------------------------------
	public void sortY(){
		// Orders spots by y with the largest first; unlike the other sorts, it is public.
		Collections.sort(spotsDetected, new Comparator<Spot>() {
			@Override
			public int compare(Spot s, Spot t) {
				return Double.compare(t.y, s.y);
			}
		});
	}

	//---------------------------------------------------------------------
	private void sortRadius(){
		// Orders spots by radius with the largest first.
		Collections.sort(spotsDetected, new Comparator<Spot>() {
			@Override
			public int compare(Spot s, Spot t) {
				return Double.compare(t.r, s.r);
			}
		});
	}
	
	//---------------------------------------------------------------------
	private void sortConfidence(){
		// Sorting under "Confidence" orders spots by field a, with the largest first.
		Collections.sort(spotsDetected, new Comparator<Spot>() {
			@Override
			public int compare(Spot s, Spot t) {
				return Double.compare(t.a, s.a);
			}
		});
	}

	//---------------------------------------------------------------------
	private void sortContrast(){
		// Orders spots by contrast with the largest first; changeRatioSelected always ranks with
		// this one.
		Collections.sort(spotsDetected, new Comparator<Spot>() {
			@Override
			public int compare(Spot s, Spot t) {
				return Double.compare(t.contrast, s.contrast);
			}
		});
	}
	
	//---------------------------------------------------------------------
	private void sortSNR(){
		// Orders spots by snr with the largest first.
		Collections.sort(spotsDetected, new Comparator<Spot>() {
			@Override
			public int compare(Spot s, Spot t) {
				return Double.compare(t.snr, s.snr);
			}
		});
	}
}
