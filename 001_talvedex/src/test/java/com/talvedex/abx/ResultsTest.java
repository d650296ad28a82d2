/*
 * Runs one ABX trial and shows the results, then checks that Shift+S saves exactly that text to a
 * chosen file and that the results pane's popup Copy, Select All and Ctrl+C each give that text or
 * the selected part of it.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The results text is saved with Shift+S and copied to the clipboard. */
class ResultsTest extends GuiTest {

  @Test
  void savesAndCopiesTheResults() throws Exception {
    startWithTwoFiles(ABX23.class, 3);
    g.click("Start AB*X");
    Gui.waitFor(() -> g.playing() >= 0, "X to play");
    // Choosing X's own row makes the single trial correct, so the results read one trial, one
    // correct.
    g.click(g.rowButton(4, (Integer) g.state("currentX")));
    g.click("Show Results");
    String results = g.results();
    assertTrue(results.startsWith("Completed trials: 1\nNumber correct: 1"), results);

    g.key(KeyEvent.VK_S, 'S', InputEvent.SHIFT_DOWN_MASK);
    Path saved = dir.resolve("results.txt");
    g.choose(saved.toFile());
    assertEquals(results, Files.readString(saved));

    JTextPane pane = (JTextPane) Gui.get(g.frame, "txtpnResults");
    // A right-button press marked as a popup trigger, dispatched on the event thread, opens the
    // pane's context menu.
    SwingUtilities.invokeLater(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED,
        System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3)));
    JMenuItem copy = (JMenuItem) Gui.get(g.frame, "copyMenuItem");
    Gui.waitFor(copy::isShowing, "the popup menu");
    g.click(copy);
    assertEquals(results, clipboard());

    g.click((JMenuItem) Gui.get(g.frame, "selectAllMenuItem"));
    assertEquals(results, Gui.onEdt(pane::getSelectedText));
    Gui.onEdt(() -> {
      // The first 19 characters are exactly "Completed trials: 1", which Ctrl+C must then place on
      // the clipboard.
      pane.select(0, 19);
      return null;
    });
    g.key(KeyEvent.VK_C, (char) 3, InputEvent.CTRL_DOWN_MASK);
    assertEquals("Completed trials: 1", clipboard());
  }

  private static String clipboard() throws Exception {
    // Reads the system clipboard as a string.
    return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }
}
