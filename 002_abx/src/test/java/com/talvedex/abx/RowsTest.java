/*
 * Adds and removes rows in each listed program and checks file names and labels, including what
 * removing the only row does and how removing a row during an ABX test resets that test.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Rows are added only when all hold files, and removing one relabels the rest. */
class RowsTest extends GuiTest {

  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void addsAndRemovesRows(Class<?> program) throws Exception {
    g = Gui.start(program);
    String add = g.isABX23() ? "Add row..." : "Add additional file...";
    // The remove button sits in column 6 in ABX23 and in column 5 in the others.
    int remove = g.isABX23() ? 6 : 5;
    g.load(0, Gui.tone(dir, "a.wav", 440, 1));
    // Adding stays disabled while row B is still empty.
    assertFalse(g.button(add).isEnabled());
    g.load(1, Gui.tone(dir, "b.wav", 550, 1));
    g.click(add);
    g.choose(Gui.tone(dir, "c.wav", 660, 1));
    Gui.waitFor(() -> "c.wav".equals(g.rowText(0, 2)), "a third row");
    assertEquals(List.of("A", "B", "C"), g.labels());

    // Removing row B moves c.wav up into B and relabels the rows A, B.
    g.click(g.rowButton(remove, 1));
    Gui.waitFor(() -> g.rows() == 2, "the row to go");
    assertEquals("c.wav", g.rowText(0, 1));
    assertEquals(List.of("A", "B"), g.labels());

    g.click(g.rowButton(remove, 0));
    Gui.waitFor(() -> g.rows() == 1, "the row to go");
    // Removing the only row keeps the row: ABX22 and ABX23 clear its file, while the older
    // programs leave c.wav in it.
    g.click(g.rowButton(remove, 0));
    g.sync();
    assertEquals(1, g.rows());
    boolean clearsLastRow = program == ABX22.class || program == ABX23.class;
    assertEquals(clearsLastRow ? "" : "c.wav", g.rowText(0, 0));
  }

  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void removingAnEmptyRowAboveAFileResetsTheTest(Class<?> program) throws Exception {
    g = Gui.start(program);
    g.load(0, Gui.tone(dir, "a.wav", 440, 1));
    g.load(1, Gui.tone(dir, "b.wav", 550, 1));
    g.click(g.isABX23() ? "Add row..." : "Add additional file...");
    g.choose(Gui.tone(dir, "c.wav", 660, 1));
    Gui.waitFor(() -> g.rows() == 3 && "c.wav".equals(g.rowText(0, 2)), "a third row");
    // Row A gets an unreadable file, so X is awaited from row B or C, index 1 or more.
    g.click(g.rowButton(1, 0));
    g.choose(Gui.text(dir, "bad.wav", "no audio"));
    Gui.waitFor(() -> "(Could not read file)".equals(g.rowText(0, 0)), "the error text");

    g.click("Start AB*X");
    Gui.waitFor(() -> g.playing() >= 1, "X to play");
    // Removing row A mid-test makes ABX23 ask for confirmation; afterwards two rows remain and the
    // test is reset: Start AB*X is back, currentX is -1 and no series runs.
    g.click(g.rowButton(g.isABX23() ? 6 : 5, 0));
    if (g.isABX23()) {
      g.answer("Yes"); // a test is in process
    }
    Gui.waitFor(() -> g.rows() == 2, "the row to go");
    assertTrue(g.button("Start AB*X").isShowing());
    assertEquals(-1, g.state("currentX"));
    assertFalse((Boolean) g.state("inABXSeries"));
  }
}
