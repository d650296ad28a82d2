package com.talvedex.abx;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A test that opens one program window and closes it afterwards. */
public abstract class GuiTest {
  @TempDir
  public Path dir;
  public Gui g;

  @AfterEach
  public void closeWindow() throws Exception {
    if (g != null) {
      g.close();
    }
  }
}
