package com.talvedex.abx;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.media.MediaPlayer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * Drives a program's window the way a user does: its main, its buttons, keys and dialogs.
 * Reflection is used only to look at what the window shows (rows, players, which row is X).
 */
public final class Gui {
  public final JFrame frame;

  private Gui(JFrame frame) {
    this.frame = frame;
  }

  /** Runs the program's main on its own thread, as a user's start does, and waits for its window. */
  public static Gui start(Class<?> program, String... args) throws Exception {
    return start(program, true, args);
  }

  /** With waitForMain, also waits for ABX23's main to finish its start (config, fileset, version check). */
  public static Gui start(Class<?> program, boolean waitForMain, String... args) throws Exception {
    // A program's main builds its window on its own thread, after queueing its JavaFX start on
    // the event thread and switching to a new Nimbus; the two threads then race to fill in Nimbus's
    // styles (seen as exceptions on second starts in one JVM). From the second start on, JavaFX
    // runs already, so the event thread holds the queued work until the window shows.
    CountDownLatch shown = new CountDownLatch(1);
    if (fxRunning()) {
      SwingUtilities.invokeLater(() -> {
        try {
          shown.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      });
    }
    AtomicReference<Throwable> failed = new AtomicReference<>();
    Thread t = new Thread(() -> {
      try {
        program.getMethod("main", String[].class).invoke(null, (Object) args);
      } catch (Exception e) {
        failed.set(e.getCause());
      }
    }, "main");
    t.setDaemon(true);
    t.start();
    AtomicReference<JFrame> found = new AtomicReference<>();
    try {
      waitFor(() -> {
        if (failed.get() != null) {
          throw new AssertionError("main failed", failed.get());
        }
        for (Frame f : Frame.getFrames()) {
          if (program.isInstance(f) && f.isShowing()) {
            found.set((JFrame) f);
          }
        }
        return found.get() != null;
      }, "the window of " + program.getSimpleName());
    } finally {
      shown.countDown();
    }
    waitFor(Gui::fxRunning, "JavaFX");
    Gui gui = new Gui(found.get());
    if (waitForMain) {
      t.join(30000);
    }
    gui.sync();
    return gui;
  }

  private static boolean fxRunning() {
    try {
      Platform.runLater(() -> { });
      return true;
    } catch (IllegalStateException notYet) {
      return false;
    }
  }

  public void close() throws Exception {
    // ABX23's time label thread outlives a disposed window (closing for real ends the JVM); it
    // ends when interrupted, so that it leaves the next window of this JVM alone
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement e : t.getStackTrace()) {
        if (e.getClassName().endsWith("$TimeUpdateThread")) {
          t.interrupt();
        }
      }
    }
    onEdt(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          w.dispose();
        }
      }
      for (int i = 0; i < rows(); i++) {
        MediaPlayer p = player(i);
        if (p != null) {
          p.dispose(); // a stop would let a looping program restart it
        }
      }
      frame.dispose();
      return null;
    });
  }

  // ---- waiting and the event thread

  public static void waitFor(BooleanSupplier condition, String what) {
    waitFor(condition, 20000, what);
  }

  public static void waitFor(BooleanSupplier condition, long ms, String what) {
    long end = System.currentTimeMillis() + ms;
    while (true) {
      try {
        if (condition.getAsBoolean()) {
          return;
        }
      } catch (RuntimeException notYet) {
        // the window may be rebuilding its rows
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(50);
    }
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T> T onEdt(Callable<T> c) {
    if (SwingUtilities.isEventDispatchThread()) {
      try {
        return c.call();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    AtomicReference<T> r = new AtomicReference<>();
    AtomicReference<Exception> ex = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> {
        try {
          r.set(c.call());
        } catch (Exception e) {
          ex.set(e);
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (ex.get() != null) {
      throw new RuntimeException(ex.get());
    }
    return r.get();
  }

  /** Returns once the events queued so far have run (a modal dialog still lets this through). */
  public void sync() {
    onEdt(() -> null);
  }

  /** Clicks without waiting for what the click opens, as a modal dialog would block. */
  public void click(AbstractButton b) {
    SwingUtilities.invokeLater(b::doClick);
    sync();
  }

  public void click(String text) {
    click(button(text));
  }

  /**
   * Presses stop until nothing plays. ABX23's player status listener, on the JavaFX thread, can
   * restart X just as stop is pressed on the event thread; then a second press stops it, as a user
   * would press again.
   */
  public void stop() {
    for (int press = 1; ; press++) {
      click(rowButton(3, -1));
      try {
        waitFor(() -> playing() == -1, 2000, "playback to stop");
        return;
      } catch (AssertionError stillPlaying) {
        if (press == 3) {
          throw stillPlaying;
        }
      }
    }
  }

  /** Sends a key press as the keyboard does to the results pane, which holds the focus. */
  public void key(int keyCode, char keyChar, int modifiers) {
    key(find(frame, JTextPane.class, null), keyCode, keyChar, modifiers);
  }

  public void key(Component target, int keyCode, char keyChar, int modifiers) {
    SwingUtilities.invokeLater(() -> target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), modifiers, keyCode, keyChar)));
    sync();
  }

  public void wheel(Component target, int rotation, int modifiers) {
    SwingUtilities.invokeLater(() -> target.dispatchEvent(new MouseWheelEvent(target, MouseWheelEvent.MOUSE_WHEEL,
        System.currentTimeMillis(), modifiers, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation)));
    sync();
  }

  /** Moves a slider that a field of the frame holds, as dragging it does. */
  public void slide(String slider, int value) {
    onEdt(() -> {
      ((JSlider) get(frame, slider)).setValue(value);
      return null;
    });
  }

  public double seconds(int row) {
    return player(row).getCurrentTime().toSeconds();
  }

  /** Drops files onto a component, as dragging them from a file manager does. */
  public void drop(Component target, File... files) {
    Transferable t = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.javaFileListFlavor};
      }

      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor);
      }

      public Object getTransferData(DataFlavor flavor) {
        return List.of(files);
      }
    };
    TransferHandler h = target instanceof JFrame ? ((JFrame) target).getTransferHandler() : ((JComponent) target).getTransferHandler();
    SwingUtilities.invokeLater(() -> h.importData(new TransferHandler.TransferSupport(target, t)));
    sync();
  }

  // ---- finding what the window shows

  public JButton button(String text) {
    JButton b = find(frame, JButton.class, text);
    if (b == null) {
      throw new AssertionError("no button " + text);
    }
    return b;
  }

  public String results() {
    return onEdt(() -> find(frame, JTextPane.class, null).getText());
  }

  @SuppressWarnings("unchecked")
  static <T extends Component> T find(Container root, Class<T> type, String text) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && c.isShowing() && (text == null || (c instanceof JButton
          && text.equals(((JButton) c).getText())))) {
        return (T) c;
      }
      if (c instanceof Container) {
        T t = find((Container) c, type, text);
        if (t != null) {
          return t;
        }
      }
    }
    return null;
  }

  /** The widget in a file row's grid cell: 0 name, 1 load, 3 play, 4 choose, 5/6 remove, 7 gain, 8 offset. */
  public Component cell(int column, int row) {
    return onEdt(() -> {
      Container panel = (Container) get(frame, "fileRowsPanel");
      GridBagLayout gbl = (GridBagLayout) panel.getLayout();
      for (Component c : panel.getComponents()) {
        if (gbl.getConstraints(c).gridx == column && gbl.getConstraints(c).gridy == row + 1) {
          return c;
        }
      }
      return null;
    });
  }

  public JButton rowButton(int column, int row) {
    return (JButton) cell(column, row);
  }

  public String rowText(int column, int row) {
    return onEdt(() -> {
      Component c = cell(column, row);
      return c instanceof JButton ? ((JButton) c).getText() : ((JTextComponent) c).getText();
    });
  }

  public boolean isABX23() {
    return frame instanceof ABX23;
  }

  /** Loads a file into a row through its file button and the chooser. */
  public void load(int row, File f) {
    click(rowButton(1, row));
    choose(f);
    waitFor(() -> f.getName().equals(rowText(0, row)), f.getName() + " in row " + row);
  }

  /** Types into a field and presses Enter. */
  public void type(int column, int row, String text) {
    JTextField field = (JTextField) cell(column, row);
    onEdt(() -> {
      field.setText(text);
      field.postActionEvent();
      return null;
    });
  }

  /** Leaves a field, as clicking elsewhere does. */
  public void leave(int column, int row) {
    Component field = cell(column, row);
    onEdt(() -> {
      for (FocusListener l : field.getFocusListeners()) {
        l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
      }
      return null;
    });
  }

  /** The text of a label or button that a field of the frame holds. */
  public String textOf(String field) {
    return onEdt(() -> {
      Object c = get(frame, field);
      return c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText();
    });
  }

  public int rows() {
    return onEdt(() -> ((List<?>) get(frame, "aafs")).size());
  }

  public Object row(int i) {
    return onEdt(() -> ((List<?>) get(frame, "aafs")).get(i));
  }

  public MediaPlayer player(int row) {
    return (MediaPlayer) get(row(row), "player");
  }

  public Object state(String field) {
    return onEdt(() -> get(get(frame, "hist"), field));
  }

  public void waitPlaying(int row) {
    waitFor(() -> player(row) != null && player(row).getStatus() == MediaPlayer.Status.PLAYING,
        "row " + row + " to play");
  }

  /** The row whose player plays, or -1. */
  public int playing() {
    for (int i = 0; i < rows(); i++) {
      MediaPlayer p = player(i);
      if (p != null && p.getStatus() == MediaPlayer.Status.PLAYING) {
        return i;
      }
    }
    return -1;
  }

  public void waitSilent() {
    waitFor(() -> playing() == -1, "playback to stop");
  }

  public static Object get(Object o, String name) {
    try {
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (f.getName().equals(name)) {
            f.setAccessible(true);
            return f.get(o);
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    throw new AssertionError("no field " + name);
  }

  // ---- dialogs

  /** The first component of that type in a showing dialog, or null. */
  private static <T extends Component> T inDialog(Class<T> type) {
    return onEdt(() -> {
      for (Window w : Window.getWindows()) {
        T t = w instanceof JDialog && w.isShowing() ? find(((JDialog) w).getContentPane(), type, null) : null;
        if (t != null) {
          return t;
        }
      }
      return null;
    });
  }

  /** Waits for a dialog showing a component of that type (a JFileChooser, a JOptionPane) and returns it. */
  public static <T extends Component> T waitForDialogWith(Class<T> type) {
    AtomicReference<T> found = new AtomicReference<>();
    waitFor(() -> {
      found.set(inDialog(type));
      return found.get() != null;
    }, "a dialog with a " + type.getSimpleName());
    return found.get();
  }

  /** Picks a file in the open file chooser; a file that does not exist is handed on as typed. */
  public void choose(File f) {
    JFileChooser fc = waitForDialogWith(JFileChooser.class);
    onEdt(() -> {
      fc.setSelectedFile(f);
      fc.approveSelection();
      return null;
    });
    sync();
  }

  public void cancelChooser() {
    JFileChooser fc = waitForDialogWith(JFileChooser.class);
    onEdt(() -> {
      fc.cancelSelection();
      return null;
    });
    sync();
  }

  /** Answers the showing option dialog with the button of that text (null: OK) and returns its message. */
  public String answer(String option) {
    JOptionPane pane = waitForDialogWith(JOptionPane.class);
    String message = onEdt(() -> String.valueOf(pane.getMessage()));
    onEdt(() -> {
      pane.setValue(option == null ? Integer.valueOf(JOptionPane.OK_OPTION) : option);
      return null;
    });
    sync();
    return message;
  }

  public static boolean dialogShowing() {
    return inDialog(JOptionPane.class) != null;
  }

  // ---- input audio

  /** Copies one of the test's sample files (tone.flac, tone.mp3: 1 s of 440 Hz) into a folder. */
  public static File sample(Path dir, String name) throws Exception {
    Path f = dir.resolve(name);
    if (!Files.exists(f)) {
      Files.copy(Gui.class.getResourceAsStream("/audio/" + name), f);
    }
    return f.toFile();
  }

  /** Writes a 16-bit mono PCM WAV of a sine tone. */
  public static File tone(Path dir, String name, double hz, double seconds) throws Exception {
    int rate = 22050;
    int n = (int) (rate * seconds);
    byte[] b = new byte[n * 2];
    for (int i = 0; i < n; i++) {
      short s = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000);
      b[2 * i] = (byte) s;
      b[2 * i + 1] = (byte) (s >> 8);
    }
    File f = dir.resolve(name).toFile();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(rate, 16, 1, true, false), n),
        AudioFileFormat.Type.WAVE, f);
    return f;
  }

  /** Starts recording what the PulseAudio null sink plays (22050 Hz mono) into a file. */
  public static Process record(Path file) throws Exception {
    Process p = new ProcessBuilder("parec", "-d", "auto_null.monitor", "--raw", "--format=s16le",
        "--rate=22050", "--channels=1", "--latency-msec=20").redirectOutput(file.toFile()).start();
    waitFor(() -> file.toFile().length() > 4410, "the recording to start");
    return p;
  }

  /** Ends a recording and returns the frequency of its loud 10 ms windows, by counting zero crossings; 0 if silent. */
  public static double pitch(Process recording, Path file) throws Exception {
    sleep(300);
    recording.destroy();
    recording.waitFor();
    byte[] b = Files.readAllBytes(file);
    short[] s = new short[b.length / 2];
    for (int i = 0; i < s.length; i++) {
      s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
    }
    int crossings = 0;
    int loud = 0;
    for (int w = 0; w + 221 <= s.length; w += 220) {
      long energy = 0;
      int c = 0;
      for (int i = w; i < w + 220; i++) {
        energy += s[i] * s[i];
        c += (s[i] < 0) != (s[i + 1] < 0) ? 1 : 0;
      }
      if (energy / 220 > 500 * 500) {
        crossings += c;
        loud += 220;
      }
    }
    return loud == 0 ? 0 : crossings / 2.0 / (loud / 22050.0);
  }

  public static File text(Path dir, String name, String content) throws Exception {
    return Files.writeString(dir.resolve(name), content).toFile();
  }

  /** The row buttons that carry text (load labels) in row order. */
  public List<String> labels() {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < rows(); i++) {
      l.add(rowText(1, i));
    }
    return l;
  }
}
