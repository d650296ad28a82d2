/*
 * Runs one shootout in each program with two files loaded and checks that the rows stay masked
 * while it runs. It then plays and chooses the first row, ends the shootout and reveals the
 * results. The test then checks the choice counts and, for ABX23, the slider scores.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JSlider;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** A shootout shuffles and masks the rows, then shows how often each file was chosen. */
class ShootoutTest extends GuiTest {

  /**
   * Runs once for each class from StartTest.programs.
   */
  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void countsChoicesOfMaskedFiles(Class<?> program) throws Exception {
    startWithTwoFiles(program, 3);
    g.type(8, 1, "0.25");

    g.click("Start Shootout");
    g.click(g.isABX23() ? "Add row..." : "Add additional file...");
    g.cancelChooser(); // the rows are built again, still masked
    // Cancelling leaves the two loaded rows plus one appended empty row, hence three.
    Gui.waitFor(() -> g.rows() == 3, "the empty row");
    // Both loaded rows hide the file name, the label and columns 7 and 8, including the value
    // typed into row 1 above.
    for (int row = 0; row < 2; row++) {
      assertEquals("(Shuffled for Shootout #1)", g.rowText(0, row));
      assertEquals("-", g.rowText(1, row));
      assertEquals("", g.rowText(7, row));
      assertEquals("", g.rowText(8, row));
    }

    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    // Row 0's URL is read while masked so the name revealed later can be matched against it.
    String chosen = (String) Gui.get(g.row(0), "URL");
    if (g.isABX23()) {
      // Slider changes go through the event dispatch thread; row 0 gets 7 and row 1 gets 3.
      Gui.onEdt(() -> {
        ((JSlider) Gui.get(g.row(0), "scoreSlider")).setValue(7);
        ((JSlider) Gui.get(g.row(1), "scoreSlider")).setValue(3);
        return null;
      });
    }
    Gui.waitFor(() -> g.rowButton(4, 0).isEnabled(), "choose");
    g.click(g.rowButton(4, 0));
    Gui.waitFor(() -> g.button("Next Shootout").isShowing(), "the shootout to end");
    assertTrue(g.results().contains("Completed shootouts: 1"), g.results());

    g.click("Show Results");
    // Row 0, chosen in the single shootout, gives 1 of 1 (100.00%) for A, and its score of 7 out
    // of 10 points gives 70.00%.
    assertTrue(chosen.endsWith(g.rowText(0, 0)), g.rowText(0, 0));
    assertEquals("A", g.rowText(1, 0));
    String r = g.results();
    assertTrue(r.contains("\"A\" chosen:\t1 time\t(100.00%)\t(file: " + chosen + ")"), r);
    assertTrue(r.contains("\"B\" chosen:\t0 times\t(0.00%)"), r);
    if (g.isABX23()) {
      assertTrue(r.contains("Individual scoring results (10 total points)"), r);
      assertTrue(r.contains("\"A\" average score:\t7.00\ttotal points: 7\t(70.00%)"), r);
    }
  }
}
