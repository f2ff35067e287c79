package quatemex.detector;

/**
 * Recursive (IIR) filters
 */
public class Convolver {

	/**
	 * Apply, for each pole b, a causal then an anti-causal first-order recursive filter
	 * y[k] = x[k] + b y[k-1], with mirror boundaries, normalised by (1 - b)^2 so that a constant
	 * signal is unchanged. A pole b gives a symmetric response of variance 2b / (1 - b)^2.
	 * @param line the signal, filtered in place
	 * @param poles
	 * @return the filtered signal
	 */
	public static double[] convolveIIR(double[] line, double[] poles) {
		int n = line.length;
		for (double b : poles) {
			// Causal initial value over the mirrored signal x[-k] = x[k] (period 2n - 2), up to
			// negligible terms
			double sum = 0;
			double z = 1;
			for (int k = 0; z > 1e-12; k++) {
				int m = k % (2 * n - 2);
				sum += z * line[m < n ? m : 2 * n - 2 - m];
				z *= b;
			}
			line[0] = sum;
			for (int k = 1; k < n; k++) {
				line[k] += b * line[k - 1];
			}
			// Anti-causal initial value for the mirrored signal
			line[n - 1] = (line[n - 1] + b * line[n - 2]) / (1 - b * b);
			for (int k = n - 2; k >= 0; k--) {
				line[k] += b * line[k + 1];
			}
			double gain = (1 - b) * (1 - b);
			for (int k = 0; k < n; k++) {
				line[k] *= gain;
			}
		}
		return line;
	}
}
