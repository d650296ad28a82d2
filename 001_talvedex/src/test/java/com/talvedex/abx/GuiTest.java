package com.talvedex.abx;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A test that opens one program window and closes it afterwards. */
public abstract class GuiTest {
  private static final PrintStream STDOUT = System.out;
  @TempDir
  public Path dir;
  public Gui g;

  @AfterEach
  public void closeWindow() throws Exception {
    System.setOut(STDOUT);
    if (g != null) {
      g.close();
    }
  }

  /** Starts the program and loads a.wav (440 Hz) into row A and b.wav (660 Hz) into row B. */
  public void startWithTwoFiles(Class<?> program, double seconds) throws Exception {
    g = Gui.start(program);
    g.load(0, Gui.tone(dir, "a.wav", 440, seconds));
    g.load(1, Gui.tone(dir, "b.wav", 660, seconds));
  }

  /** Where ABX23 looks for config.txt and a fileset to open: two directories above its code. */
  public static Path home() throws Exception {
    return Path.of(ABX23.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent();
  }

  /** Collects what the program prints from now on. */
  public ByteArrayOutputStream captureStdout() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    return out;
  }
}
