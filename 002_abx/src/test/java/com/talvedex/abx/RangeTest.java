/*
 * Loads a 3 s and a 2 s file, narrows the start and end sliders, and checks the time labels, each
 * player's start and stop times, and that playback stays inside the range.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The start and end sliders limit playback to a range inside the files' common overlap. */
class RangeTest extends GuiTest {

  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void playsOnlyTheChosenRange(Class<?> program) throws Exception {
    g = Gui.start(program);
    // the two older programs do not pad the seconds
    String pad = program == ABX2.class || program == ABX21.class ? "" : "0";
    String start = g.isABX23() ? "btnStartS" : "lblStartS";
    String end = g.isABX23() ? "btnEndS" : "lblEndS";
    g.load(0, Gui.tone(dir, "a.wav", 440, 3));
    g.load(1, Gui.tone(dir, "b.wav", 660, 2));
    // The end reads 2.000 because the common overlap ends with the shorter 2 s file.
    assertEquals("00:" + pad + "2.000", g.textOf(end));

    // 750000 and 500000 are three quarters and half of the slider scale: 1.5 s and 1.0 s of the 2
    // s overlap.
    g.slide("endSlider", 750000);
    g.slide("startSlider", 500000);
    assertEquals("00:" + pad + "1.000", g.textOf(start));
    assertEquals("00:" + pad + "1.500", g.textOf(end));
    for (int row = 0; row < 2; row++) {
      assertEquals(1.0, g.player(row).getStartTime().toSeconds(), 0.001);
      assertEquals(1.5, g.player(row).getStopTime().toSeconds(), 0.001);
    }
    // A start past the end is held one step below it, at 749999.
    g.slide("startSlider", 800000);
    assertEquals(749999, ((javax.swing.JSlider) Gui.get(g.frame, "startSlider")).getValue());
    g.slide("startSlider", 500000);

    if (g.isABX23()) {
      g.click(g.rowButton(1, -1)); // loop off
    }
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    double first = g.seconds(0);
    double last = first;
    // Samples A's position every 20 ms until it stops; the first sample must be above 0.95 s and
    // the largest below 1.6 s.
    while (g.playing() == 0) {
      last = Math.max(last, g.seconds(0));
      Gui.sleep(20);
    }
    assertTrue(first > 0.95 && last < 1.6, first + " .. " + last);
  }
}
