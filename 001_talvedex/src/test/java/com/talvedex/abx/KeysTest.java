/*
 * Drives ABX23 with key events built the way the keyboard sends them, then checks the effects
 * through row texts, player states, slider values, results text and values fetched by name through
 * g.state. Each test starts the program afresh; the after-each hook in GuiTest closes the window
 * and restores standard output. The two private helpers wait on player A's position and read a
 * named slider's value through Gui.onEdt.
 */
package com.talvedex.abx;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.media.MediaPlayer;

import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

/** ABX23's keyboard: its shortcuts, sent as the keyboard sends them. */
class KeysTest extends GuiTest {

  @Test
  void ctrlKeysLoadFilesIntoRows() throws Exception {
    // Row A is loaded and already playing before Ctrl+A, so the later recording checks that
    // loading into the playing row leaves nothing sounding.
    g = Gui.start(ABX23.class);
    g.load(0, Gui.tone(dir, "a.wav", 440, 10));
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    g.key(g.frame, KeyEvent.VK_A, (char) 1, CTRL_DOWN_MASK); // Ctrl+A arrives as a control character
    g.choose(Gui.tone(dir, "c.wav", 660, 1));
    Gui.waitFor(() -> "c.wav".equals(g.rowText(0, 0)), "row A");
    Process rec = Gui.record(dir.resolve("rec.raw"));
    Gui.sleep(700);
    // The assertion expects pitch 0, so a.wav's 440 Hz tone must have stopped when c.wav replaced
    // it.
    assertEquals(0, Gui.pitch(rec, dir.resolve("rec.raw")), "nothing plays on");

    // Ctrl with a digit names the row by its number: 2 is row B, which gets b.wav here.
    g.key(g.frame, KeyEvent.VK_2, '2', CTRL_DOWN_MASK);
    g.choose(Gui.tone(dir, "b.wav", 550, 1));
    Gui.waitFor(() -> "b.wav".equals(g.rowText(0, 1)), "row B");
    // With only rows A and B present, Ctrl+C must add a third row holding d.wav.
    g.key(g.frame, KeyEvent.VK_C, (char) 3, CTRL_DOWN_MASK); // the letter after the last row adds one
    g.choose(Gui.tone(dir, "d.wav", 770, 1));
    Gui.waitFor(() -> g.rows() == 3 && "d.wav".equals(g.rowText(0, 2)), "row C");

    // A missing file under Ctrl+B brings up the load error, and row B still shows b.wav
    // afterwards, so the failed load leaves the row as it was.
    g.key(g.frame, KeyEvent.VK_B, (char) 2, CTRL_DOWN_MASK);
    g.choose(dir.resolve("gone.wav").toFile());
    assertTrue(g.answer(null).startsWith("That file could not be loaded. Does it exist?"));
    assertEquals("b.wav", g.rowText(0, 1));
  }

  @Test
  void keysPlayStopLoopAndKeepPosition() throws Exception {
    startWithTwoFiles(ABX23.class, 6);
    // W opens a chooser; even after it is cancelled a third row appears, which the wait for three
    // rows checks.
    g.key(KeyEvent.VK_W, 'w', 0);
    g.cancelChooser();
    Gui.waitFor(() -> g.rows() == 3, "a new row");

    g.key(KeyEvent.VK_A, 'a', 0);
    g.waitPlaying(0);
    // A must get past 1.5 s so that B, switched in by its key, can be shown to continue near that
    // position (above 1.4 s) rather than from 0.
    Gui.waitFor(() -> g.seconds(0) > 1.5, "A to reach 1.5 s");
    g.key(KeyEvent.VK_B, 'b', 0); // keeps the position
    g.waitPlaying(1);
    assertTrue(g.seconds(1) > 1.4, "B at " + g.seconds(1));
    // After K, A is started by its digit and must begin under 0.4 s into the file.
    g.key(KeyEvent.VK_K, 'k', 0);
    g.key(KeyEvent.VK_1, '1', 0); // now from the start
    g.waitPlaying(0);
    assertTrue(g.seconds(0) < 0.4, "A at " + g.seconds(0));
    g.key(KeyEvent.VK_SPACE, ' ', 0);
    g.waitSilent();

    // The player's cycle count is indefinite at this point; L drops it to 1 and the loop button
    // takes its inactive icon.
    assertEquals(MediaPlayer.INDEFINITE, g.player(0).getCycleCount());
    g.key(KeyEvent.VK_L, 'l', 0);
    assertEquals(1, g.player(0).getCycleCount());
    assertEquals(Gui.get(g.frame, "loopButtonIconInactive"), g.rowButton(1, -1).getIcon());
  }

