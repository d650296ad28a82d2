package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** A file changed on disk is offered for reload; "Ignore" is remembered for that change. */
class ReloadTest extends GuiTest {

  @Test
  void offersToReloadChangedFiles() throws Exception {
    startWithTwoFiles(ABX23.class, 2);
    File a = dir.resolve("a.wav").toFile();

    change(a, 3, 10);
    g.click(g.rowButton(3, 1));
    assertTrue(g.answer("Ignore").startsWith("The following file has changed on disk"));
    g.waitPlaying(1);
    g.stop(); // the same change is not offered again
    assertFalse(Gui.dialogShowing());

    change(a, 4, 20);
    g.click("Start AB*X");
    assertTrue(g.answer("Yes").endsWith(a.getPath()));
    Gui.waitFor(() -> g.playing() >= 0, "X to play");
    assertEquals(4.0, g.player(0).getMedia().getDuration().toSeconds(), 0.01);
    g.stop(); // the check is skipped while something plays

    change(a, 5, 30);
    g.click("Start Shootout");
    g.answer("Yes"); // end the ABX test
    g.answer("Yes");
    Gui.waitFor(() -> "(In Shootout)".equals(g.textOf("btnShootout")), "the shootout");
    // the rows are shuffled now: a.wav holds 5 s and b.wav 2 s
    assertEquals(7.0, g.player(0).getMedia().getDuration().toSeconds() + g.player(1).getMedia().getDuration().toSeconds(), 0.01);
  }

  private static void change(File f, double seconds, int later) throws Exception {
    Gui.tone(f.getParentFile().toPath(), f.getName(), 550, seconds);
    assertTrue(f.setLastModified(System.currentTimeMillis() + later * 1000L));
  }
}
