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

  /** Collects what the program prints from now on. */
  public ByteArrayOutputStream captureStdout() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    return out;
  }
}