  @Test
  void keysSetTheRangeAndSeek() throws Exception {
    g = Gui.start(ABX23.class);
    g.load(0, Gui.tone(dir, "a.wav", 440, 40));
    g.key(KeyEvent.VK_A, 'a', 0);
    g.waitPlaying(0);
    Gui.waitFor(() -> g.seconds(0) > 1, "A to reach 1 s");
    // With 40 s of audio, ' moves forward 5 s (1 to 6), Ctrl+' 30 s (6 to 36), ; back 5 s (36 to
    // 31) and Ctrl+; back 30 s (31 to 1), each checked to within 0.4 s.
    g.key(KeyEvent.VK_QUOTE, '\'', 0);
    at(6);
    g.key(KeyEvent.VK_QUOTE, '\'', CTRL_DOWN_MASK);
    at(36);
    g.key(KeyEvent.VK_SEMICOLON, ';', 0);
    at(31);

    // ] puts the end at the current 31 s: 31/40 of 999999 is about 774999, with half a second
    // (about 12500) allowed either way.
    g.key(KeyEvent.VK_CLOSE_BRACKET, ']', 0);
    assertEquals(31.0 / 40 * 999999, slider("endSlider"), 0.5 / 40 * 999999);
    assertTrue(g.textOf("btnEndS").startsWith("00:31."), g.textOf("btnEndS"));
    g.key(KeyEvent.VK_SEMICOLON, ';', CTRL_DOWN_MASK);
    at(1);
    // Shift+] arrives as } and sets the end back to the full 40 s.
    g.key(KeyEvent.VK_CLOSE_BRACKET, '}', SHIFT_DOWN_MASK);
    assertEquals("00:40.000", g.textOf("btnEndS"));

    // The seek is retried inside the wait until player A lands within 0.3 s of 20 s, half of the
    // 40 s file, which then shows as 20/40 of the start slider, about 499999.
    Gui.waitFor(() -> {
      g.slide("playPosSlider", 500000); // the current-position slider seeks
      return Math.abs(g.seconds(0) - 20) < 0.3;
    }, "the seek to 20 s");
    g.click(g.button(g.textOf("btnStartS"))); // the time button takes the current position
    assertEquals(20.0 / 40 * 999999, slider("startSlider"), 0.5 / 40 * 999999);
    // Shift+[ returns the start to 0, and [ sets it to the current position again, which has moved
    // on by then, hence a whole second of tolerance.
    g.key(KeyEvent.VK_OPEN_BRACKET, '{', SHIFT_DOWN_MASK);
    assertEquals(0, slider("startSlider"));
    g.key(KeyEvent.VK_OPEN_BRACKET, '[', 0);
    assertEquals(20.0 / 40 * 999999, slider("startSlider"), 1.0 / 40 * 999999);
  }

