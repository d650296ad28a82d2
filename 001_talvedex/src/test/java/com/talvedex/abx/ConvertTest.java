/*
 * Loads a FLAC and an MP3 sample and finds each row's temporary WAV through its tmpfile field. It
 * records both playing at 440 Hz, then checks that each WAV is deleted when its row gets another
 * file, when the row is removed and when the window closes.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import org.junit.jupiter.api.Test;

/** FLAC and MP3 files play through temporary WAV files, which go with their rows and on close. */
class ConvertTest extends GuiTest {

  @Test
  void convertsAndCleansUp() throws Exception {
    g = Gui.start(ABX23.class);
    g.load(0, Gui.sample(dir, "tone.flac"));
    g.load(1, Gui.sample(dir, "tone.mp3"));
    File flacWav = tmpfile(0);
    File mp3Wav = tmpfile(1);
    // With the shipped config, temporary WAVs go to java.io.tmpdir.
    assertEquals(new File(System.getProperty("java.io.tmpdir")), flacWav.getParentFile());
    assertTrue(flacWav.isFile() && mp3Wav.isFile());
    for (int row = 0; row < 2; row++) {
      Process rec = Gui.record(dir.resolve("rec.raw"));
      g.click(g.rowButton(3, row));
      g.waitPlaying(row);
      Gui.sleep(600);
      g.stop();
      assertEquals(440, Gui.pitch(rec, dir.resolve("rec.raw")), 20);
    }

    g.load(0, Gui.tone(dir, "a.wav", 440, 1));
    assertFalse(flacWav.exists());
    // Column 6 is a remove button; removing row 1 leaves a single row.
    g.click(g.rowButton(6, 1));
    Gui.waitFor(() -> g.rows() == 1, "the row to go");
    assertFalse(mp3Wav.exists());
    g.click("Add row...");
    g.choose(Gui.sample(dir, "tone.flac"));
    Gui.waitFor(() -> g.rows() == 2 && "tone.flac".equals(g.rowText(0, 1)), "the converted file");
    File again = tmpfile(1);
    assertTrue(again.isFile());
    // The window's closing listeners are called directly and the frame is then disposed, since
    // closing the window for real ends the JVM.
    Gui.onEdt(() -> {
      for (WindowListener l : g.frame.getWindowListeners()) {
        l.windowClosing(new WindowEvent(g.frame, WindowEvent.WINDOW_CLOSING));
      }
      g.frame.dispose();
      return null;
    });
    g = null; // JavaFX has ended with the window
    assertFalse(again.exists());
  }

  private File tmpfile(int row) {
    return new File((String) Gui.get(g.row(row), "tmpfile"));
  }
}
