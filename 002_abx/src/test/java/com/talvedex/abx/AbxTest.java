/*
 * Runs three ABX trials on each program from StartTest's list, two right and one wrong, through
 * the private guess helper, then checks the shown results, the accuracy and confidence bars,
 * hiding the results and Reset.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JProgressBar;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** An ABX test counts trials while hidden and shows accuracy and confidence when shown. */
class AbxTest extends GuiTest {

  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void scoresGuessesAgainstX(Class<?> program) throws Exception {
    startWithTwoFiles(program, 3);

    g.click("Start AB*X");
    int x = guess(true);
    assertTrue(g.results().contains("Completed trials: 1"), g.results());
    g.click("Play Next X");
    guess(true);
    g.click("Play Next X");
    guess(false);

    g.click("Show Results");
    String r = g.results();
    assertTrue(r.contains("Completed trials: 3"), r);
    assertTrue(r.contains("Number correct: 2 (66.66667%)"), r);
    // Two right of three at chance 0.5 gives a tail probability P(at least 2) = (3+1)/8 = 0.5, so
    // the confidence reads 0.5 and its bar 50; 66.67% rounds to the accuracy bar's 67.
    assertTrue(r.contains("Confidence that your results are better than chance: 0.5"), r);
    String label = x == 0 ? "A" : "B";
    // The first guess was right, so its line shows X's label on both sides.
    assertTrue(r.contains("Test #1\t[ " + label + " / " + label + " ]"), r);
    assertEquals(67, ((JProgressBar) Gui.get(g.frame, "accuracyBar")).getValue());
    assertEquals(50, ((JProgressBar) Gui.get(g.frame, "confidenceBar")).getValue());
    assertTrue(((JProgressBar) Gui.get(g.frame, "confidenceBar")).isShowing());

    g.click("Hide Results");
    assertTrue(g.results().contains("Completed trials: 3\n\n\t\t\t(other data hidden)"), g.results());
    g.click("Reset");
    assertTrue(g.results().startsWith("With ABX testing"), g.results());
    assertTrue(g.button("Start AB*X").isShowing());
  }

  /** Stops X and plays it again, checks that X sounds, and chooses X's row or the other one; returns X's row. */
  private int guess(boolean right) {
    Gui.waitFor(() -> g.playing() >= 0, "X to play");
    int x = (Integer) g.state("currentX");
    assertEquals(x, g.playing());
    g.stop();
    g.click("Play X Again");
    g.waitPlaying(x);
    // Results stay hidden while a trial is open.
    assertTrue(g.results().contains("(other data hidden)"), g.results());
    // With two rows, 1 - x is the other row, which makes the guess wrong.
    g.click(g.rowButton(4, right ? x : 1 - x));
    Gui.waitFor(() -> (Integer) g.state("currentX") == -1, "the guess");
    return x;
  }
}
