/*
 * Each test overwrites config.txt in home() with its own keys, starts ABX23, and checks what those
 * keys change: the version check, the question asked before converting, the conversion folder, and
 * the error for a malformed line. The shipped text is read before each test and written back after
 * it, so no test sees another test's config.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ABX23 reads config.txt two directories above its code; its keys change the start and the conversion. */
class ConfigTest extends GuiTest {
  private Path config;
  private String shipped;

  @BeforeEach
  void keepTheShippedConfig() throws Exception {
    config = home().resolve("config.txt");
    shipped = Files.readString(config);
  }

  @AfterEach
  void putItBack() throws Exception {
    Files.writeString(config, shipped);
  }

  @Test
  void appliesItsKeys() throws Exception {
    Path tmp = Files.createDirectory(dir.resolve("Tmp Store"));
    // Mixed case, spaces around the key and the value, and an unknown key are all accepted here.
    // The version check is still switched off, as the next assertion shows.
    Files.writeString(config, "# settings\n\n CheckForNewVersionOnStartup : FALSE \nautoconvertaudiofiles:false\n"
        + "unknownkey:1\ntmpstorage:" + tmp + "\n");
    ByteArrayOutputStream out = captureStdout();
    g = Gui.start(ABX23.class);
    assertFalse(out.toString().contains("latest version"), out.toString());
    g.click("get latest");
    assertTrue(g.answer(null).contains("you can modify the config.txt file"));

    // With autoconvertaudiofiles off, loading a FLAC file asks first. Answering Yes converts it
    // into tmpstorage, where the WAV's name has something in front of tone.flac.wav.
    g.click(g.rowButton(1, 0));
    g.choose(Gui.sample(dir, "tone.flac"));
    assertTrue(g.answer("Yes").startsWith("Can't open this file the normal way."));
    Gui.waitFor(() -> "tone.flac".equals(g.rowText(0, 0)), "the converted file");
    assertEquals(1, tmp.toFile().list((d, n) -> n.endsWith("-tone.flac.wav")).length);
  }

  @Test
  void aFullTmpStorageFailsTheConversion() throws Exception {
    Path small = Files.createDirectory(dir.resolve("small"));
    // 16 KiB: the WAV of the 1 s tone does not fit
    assumeTrue(new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=16k", "tmpfs", small.toString())
        .start().waitFor() == 0, "mounting a small file system needs root");
    try {
      Files.writeString(config, "checkfornewversiononstartup:false\nautoconvertaudiofiles:true\ntmpstorage:" + small + "\n");
      g = Gui.start(ABX23.class);
      g.click(g.rowButton(1, 0));
      g.choose(Gui.sample(dir, "tone.flac"));
      // Any dialog shown while converting is answered, since a modal dialog would hold back the
      // row's error text.
      Gui.waitFor(() -> {
        if (Gui.dialogShowing()) {
          g.answer(null);
        }
        return "(Could not read file)".equals(g.rowText(0, 0));
      }, "the error text");
      assertEquals(0, small.toFile().list().length);
    } finally {
      closeWindow();
      g = null;
      new ProcessBuilder("umount", small.toString()).start().waitFor();
    }
  }

  @Test
  void stopsAtALineWithoutAColon() throws Exception {
    Files.writeString(config, "checkfornewversiononstartup:false\nno colon here\nautoconvertaudiofiles:false\n");
    ByteArrayOutputStream out = captureStdout();
    // main is not waited for here, because it shows the Error #11 dialog, which has to be answered
    // first.
    g = Gui.start(ABX23.class, false);
    assertTrue(g.answer(null).endsWith("Error #11"));
    g.load(0, Gui.sample(dir, "tone.flac")); // the key after the bad line was not read: converted without asking
    assertFalse(out.toString().contains("latest version"), out.toString());
  }
}
