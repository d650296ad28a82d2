/*
 * One test sets gains, an offset and the sliders, then saves with save all. It checks the written
 * text, the overwrite question and the full-paths option, then loads the fileset back by button,
 * by the O key and by dropping it. The other test drops malformed filesets and compares the last
 * paragraph of each error, while c.wav in row 0 shows that a rejected fileset leaves the rows
 * alone.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

/** "save all" and "load all" bring back the files, gains, offsets and slider positions. */
class FilesetTest extends GuiTest {

  @Test
  void savesAndLoadsFilesets() throws Exception {
    startWithTwoFiles(ABX23.class, 3);
    File a = dir.resolve("a.wav").toFile();
    g.type(7, 0, "-6");
    g.type(8, 1, "0.5");
    g.slide("endSlider", 900000);
    g.slide("startSlider", 600000);
    File set = dir.resolve("set.abx").toFile();
    g.click("save all");
    g.choose(set);
    String saved = Files.readString(set.toPath());
    // A gain of -6 dB is saved as a linear factor: 10^(-6/20) = 0.50119, which the check matches
    // by its first digits.
    assertTrue(saved.contains("version:2.43\nstart_slider:600000\nend_slider:900000\nfullpaths:true\nfilepath:" + a
        + "\ngaindb:0.501"), saved);

    g.type(7, 0, "-3");
    g.click("save all");
    g.choose(set);
    // Cancel leaves the earlier file as it was; only Overwrite writes the -3 dB gain, 10^(-3/20) =
    // 0.70795.
    assertEquals("A file by that name already exists! Overwrite?", g.answer("Cancel"));
    assertEquals(saved, Files.readString(set.toPath()));
    g.click("save all");
    g.choose(set);
    g.answer("Overwrite");
    assertTrue(Files.readString(set.toPath()).contains("gaindb:0.707"));

    g.click("save all");
    // The full-paths checkbox sits inside the chooser, so it is cleared while the chooser is open,
    // before a file is chosen.
    JFileChooser fc = Gui.waitForDialogWith(JFileChooser.class);
    Gui.onEdt(() -> {
      Gui.find(fc, JCheckBox.class, null).setSelected(false); // "save full paths to audio files"
      return null;
    });
    g.choose(dir.resolve("names.abx").toFile());
    assertTrue(Files.readString(dir.resolve("names.abx")).contains("fullpaths:false\nfilepath:a.wav\n"));

    // change everything, then load the first fileset back
    g.slide("startSlider", 0);
    g.slide("endSlider", 200000);
    g.load(0, Gui.tone(dir, "c.wav", 550, 3));
    g.click("load all");
    g.choose(set);
    Gui.waitFor(() -> "a.wav".equals(g.rowText(0, 0)), "the fileset");
    // The -3.00 gain comes from the overwritten file, and row 1 keeps the 0.5 s offset typed
    // earlier.
    assertEquals(List.of("-3.00", "0.000", "b.wav", "0.00", "0.500"),
        List.of(g.rowText(7, 0), g.rowText(8, 0), g.rowText(0, 1), g.rowText(7, 1), g.rowText(8, 1)));
    assertEquals(600000, ((JSlider) Gui.get(g.frame, "startSlider")).getValue());
    assertEquals(900000, ((JSlider) Gui.get(g.frame, "endSlider")).getValue());

    // Row 0 gets c.wav again before each load, so a.wav showing there proves that this particular
    // load worked.
    g.load(0, Gui.tone(dir, "c.wav", 550, 3));
    g.key(KeyEvent.VK_O, 'o', 0);
    g.choose(dir.resolve("names.abx").toFile());
    Gui.waitFor(() -> "a.wav".equals(g.rowText(0, 0)), "the fileset by O");
    g.load(0, Gui.tone(dir, "c.wav", 550, 3));
    g.drop(g.frame, set);
    Gui.waitFor(() -> "a.wav".equals(g.rowText(0, 0)), "the dropped fileset");
  }

  @Test
  void rejectsMalformedFilesets() throws Exception {
    g = Gui.start(ABX23.class);
    File a = Gui.tone(dir, "a.wav", 440, 2);
    Gui.tone(dir, "b.wav", 660, 2);
    g.load(0, Gui.tone(dir, "c.wav", 550, 2));
    String head = "version:2.43\nstart_slider:0\nend_slider:999999\nfullpaths:true\n";
    String file = "filepath:" + a + "\ngaindb:1.0\noffsetsecs:0.0\n";
    // The comment and blank line at the top are accepted; the blank line after the header is what
    // fails.
    assertEquals("Error #1", rejected("# ok here\n\n" + head + "\n" + file));
    // An empty value, a missing offsetsecs, a filepath with nothing after it, and a start slider
    // at the end slider's value each give their own error number.
    assertEquals("Error #2", rejected(head.replace("start_slider:0", "start_slider: ") + file));
    assertEquals("Error #3", rejected(head + "filepath:" + a + "\ngaindb:1.0\n"));
    assertEquals("Error #4", rejected(head + file + "filepath:" + a + "\n"));
    assertEquals("Error #5", rejected(head.replace("start_slider:0", "start_slider:999999") + file));
    // A value with a space before the number fails to parse, while an empty value gives Error #2.
    assertTrue(rejected(head.replace("start_slider:0", "start_slider: 5") + file).startsWith("Exception trying to parse"));
    assertTrue(rejected(head.replace("2.43", "2.44") + file).startsWith("Sorry -- that file appears to be from a more recent version."));
    assertTrue(rejected(head + file.replace("a.wav", "gone.wav")).startsWith("Sorry -- couldn't find any of the files"));
    assertEquals("c.wav", g.rowText(0, 0)); // up to here the loaded files stay
    Gui.text(dir, "noise.wav", "no audio");
    assertEquals("Error #6", rejected(head + file.replace("a.wav", "noise.wav")));

    // the simple syntax: one file per line, by full path or relative to the fileset
    g.drop(g.frame, Gui.text(dir, "simple.abx", "# comment\n\nfileabs:" + a + "\nfilerel:b.wav\n"));
    Gui.waitFor(() -> "b.wav".equals(g.rowText(0, 1)), "the simple fileset");
    assertEquals("a.wav", g.rowText(0, 0));
    assertFalse(((JCheckBox) Gui.get(g.frame, "cbxSaveFilePaths")).isSelected());
  }

  /** Drops a fileset with this text and returns the last line of the error it shows. */
  private String rejected(String text) throws Exception {
    g.drop(g.frame, Gui.text(dir, "bad.abx", text));
    String[] message = g.answer(null).split("\n\n");
    return message[message.length - 1];
  }
}
