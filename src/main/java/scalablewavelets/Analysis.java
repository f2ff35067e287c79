package scalablewavelets;

import ij.ImagePlus;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import quatemex.detector.Spot;
import quatemex.gui.components.ProgressionBar;

/**
 * Multi-scale analysis with the scale-normalised Mexican hat wavelet (Laplacian of Gaussian),
 * R = -sigma^2 * Laplacian(G_sigma * image). For a flat disk of radius r the response at its centre
 * peaks at sigma = r / sqrt(2), so a scale sigma stands for the radius sigma * sqrt(2).
 */
public class Analysis {

	private ProgressionBar progress;
	private int nx;
	private int ny;
	private double radiusMax;
	private double delta;
	private boolean showAnalysis;
	private boolean multithread;
	private volatile boolean stop = false;

	// Per pixel (index x + y * nx), the strongest response over the scales and its radius
	private double[] bestResponse;
	private double[] bestRadius;

	public Analysis(ProgressionBar progress, int nx, int ny, double radiusMax, double delta, boolean showAnalysis, boolean multithread) {
		this.progress = progress;
		this.nx = nx;
		this.ny = ny;
		this.radiusMax = radiusMax;
		this.delta = delta;
		this.showAnalysis = showAnalysis;
		this.multithread = multithread;
	}

	/**
	 * Analyze the image (bright spots on a dark background) at every scale
	 * @param data the image, index x + y * nx
	 */
	public void analyze(final double[] data) {
		bestResponse = new double[nx * ny];
		bestRadius = new double[nx * ny];
		Arrays.fill(bestResponse, -Double.MAX_VALUE);

		// Radii from 1 pixel, in steps of radiusMax / delta, up to 1.2 radiusMax at least, so
		// that spots larger than the admissible range come out too large
		final double step = radiusMax / delta;
		final int nScales = 1 + (int) Math.ceil((1.2 * radiusMax - 1) / step);
		final AtomicInteger next = new AtomicInteger(0);
		final AtomicInteger done = new AtomicInteger(0);

		Runnable worker = new Runnable() {
			public void run() {
				GaussianBlur blur = new GaussianBlur();
				blur.showProgress(false);
				for (int s = next.getAndIncrement(); s < nScales && !stop; s = next.getAndIncrement()) {
					double radius = 1 + s * step;
					merge(response(blur, data, radius / Math.sqrt(2)), radius);
					progress.progress("Scale " + String.format("%2.2f", radius), done.incrementAndGet() * 100.0 / nScales);
				}
			}
		};

		int nThreads = multithread ? Runtime.getRuntime().availableProcessors() : 1;
		Thread[] threads = new Thread[nThreads];
		for (int t = 0; t < nThreads; t++) {
			threads[t] = new Thread(worker);
			threads[t].start();
		}
		try {
			for (Thread thread : threads) {
				thread.join();
			}
		}
		catch (InterruptedException ex) {
			stop = true;
		}

		if (showAnalysis) {
			new ImagePlus("scale", new FloatProcessor(nx, ny, bestRadius)).show();
		}
	}

	/**
	 * Scale-normalised Laplacian of Gaussian, with the Laplacian by finite differences
	 */
	private float[] response(GaussianBlur blur, double[] data, double sigma) {
		FloatProcessor fp = new FloatProcessor(nx, ny, data);
		blur.blurGaussian(fp, sigma, sigma, 0.002);
		float[] g = (float[]) fp.getPixels();
		float[] out = new float[nx * ny];
		double norm = sigma * sigma;
		for (int y = 0; y < ny; y++) {
			for (int x = 0; x < nx; x++) {
				int k = x + y * nx;
				double left = g[x > 0 ? k - 1 : k];
				double right = g[x < nx - 1 ? k + 1 : k];
				double up = g[y > 0 ? k - nx : k];
				double down = g[y < ny - 1 ? k + nx : k];
				out[k] = (float) (-norm * (left + right + up + down - 4 * g[k]));
			}
		}
		return out;
	}

	/**
	 * Keep the strongest response per pixel; on equal responses the smaller radius wins, so the
	 * result does not depend on the order of the scales
	 */
	private synchronized void merge(float[] response, double radius) {
		for (int k = 0; k < response.length; k++) {
			if (response[k] > bestResponse[k] || (response[k] == bestResponse[k] && radius < bestRadius[k])) {
				bestResponse[k] = response[k];
				bestRadius[k] = radius;
			}
		}
	}

	/**
	 * Map of the strongest response over the scales, indexed [x][y]
	 */
	public double[][] computeMap() {
		double[][] map = new double[nx][ny];
		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				map[x][y] = bestResponse[x + y * nx];
			}
		}
		return map;
	}

	/**
	 * Spot at a position {x, y, value} with the radius of the strongest response there
	 * @return null outside the image or without a positive response
	 */
	public Spot getOptimalScale(int id, double[] position) {
		int x = (int) Math.round(position[0]);
		int y = (int) Math.round(position[1]);
		int k = x + y * nx;
		if (x < 0 || y < 0 || x >= nx || y >= ny || bestResponse[k] <= 0) {
			return null;
		}
		return new Spot(id, position[0], position[1], bestRadius[k], bestResponse[k], 0, 0);
	}

	public void stop() {
		stop = true;
	}
}