  @Test
  void keysRunAnAbxTestAndAShootout() throws Exception {
    startWithTwoFiles(ABX23.class, 3);
    // X starts an ABX series; each of five trials waits for X to sound, guesses, waits for
    // currentX to return to -1 and asks for the next X with N.
    g.key(KeyEvent.VK_X, 'x', 0);
    for (int trial = 0; trial < 5; trial++) {
      Gui.waitFor(() -> g.playing() >= 0, "X to play");
      int x = (Integer) g.state("currentX");
      if (trial == 0) {
        g.key(KeyEvent.VK_1, '!', SHIFT_DOWN_MASK); // Shift+1 chooses row A
      } else {
        // Letter key codes are consecutive, so VK_A + x with Shift picks X's own row, a right
        // guess.
        g.key(KeyEvent.VK_A + x, (char) ('A' + x), SHIFT_DOWN_MASK);
      }
      Gui.waitFor(() -> (Integer) g.state("currentX") == -1, "the guess");
      g.key(KeyEvent.VK_N, 'n', 0);
    }
    Gui.waitFor(() -> g.playing() >= 0, "X to play");
    // R shows the results with five trials; pressed again it hides them, and Shift+R then asks to
    // end the series: No keeps it running, Yes ends it.
    g.key(KeyEvent.VK_R, 'r', 0);
    assertTrue(g.results().startsWith("Completed trials: 5\nNumber correct: "), g.results());
    g.key(KeyEvent.VK_R, 'r', 0);
    g.key(KeyEvent.VK_R, 'R', SHIFT_DOWN_MASK);
    assertTrue(g.answer("No").startsWith(">4 tests complete, but results not visible."));
    assertTrue((Boolean) g.state("inABXSeries"));
    g.key(KeyEvent.VK_R, 'R', SHIFT_DOWN_MASK);
    g.answer("Yes");
    assertFalse((Boolean) g.state("inABXSeries"));

    // S enters a shootout; Shift+B picks B, which ends the round, and N starts the next one with
    // one shootout counted.
    g.key(KeyEvent.VK_S, 's', 0);
    assertTrue((Boolean) g.state("inShootout"));
    g.key(KeyEvent.VK_B, 'b', 0);
    g.waitPlaying(1);
    g.key(KeyEvent.VK_B, 'B', SHIFT_DOWN_MASK);
    Gui.waitFor(() -> !(Boolean) g.state("inShootout"), "the choice");
    g.key(KeyEvent.VK_N, 'n', 0);
    assertTrue((Boolean) g.state("inShootout"));
    assertTrue(g.results().contains("Completed shootouts: 1"), g.results());
  }

  @Test
  void stopAfterAShootoutDroppedAnEmptyRow() throws Exception {
    // Exceptions on the event thread are gathered rather than printed, and the test fails if any
    // arrive while playback stops after the rows changed.
    List<Throwable> errors = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler printing = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e)); // what the event thread throws
    startWithTwoFiles(ABX23.class, 3);
    g.click("Add row...");
    g.choose(Gui.tone(dir, "c.wav", 550, 3));
    Gui.waitFor(() -> g.rows() == 3 && "c.wav".equals(g.rowText(0, 2)), "row C");
    g.click(g.rowButton(1, 1));
    // Row B gets an unreadable file while row C plays; the shootout then removes row B, so the row
    // that was playing has moved when Space stops playback.
    g.choose(Gui.text(dir, "bad.wav", "no audio"));
    Gui.waitFor(() -> "(Could not read file)".equals(g.rowText(0, 1)), "the error text");
    g.key(KeyEvent.VK_C, 'c', 0);
    g.waitPlaying(2);
    g.key(KeyEvent.VK_S, 's', 0); // the shootout drops row B, so C's row is gone
    Gui.waitFor(() -> g.rows() == 2, "the shootout");
    g.key(KeyEvent.VK_SPACE, ' ', 0);
    // The previous handler is put back before the assertion, so it is restored whether or not
    // errors were gathered.
    Thread.setDefaultUncaughtExceptionHandler(printing);
    assertEquals(List.of(), errors);
  }

  /**
   * Waits until player A is within 0.4 s of the given second.
   */
  private void at(double seconds) {
    Gui.waitFor(() -> Math.abs(g.seconds(0) - seconds) < 0.4, "A at " + seconds + " s");
  }

  /**
   * Reads the slider on the event thread through Gui.onEdt, on the 0 to 999999 scale the
   * assertions above use.
   */
  private int slider(String name) {
    return Gui.onEdt(() -> ((JSlider) Gui.get(g.frame, name)).getValue());
  }
}
