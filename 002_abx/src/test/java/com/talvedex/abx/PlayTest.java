package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Play sounds the chosen file at its gain, stop silences it, loop decides what happens at the end. */
class PlayTest extends GuiTest {

  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void playsStopsAndLoops(Class<?> program) throws Exception {
    startWithTwoFiles(program, 2); // a stop in the middle, away from where a loop starts again
    g.type(7, 1, "-6");

    Process rec = Gui.record(dir.resolve("rec.raw"));
    g.click(g.rowButton(3, 1));
    g.waitPlaying(1);
    assertEquals(0.501, g.player(1).getVolume(), 0.001);
    Gui.sleep(800);
    g.click(g.rowButton(3, -1)); // stop
    g.waitSilent();
    assertEquals(660, Gui.pitch(rec, dir.resolve("rec.raw")), 40);

    if (g.isABX23()) {
      g.click(g.rowButton(1, -1)); // its loop starts on
    }
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    g.waitSilent(); // ends by itself at the end of the range
    assertEquals(1, g.player(0).getCycleCount());

    g.click(g.rowButton(1, -1)); // loop on
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    Gui.sleep(2600);
    assertEquals(MediaPlayer.Status.PLAYING, g.player(0).getStatus());
    assertEquals(MediaPlayer.INDEFINITE, g.player(0).getCycleCount());
  }
}
