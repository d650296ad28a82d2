package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Switching files keeps the position on the shared timeline, offsets applied. */
class KeepPositionTest extends GuiTest {

  @ParameterizedTest
  @ValueSource(classes = {ABX21.class, ABX22.class, ABX23.class})
  void switchingContinuesFromThePosition(Class<?> program) throws Exception {
    startWithTwoFiles(program, 6);
    g.type(8, 1, "1.5");
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    Gui.waitFor(() -> g.seconds(0) > 3, "A to reach 3 s");
    g.click(g.rowButton(3, 1));
    g.waitPlaying(1);
    double b = g.seconds(1);
    // A paused where B took over; B, 1.5 s later on the timeline, starts 1.5 s earlier in its file
    // (B has played on a little by the time it is read)
    assertEquals(g.seconds(0) - 1.5 + 0.3, b, 0.35);

    g.click(g.isABX23() ? "keep pos." : "Hold pos.");
    Gui.waitFor(() -> g.seconds(1) > 2, "B to reach 2 s");
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    assertTrue(g.seconds(0) < 1.5 + 0.4, "A starts from the start of the range: " + g.seconds(0));
  }
}
