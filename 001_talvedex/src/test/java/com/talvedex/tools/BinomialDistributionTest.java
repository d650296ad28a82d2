package com.talvedex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The one-sided binomial p-value behind the confidence of every program's ABX results. */
class BinomialDistributionTest {

  @Test
  void matchesExactTailSums() {
    assertEquals(2517.0 / 65536, BinomialDistribution.computePValue(12, 16, 0.5), 1e-12);
    assertEquals(0.25, BinomialDistribution.computePValue(2, 2, 0.5), 1e-12);
    assertEquals(1.0, BinomialDistribution.computePValue(0, 7, 0.5), 0.0);
    assertEquals(13.0 / 729, BinomialDistribution.computePValue(5, 6, 1.0 / 3), 1e-12);
    // a few hundred trials stay accurate: no factorial overflows
    assertEquals(0.5199346509818965, BinomialDistribution.computePValue(200, 400, 0.5), 1e-12);
    assertEquals(1.2959434534860383e-24, BinomialDistribution.computePValue(300, 400, 0.5), 1e-34);
  }
}
