package com.talvedex.tools;

public class BinomialDistribution {

	/*
	 * One-sided p-value: the chance of at least numCorrect successes in numTrials trials that each
	 * succeed with the given chance. Terms are summed in log space, so a few hundred trials do not
	 * overflow. Example: 12 of 16 at 0.5 gives 2517/65536, about 0.0384.
	 */
	public static double computePValue(int numCorrect, int numTrials, double chance) {
		if (numCorrect <= 0) return 1.0;
		double p = 0.0;
		for (int k = numCorrect; k <= numTrials; k++) {
			double logChoose = 0.0;
			for (int i = 1; i <= k; i++) {
				logChoose += Math.log((double) (numTrials - k + i) / i);
			}
			p += Math.exp(logChoose + k * Math.log(chance) + (numTrials - k) * Math.log1p(-chance));
		}
		return Math.min(1.0, p);
	}
}
