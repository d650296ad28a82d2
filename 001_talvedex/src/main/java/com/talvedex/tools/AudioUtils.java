/*
 * Converts between linear amplitude and decibels relative to full scale, each method inverting the
 * other.
 */
package com.talvedex.tools;

public class AudioUtils {

	public static double linearToDBFS(double x) {
		// Amplitude 1.0 gives 0 dBFS and 0.5 gives about -6.02; zero gives negative infinity.
		return 20.0 * Math.log10(x);
	}

	public static double dBFSToLinear(double dbfs) {
		return Math.pow(10.0, dbfs / 20.0);
	}
}
