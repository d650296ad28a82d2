/*
 * Checks that each program opens a window with two empty rows, and supplies the program classes
 * that drive this and other parameterized tests.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Each program starts with a window holding two empty rows. */
class StartTest extends GuiTest {
  /**
   * Four classes, so each test using this source runs four times.
   */
  static Stream<Class<?>> programs() {
    return Stream.of(ABX2.class, ABX21.class, ABX22.class, ABX23.class);
  }

  @ParameterizedTest
  @MethodSource("programs")
  void opensAWindowWithTwoEmptyRows(Class<?> program) throws Exception {
    g = Gui.start(program);
    assertEquals(2, g.rows());
    assertEquals("", g.rowText(0, 0));
    assertEquals("", g.rowText(0, 1));
    // ABX23 is left out of the check on the opening results text.
    if (program != ABX23.class) {
      assertTrue(g.results().startsWith("With ABX testing"), g.results());
    }
  }
}
