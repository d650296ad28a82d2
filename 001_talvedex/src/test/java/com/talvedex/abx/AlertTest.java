package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** With alerts on, a right ABX guess sounds the success tone and a wrong one the failure tone. */
class AlertTest extends GuiTest {

  @Test
  void soundsTheOutcomeOfEachGuess() throws Exception {
    startWithTwoFiles(ABX23.class, 3);
    JButton alert = (JButton) ((Container) g.cell(5, -1)).getComponent(0);
    assertEquals(1320, heard(() -> g.click(alert)), 60); // switching on previews the success tone

    g.click("Start AB*X");
    assertEquals(1320, guess(true), 60);
    g.click("Play Next X");
    assertEquals(330, guess(false), 40);
    assertEquals(330, heard(() -> g.key(KeyEvent.VK_N, 'N', InputEvent.SHIFT_DOWN_MASK)), 40); // off
    g.click("Play Next X");
    assertEquals(0, guess(true));
  }

  private double guess(boolean right) throws Exception {
    Gui.waitFor(() -> g.playing() >= 0, "X to play");
    int x = (Integer) g.state("currentX");
    g.stop(); // so that only the alert is heard
    return heard(() -> g.click(g.rowButton(4, right ? x : 1 - x)));
  }

  private double heard(Runnable action) throws Exception {
    Process rec = Gui.record(dir.resolve("rec.raw"));
    action.run();
    Gui.sleep(500);
    return Gui.pitch(rec, dir.resolve("rec.raw"));
  }
}
