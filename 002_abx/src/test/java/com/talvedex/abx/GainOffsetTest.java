/*
 * Types gains and an offset into the row cells of each listed program and checks the shown text
 * against the players' volume and start times.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Gain in dBFS, capped at 0 and applied to the player; offsets move the common overlap. */
class GainOffsetTest extends GuiTest {

  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void setsGainAndOffset(Class<?> program) throws Exception {
    startWithTwoFiles(program, 2);
    JTextField gain = (JTextField) g.cell(7, 0);

    g.type(7, 0, "-6");
    assertEquals("-6.00", g.rowText(7, 0));
    // -6 dB is 10^(-6/20), about 0.501 of full volume; 3 dB is above the cap, so it shows as 0.00
    // with volume 1.0.
    assertEquals(0.501, g.player(0).getVolume(), 0.001);
    g.type(7, 0, "3");
    assertEquals("0.00", g.rowText(7, 0));
    assertEquals(1.0, g.player(0).getVolume(), 0.0);

    // An arrow key steps by 1 dB in ABX23 and by 0.1 in the others: -6 goes to -5.00 or -5.90.
    double step = g.isABX23() ? 1.0 : 0.1;
    g.type(7, 0, "-6");
    g.key(gain, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
    assertEquals(String.format("%.2f", -6 + step), g.rowText(7, 0));
    g.wheel(gain, 1, 0); // towards the user: down
    assertEquals("-6.00", g.rowText(7, 0));
    if (g.isABX23()) {
      g.key(gain, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
      assertEquals("-6.10", g.rowText(7, 0));
      g.wheel(gain, -1, InputEvent.CTRL_DOWN_MASK);
    }
    assertEquals(0.501, g.player(0).getVolume(), 0.001);
    Gui.onEdt(() -> {
      gain.setText("-20");
      return null;
    });
    // Escape drops the typed -20 and restores -6.00.
    g.key(gain, KeyEvent.VK_ESCAPE, (char) 27, 0);
    assertEquals("-6.00", g.rowText(7, 0));

    Gui.onEdt(() -> {
      ((JTextField) g.cell(8, 1)).setText("0.5");
      return null;
    });
    g.leave(8, 1);
    // Both files last 2 s, so B's 0.5 s offset leaves a 1.5 s overlap, which starts 0.5 s into A
    // and at 0 in B.
    assertEquals("0.500", g.rowText(8, 1));
    String pad = program == ABX2.class || program == ABX21.class ? "" : "0";
    assertEquals("00:" + pad + "1.500", g.textOf(g.isABX23() ? "btnEndS" : "lblEndS"));
    assertEquals(0.5, g.player(0).getStartTime().toSeconds(), 0.001);
    assertEquals(0.0, g.player(1).getStartTime().toSeconds(), 0.001);
  }
}
