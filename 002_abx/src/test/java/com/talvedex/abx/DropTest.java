/*
 * Drops tone files onto ABX22 and ABX23: one file on a row's cell replaces that row and leaves
 * nothing playing, several on a cell are inserted there, and a drop on the frame appends a row.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Drag and drop: one file replaces the row it lands on, several are inserted. */
class DropTest extends GuiTest {

  @ParameterizedTest
  @ValueSource(classes = {ABX22.class, ABX23.class})
  void dropsFilesIntoRows(Class<?> program) throws Exception {
    g = Gui.start(program);
    g.load(0, Gui.tone(dir, "a.wav", 440, 10));
    g.click(g.rowButton(3, 0));
    g.waitPlaying(0);

    g.drop(g.cell(0, 0), Gui.tone(dir, "c.wav", 660, 1));
    Gui.waitFor(() -> "c.wav".equals(g.rowText(0, 0)), "the dropped file");
    Process rec = Gui.record(dir.resolve("rec.raw"));
    Gui.sleep(700);
    assertEquals(0, Gui.pitch(rec, dir.resolve("rec.raw")), "nothing plays on");

    // d.wav and e.wav take row A's place ahead of c.wav, and f.wav goes after it, giving d, e, c,
    // f relabelled A to D.
    g.drop(g.cell(0, 0), Gui.tone(dir, "d.wav", 550, 1), Gui.tone(dir, "e.wav", 770, 1));
    g.drop(g.frame, Gui.tone(dir, "f.wav", 880, 1));
    Gui.waitFor(() -> g.rows() == 4 && "f.wav".equals(g.rowText(0, 3)), "the dropped files");
    assertEquals(List.of("d.wav", "e.wav", "c.wav", "f.wav"),
        List.of(g.rowText(0, 0), g.rowText(0, 1), g.rowText(0, 2), g.rowText(0, 3)));
    assertEquals(List.of("A", "B", "C", "D"), g.labels());
  }
}
