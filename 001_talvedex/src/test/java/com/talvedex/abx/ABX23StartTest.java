/*
 * Starts ABX23 through its main, once with a fileset path as the argument and once with none, and
 * reads the loaded rows back from the window's grid. The fields dir and g and the methods home and
 * captureStdout are inherited from GuiTest.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** ABX23's start: the version check offline, and the fileset it opens at start. */
class ABX23StartTest extends GuiTest {
  @Test
  void opensTheFilesetGivenAsFirstArgument() throws Exception {
    File a = Gui.tone(dir, "a.wav", 440, 2);
    File b = Gui.tone(dir, "b.wav", 660, 2);
    File set = Gui.text(dir, "set.abx", "# comment\n\nversion:2.43\nstart_slider:0\nend_slider:999999\nfullpaths:true\n"
        + "filepath:" + a + "\ngaindb:0.5\noffsetsecs:0.25\nfilepath:" + b + "\ngaindb:1.0\noffsetsecs:0.0\n");
    // Output is captured before the start, so the version check's line printed by main ends up in
    // it.
    ByteArrayOutputStream out = captureStdout();
    g = Gui.start(ABX23.class, set.getPath());
    assertEquals(2, g.rows());
    assertEquals("a.wav", g.rowText(0, 0));
    // gaindb 0.5 is shown in decibels: 20 × log10(0.5) = -6.0206, printed as -6.02.
    assertEquals("-6.02", g.rowText(7, 0));
    assertEquals("0.250", g.rowText(8, 0));
    assertEquals("b.wav", g.rowText(0, 1));
    // offline, the version check says so in one line
    assertEquals(1, out.toString().lines().filter(l -> l.contains("checking for latest version")).count(), out.toString());
  }

  @Test
  void opensTheFirstFilesetInItsDirectory() throws Exception {
    File a = Gui.tone(dir, "a.wav", 440, 2);
    Path set = Files.writeString(home().resolve("start-test.abx"), "fileabs:" + a + "\n");
    // The fileset is deleted even when the start fails. Gui.start waits for main to finish, so the
    // fileset has already been read by then.
    try {
      g = Gui.start(ABX23.class);
    } finally {
      Files.delete(set);
    }
    assertEquals("a.wav", g.rowText(0, 0));
    assertEquals(1, g.rows());
  }
}
