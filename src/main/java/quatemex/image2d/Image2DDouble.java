package quatemex.image2d;

import ij.ImageStack;
import ij.process.FloatProcessor;

/**
 * 2D image of doubles, stored row by row (index x + y * nx) as in ImageJ
 */
public class Image2DDouble {

	private int nx;
	private int ny;
	private double[] data;

	public Image2DDouble(int nx, int ny) {
		this.nx = nx;
		this.ny = ny;
		this.data = new double[nx * ny];
	}

	/**
	 * Image from a map indexed [x][y]
	 * @param map
	 */
	public Image2DDouble(double[][] map) {
		this(map.length, map[0].length);
		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				data[x + y * nx] = map[x][y];
			}
		}
	}

	public double[] getData() {
		return data;
	}

	public int getWidth() {
		return nx;
	}

	public int getHeight() {
		return ny;
	}

	/**
	 * Pixel value; outside the image the nearest border pixel is returned
	 */
	public double getPixel(int x, int y) {
		x = Math.max(0, Math.min(nx - 1, x));
		y = Math.max(0, Math.min(ny - 1, y));
		return data[x + y * nx];
	}

	/**
	 * ImageJ stack with the image as one 32-bit slice
	 */
	public ImageStack buildImageStack() {
		ImageStack stack = new ImageStack(nx, ny);
		stack.addSlice("", new FloatProcessor(nx, ny, data));
		return stack;
	}
}
