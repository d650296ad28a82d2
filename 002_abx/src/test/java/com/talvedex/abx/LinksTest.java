/*
 * Clicks donate and get latest in each listed program and checks that their two URLs reach the
 * XDG_OPEN_LOG file, one per line, in that order.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** "donate" and "get latest" open their pages in the browser (xdg-open here). */
class LinksTest extends GuiTest {

  @ParameterizedTest
  @MethodSource("com.talvedex.abx.StartTest#programs")
  void opensTheWebPages(Class<?> program) throws Exception {
    Path log = Path.of(System.getenv("XDG_OPEN_LOG"));
    Files.deleteIfExists(log);
    g = Gui.start(program);
    g.click("donate");
    Gui.waitFor(() -> Files.exists(log), "the browser");
    g.click("get latest");
    Gui.waitFor(() -> lines(log).size() == 2, "the browser");
    assertEquals(List.of(Gui.get(g.frame, "donateURL"), Gui.get(g.frame, "websiteURL")), lines(log));
  }

  /**
   * Rethrows a read failure unchecked so the call fits inside the waitFor lambda.
   */
  static List<String> lines(Path log) {
    try {
      return Files.readAllLines(log);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
