package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The row's file button opens a chooser and loads the chosen file. */
class LoadTest extends GuiTest {

  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void loadsAChosenFileAndFlagsAnUnreadableOne(Class<?> program) throws Exception {
    g = Gui.start(program);
    g.load(0, Gui.tone(dir, "a.wav", 440, 10));
    assertEquals(List.of("A", "B"), g.labels());

    // a file loaded into the playing row replaces it, and nothing goes on playing
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    g.load(0, Gui.tone(dir, "c.wav", 660, 10));
    Process rec = Gui.record(dir.resolve("rec.raw"));
    Gui.sleep(700);
    assertEquals(0, Gui.pitch(rec, dir.resolve("rec.raw")));

    // so does an unreadable one, which the row flags
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);
    g.click(g.rowButton(1, 0));
    g.choose(Gui.text(dir, "b.wav", "no audio here"));
    Gui.waitFor(() -> {
      if (Gui.dialogShowing()) {
        g.answer(null); // ABX23 may report the failed conversion first
      }
      return "(Could not read file)".equals(g.rowText(0, 0));
    }, "the error text");
    g.click(g.rowButton(3, -1)); // stop
    rec = Gui.record(dir.resolve("rec2.raw"));
    Gui.sleep(700);
    assertEquals(0, Gui.pitch(rec, dir.resolve("rec2.raw")));
  }
}
