/*
 * Runs a Swing window for blind listening tests: ABX trials, where one loaded file is secretly
 * picked as X and the user guesses which row it is, and shootouts, where rows are shuffled and the
 * user picks or scores a favourite. Each row is an ABXAudioFile in aafs that owns a JavaFX
 * MediaPlayer, and the Swing handlers play, pause and seek those players while hist (a
 * TestHistory) holds the test state the handlers and the results pane read. The start and end
 * sliders map onto the time overlap of all loaded files after their offsets (the notional fields),
 * and every player's start and stop time is set from that range. Filesets and a config file are
 * read as key:value text, and a file JavaFX cannot open may be converted to a temporary WAV
 * through jFLAC or JLayer. main builds the frame and starts a polling thread for the time display,
 * and it must set sr and the first rows before the window is used.
 */
package com.talvedex.abx;

import com.talvedex.tools.AudioUtils;
import com.talvedex.tools.BinomialDistribution;
import com.talvedex.tools.StringUtils;
import com.talvedex.tools.URLTools;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthSliderUI;

import javazoom.jl.converter.Converter;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;
import org.jflac.util.WavWriter;

/**
 * ABX and shootout listening test tool.
 **/
public class ABX23 extends JFrame implements
  ComponentListener, ActionListener, ChangeListener, MouseWheelListener,
  KeyListener, FocusListener, javafx.beans.value.ChangeListener<MediaPlayer.Status>, Converter.ProgressListener,
  PCMProcessor {

  private static final long serialVersionUID = 10L;

  private static final String programName = "Nightjar ABX/Shootouter";
  private static final String versionString = "2.43";
  /**
   * Exact strings accepted by isSupportedFileVersion when a saved fileset is loaded; a fileset
   * whose version line is not in this list is rejected with fileVersionErrorString.
   */
  private static final String[] supportedFileFormatVersionStrings = {"2.3", "2.31", "2.32", "2.33", "2.34", "2.35", "2.36", "2.37", "2.38", "2.39", "2.40", "2.41", "2.42", "2.43"};
  /**
   * Only the first line fetched from here is used, parsed as a float and compared with
   * versionString in main.
   */
  private static final String currentVersionURL = "https://nightjar-audio.example/abx_current_version.txt";
  private static final String newVersionAvailableString = "A new version of " + programName + " is available. Would you like to go to the website to download it?\n(You can disable this check by changing the config.txt file.)";
  private static final String fetchVersionErrorString = "Could not retrieve the current software version. Network error? STDOUT may have more info.\n(You can disable this check by changing the config.txt file.)";
  private static final String newVersionCheckOptionString = "(If you want to check for new versions on startup, you can modify the config.txt file.)";
  /**
   * Passed to URLTools.fetchURLContentsFirstLine, so a slow or missing network delays startup by
   * at most about this long for the check.
   */
  private static final int versionCheckTimeoutSeconds = 3;
  /**
   * Matched in openConfigFile against each directory entry's name after lowercasing and trimming,
   * so the name must stay lowercase for a match.
   */
  private static final String configFileName = "config.txt";

  private String donateURL = "http://nightjar-audio.example/software/donate";
  private String websiteURL = "http://nightjar-audio.example/software/abx";
  private String contactURL = "http://nightjar-audio.example/contact/";
  private String accuracyString = "Accuracy:";
  private String confidenceString = "Confidence:";
  private String errorLoading = "(Could not read file)";
  private String btnLoadText = "load all";
  private String btnSaveText = "save all";
  private String nothingPlayingTimeFieldText = "00:00.000";
  private String ABXFileExtensionText = "abx";
  /**
   * Offered as the initial name in the fileset save dialog.
   */
  private String defaultFileSaveName = "fileset." + ABXFileExtensionText;
  private String defaultResultsSaveName = "abx_test_results.txt";
  private String fileFilterText = "*." + ABXFileExtensionText + " - Nightjar ABX/Shootouter Filesets";
  private String btnAlertTooltipText = "Toggle a sound effect to indicate whether an ABX guess was correct or incorrect.";
  private String btnLoadTooltip = "Load sets of files, gains, offsets, and slider positions from a saved fileset.";
  private String btnSaveTooltip = "Save the current set of files, gains, offsets, and slider positions.";
  private String directoryErrorString = "That filename is the same as a directory... please choose a different filename!";
  private String fileSaveErrorString = "Sorry -- there was some kind of mysterious error saving the file.";
  /**
   * latestVersionLabelString is a static field, so it is already set when this instance field is
   * initialised even though it is declared further down.
   */
  private String fileVersionErrorString = "Sorry -- that file appears to be from a more recent version. Please update by clicking \"" + latestVersionLabelString + "\".";
  private String fileLoadErrorString = "Sorry -- there was some kind of mysterious error loading that file. Is it corrupt?";
  private String configFileLoadErrorString = "Sorry -- there was some kind of mysterious error loading the config file. Is it corrupt?";
  private String fileNotFoundErrorString = "Sorry -- couldn't find any of the files in that fileset.";
  private String filesetFileMissingErrorString = " file(s) could not be loaded. Is the fileset corrupt?";
  private String fileMissingErrorString = "That file could not be loaded. Does it exist?";
  private String fileSaveOverwriteWarningString = "A file by that name already exists! Overwrite?";
  private String fileSaveCancelString = "Cancel";
  private String fileSaveOverwriteString = "Overwrite";
  private String saveFilePathsString = "save full paths to audio files";
  private String saveFilePathsTooltip = "Un-check this box to save file names without directory paths. (Requires ." + ABXFileExtensionText + " file to be in same directory as all audio files, but enables portability and sharing.)";
  /**
   * Written at the head of every saved fileset; the loader skips leading lines that start with '#'
   * or are blank, so none of this text is read back. sliderMax is a static constant, so its value
   * is available here although declared later.
   */
  private String filesetPreamble = "# " + programName + " saved fileset\n# see " + websiteURL + "\n\n" +
                                   "# version -- version string\n" +
                                   "# start_slider/end_slider -- integer [0.." + sliderMax + "]\n" +
                                   "# fullpaths -- true if full paths are specified, false if just filenames\n\n" +
                                   "# each file has:\n" +
                                   "# filepath -- /path/filename or just filename if fullpaths is false (file paths use seperators depending on OS, e.g. C:\\blah\\blah...)\n" +
                                   "# gaindb -- [0..1] decimal (java double) representing gain value (0 to 1)\n" +
                                   "# offsetsecs -- [0..1] decimal (java double) representing offset in seconds\n\n" +
                                   "# alternate, simpler syntax: just preface each line with \"fileabs:\" or \"filerel:\" and use the full path or relative path, respectively, to the file (and use no other key/value pairs,\n# although comments and empty lines are OK at the head of the file). This will load each of those files\n# with default settings. "+ " This simpler syntax is provided for accessibility reasons.\n\n";
  private String loadFileDialogTitle = "Load ABX Fileset";
  private String saveFileDialogTitle = "Save ABX Fileset";
  private String saveResultsDialogTitle = "Save text file of current test results";
  private String fileLoadButtonTooltip = "Click to load an audio file, or drag and drop.";
  private String chooseButtonText = "choose";
  private String btnAddAdditionalText = "Add row...";
  private String fileLoadButtonStartupText = "load";
  private String btnMaintainPositionText = "keep pos.";
  private String btnMaintainPositionTooltipText = "If enabled, playback will continue from current position when switching files.";
  private String donateLabelString = "donate";
  private static final String latestVersionLabelString = "get latest";
  private String gainLabelString = "gain (dBFS)";
  private String offsetLabelString = "offset (s)";
  /**
   * Gain steps are applied in dB: the stored linear gain is converted to dBFS, stepped, and
   * converted back, so one step always moves the display by 1.0 dB (or 0.1 dB with CTRL).
   */
  private double gainMajorIncrement = 1.0;
  private double gainMinorIncrement = 0.1;
  /**
   * Offset steps in seconds: 0.05 s (50 ms) normally and 0.005 s (5 ms) with CTRL, as the tooltip
   * below shows.
   */
  private double offsetMajorIncrement = 0.05;
  private double offsetMinorIncrement = 0.005;
  private String gainTooltipText = "arrow keys or mousewheel to adjust in " + gainMajorIncrement
    + "dBFS increments; hold CTRL for " + gainMinorIncrement + " increments";
  private String offsetTooltipText = "arrow keys or mousewheel to adjust in "
    + (offsetMajorIncrement * 1000) + "ms increments; hold CTRL for " + (offsetMinorIncrement * 1000) + " increments";
  /**
   * Base scrub step for the ';' and '\'' keys; handleKeySeek multiplies it by 6 when CTRL is held,
   * giving 5 s or 30 s.
   */
  private double keySeekSeconds = 5.0;
  /**
   * Row controls are recognised by their GridBag gridx, so these values must match the gridx used
   * for the same buttons in refreshFileRowsPanel.
   */
  private int loadButtonColumn = 1;
  private int playButtonColumn = 3;
  private int removeButtonColumn = 6;
  private String removeButtonIconPath =             "/icons/file_remove.png";
  private String removeButtonIconHoverPath =        "/icons/file_remove_hover.png";
  private String removeButtonIconClickPath =        "/icons/file_remove_click.png";
  private String playButtonIconPath =               "/icons/play_button.png";
  private String playButtonIconHoverPath =          "/icons/play_button_hover.png";
  private String playButtonIconClickPath =          "/icons/play_button_click.png";
  private String stopButtonIconPath =               "/icons/stop.png";
  private String stopButtonIconHoverPath =          "/icons/stop_hover.png";
  private String stopButtonIconClickPath =          "/icons/stop_click.png";
  private String stopButtonIconDisabledPath =       "/icons/stop_disabled.png";
  /**
   * Icons are loaded from the classpath while the frame is constructed; a missing resource would
   * fail here before the window appears.
   */
  private ImageIcon loopButtonIconInactive =        new ImageIcon(this.getClass().getResource(
      "/icons/loop_inactive.png"));
  private ImageIcon loopButtonIconActive =          new ImageIcon(this.getClass().getResource("/icons/loop_active.png"));
  private ImageIcon alertButtonIconInactive =       new ImageIcon(this.getClass().getResource(
      "/icons/alert_inactive.png"));
  private ImageIcon alertButtonIconActive =         new ImageIcon(this.getClass().getResource(
      "/icons/alert_active.png"));
  /**
   * Gain and offset text fields sit in these grid columns; keyPressed, focusGained, focusLost and
   * mouseWheelMoved all rely on them to know which field raised an event.
   */
  private int gainFieldColumnIndex = 7;
  private int offsetFieldColumnIndex = 8;
  private String startABXString = "Start AB*X";
  private String playNextXString = "Play Next X";
  private String playXAgainString = "Play X Again";
  private String showString = "Show Results";
  private String hideString = "Hide Results";
  private String noTestsYetString = "(none yet)";
  private String noScoringDoneString = "No scoring results recorded.";
  private String resetString = "Reset";
  private String startShootoutString = "Start Shootout";
  private String inShootoutString = "(In Shootout)";
  private String fileInShootoutString = "Shuffled for Shootout";
  private String confirmTestKillString = "A test is currently in process. Reset test results and proceed?";
  /**
   * With results hidden, more than this many completed ABX trials or shootouts makes Reset and
   * drag-and-drop ask before discarding the test.
   */
  private int resetConfirmThreshold = 4;
  private String confirmTestResetString = ">" + resetConfirmThreshold + " tests complete, but results not visible. Reset test and proceed?";
  private String fileChangedString = "The following file has changed on disk -- cancel any test in progress and reload it?\n";
  private String ignoreFileChangedString = "Ignore";
  private String refreshFileChangedString = "Yes";
  private String fileFieldTooltip = "You can drag and drop a file (or files) into slots";
  private String nextShootoutString = "Next Shootout";
  private String inShootoutFileButtonText = "-";
  private String sliderPlayPosText = "current play position:";
  private String sliderStartText = "play start position:";
  private String sliderEndText = "play end position:";
  private String sliderTooltipText = "sliders choose positions within whatever time overlap there is between all files after any offsets are applied.";
  private String sliderButtonTooltipText = "Click to set slider to current time in playing file (if any).";
  private String nullSliderButtonText = nothingPlayingTimeFieldText;
  private String inShootoutGainText = "";
  private String inShootoutOffsetText = "";
  private String resultPaneInitialString = "With ABX testing, a file from a group of nearly-identical files is secretly chosen\n" +
                                           "and played and you try to determine which it is.\n\n" +
                                           "Choose the files above, then use \"" + startABXString + "\" to play one (called \"X\") at random.\n" +
                                           "Click \"" + chooseButtonText + "\" to take a guess. Repeat 15 or so times." +
                                           " Then click \"" + showString + "\".\n\n" +
                                           "You want confidence > ~95% for the accuracy value to be considered meaningful.\n" +
                                           "Comparing the same two files in repeated batches of tests until success makes\n" +
                                           "the results meaningless. Avoid more than ~25 trials for a given pair (fatigue means\naccuracy declines).\n\n" +
                                           "For some more important tips on ABX testing, and for the latest version of\n" +
                                           "the software, click \"" + latestVersionLabelString + "\". If you want to support this software," +
                                           " please\nconsider a donation, no matter how small, and click \"" + donateLabelString + "\". Thanks!";
  private String exceptionString = "Strange problem... please (!) report all of this info at " + contactURL + "\n\n";
  /**
   * waitForDurationValue polls every 50 ms, 20 times per second, so 5 seconds allows 100 polls
   * before giving up.
   */
  private int secondsToWaitForMediaPlayers = 5;

  private String offerConversionString = "Can't open this file the normal way. Should I attempt to losslessly convert it to a usable form?\n(You can make this choice by default in the config.txt file.)";
  private String conversionErrorString = "Could not convert this file to a usable form: ";
  private String conversionNoTmpDirectoryError = "Strange error: can't convert file because there is no temporary directory set. Bad config file?";
  private String conversionProgressDialogString = "Converting file... Stand by...";
  /**
   * Set by converterUpdate while Converter.convert runs on the same call, then read and cleared by
   * attemptConversionLoad to learn whether the MP3 conversion finished.
   */
  private boolean jlayerConversionWorked = false;

  /**
   * Both OS flags are set once in main from the os.name property; openConfigFile and
   * getFirstABXFileInStartDirectory use is_windows to pick the directory level to search.
   */
  private static boolean is_mac_os_x = false;
  private static boolean is_windows = false;
  /**
   * Starts true so that the first focus gain on a gain field is bounced back to the results pane
   * once, instead of selecting the field.
   */
  private boolean ignoreNextFocusGained = true;
  /**
   * One entry per visible row, in row order; a row's index here equals its grid row minus one.
   * Empty rows are kept as entries with readyToPlay false.
   */
  private ArrayList<ABXAudioFile> aafs = new ArrayList<ABXAudioFile>(4);
  private boolean hideResults = true;
  /**
   * Replaced by a fresh TestHistory whenever a test is reset or the mode switches between ABX and
   * shootout, so nothing should keep a reference to an old one.
   */
  private TestHistory hist = null;

  /**
   * Four separate choosers so that audio files, fileset loads, fileset saves and results saves
   * each keep their own directory and filter.
   */
  private final JFileChooser fileChooser = new JFileChooser();
  private final JFileChooser loadFileChooser = new JFileChooser();
  private final JFileChooser saveFileChooser = new JFileChooser();
  private final JFileChooser saveResultsChooser = new JFileChooser();
  /**
   * Shown as an accessory of the save chooser; loadFilesetFromSrc also sets it from the loaded
   * file so a later save keeps the same path style.
   */
  private JCheckBox cbxSaveFilePaths = new JCheckBox(saveFilePathsString, true);

  /* GUI components */
  public JPanel mainPanel = null;
  private JPanel fileRowsPanel = null;
  private JPanel fileRowHeaderPanel = null;
  private JPanel fileHeaderPanel = null;
  private JSplitPane splitPane = null;
  private JScrollPane filesScrollPane = null;
  private JPanel resultsBarsPanel = null;
  private JButton btnAddAdditionalFile = null;
  private JButton btnLoad = null;
  private JButton btnSave = null;
  private JLabel lblCurTime = null;
  private JButton btnMaintainPosition = null;
  private JButton btnStartS = null;
  private JButton btnEndS = null;
  private JProgressBar accuracyBar = null;
  private JProgressBar confidenceBar = null;
  private JButton btnLoop = null;
  private JButton btnStop = null;
  private JButton btnAlert = null;
  private AudioClip alertSuccessPlayer = null;
  private AudioClip alertFailurePlayer = null;
  private String alertSuccessPath = "/audio/alert_success.wav";
  private String alertFailurePath = "/audio/alert_failure.wav";
  private double alertSuccessGain = 0.75;
  private double alertFailureGain = 0.5;
  private JButton btnDonate = null;
  private JButton btnLatest = null;
  private JButton btnPlayX = null;
  private JButton btnShowHideResults = null;
  private JButton btnReset = null;
  private JButton btnShootout = null;
  private JSlider playPosSlider = null;
  private JSlider startSlider = null;
  private JSlider endSlider = null;
  private JTextPane txtpnResults = null;
  private JScrollPane resultsScrollPane = null;

  /**
   * Range of the play position, start and end sliders; a slider value divided by this gives the
   * fraction of the overlap width, e.g. 499999 is almost exactly halfway.
   */
  private static final int sliderMax = 999999;

  // used in scaling filesScrollPane and associated subs
  private int last_scrollpane_width = -1;
  private boolean last_scrollbar_visibility = false;

  // state info
  private boolean loopOn = true;
  private boolean alertOn = false;
  private boolean maintainPosition = true;
  /**
   * These static handlers and menu items are assigned once, in main and in the constructor, and
   * shared by every row rebuilt in refreshFileRowsPanel.
   */
  private static TransferHandler mainTransferHandler = null;
  private static TransferHandler fileRowsTransferHandler = null;
  private static JMenuItem copyMenuItem = null;
  private static JMenuItem selectAllMenuItem = null;

  /**
   * Created in main after the constructor runs; playX and shuffleFileRows draw from it, so neither
   * may run before main sets it.
   */
  private SecureRandom sr = null;
  /**
   * Writer for the FLAC decode in progress; flacDecode sets it and the decoder callbacks
   * processStreamInfo and processPCM write through it.
   */
  public WavWriter wav = null;

  private static int tooltipInitialDelayMs = 400;
  private static int tooltipDismissDelayMs = 10000;
  /**
   * Delay between polls of the time display thread, giving about 50 updates per second.
   */
  private static int timeUpdateSleepMs = 20;

  // these control slider positions to time values
  private double notionalBoundsL = 0.0;
  private double notionalBoundsR = 0.0;
  private double notionalStart = 0.0;
  private double notionalEnd = 0.0;

  // settings that can be changed in the config file
  private boolean checkForNewVersionOnStartup = true;

  /**
   * Set from the config key tmpstorage when present; if it is still null after that and
   * java.io.tmpdir is blank, conversion is refused with Error #13.
   */
  private String tmpDirectoryLocation = null; // falls back to java.io.tmpdir
  private boolean autoConvertAudioFiles = true;

  /**
   * State of the current ABX series or shootout series. answers gets an entry each time a new X is
   * started and choices each time a guess is made, so during a trial answers is one longer than
   * choices. Indexes held here refer to positions in aafs.
   */
  private static class TestHistory {
    int numCorrect = 0;
    float percCorrect = 0;
    double pValue = 1.0;
    /**
     * Index in aafs of the hidden file for the trial awaiting a guess, or -1 between trials.
     */
    int currentX = -1;
    /**
     * Index of the file whose end should trigger a loop restart in changed(); -1 while nothing is
     * meant to loop.
     */
    int currentPlaying = -1;
    int lastPlayed = -1; // lastPlayed must persist even when pause is "true pause" button so that play is sensible.
    /**
     * True only while an X has been played and not yet guessed; inABXSeries stays true across
     * trials until the test is reset or switched to a shootout.
     */
    boolean inABXTest = false;
    boolean inShootout = false;
    boolean inABXSeries = false;
    boolean inShootoutSeries = false;
    /**
     * Set just before a pause made when switching files, and consumed by the next PAUSED or
     * STOPPED event in changed() so that pause is not taken for the end of a loop.
     */
    boolean intentionalPause = false;
    int shootoutsDone = 0;
    boolean lastPlayWasX = false;
    /**
     * Sum of all score slider values across all rows and shootouts; the scoring section of the
     * results appears only when this is above zero.
     */
    int totalScore = 0;
    ArrayList<Integer> choices = new ArrayList<Integer>(0);
    ArrayList<Integer> answers = new ArrayList<Integer>(0);
  }

  /**
   * One row: the chosen file, its player and its settings, plus the row's widgets, which
   * refreshFileRowsPanel recreates on every rebuild. A new object replaces the row whenever a file
   * is loaded into it, so gain and offset go back to their defaults on reload.
   */
  private static class ABXAudioFile {
    /**
     * True only after a Media and MediaPlayer were created for this row; every loop that touches
     * player checks this first.
     */
    boolean readyToPlay = false;
    String URL = "";
    File dir = null;
    /**
     * Disk timestamp when the file was loaded; doChangedFilesRefresh compares it with the current
     * one to offer a reload.
     */
    long lastmodified = Long.MIN_VALUE;
    /**
     * Timestamp the user chose to ignore in the reload prompt, so the same change is not asked
     * about again.
     */
    long ignoreableLastModifiedValue = -1L;
    String fileTextFieldText = "";
    String labelString = null;
    /**
     * Path of the converted WAV when the file needed conversion; removeTempFileIfPresent deletes
     * it when the row is replaced or removed.
     */
    String tmpfile = null;
    private JTextField fileTextField;
    private JTextField txtdb;
    private JTextField txts;
    private JButton btnFileLoadButton = null;
    private JButton btnRemove = null;
    private JButton btnChoose = null;
    private JSlider scoreSlider = null;
    /**
     * Running total of this row's score slider values over completed shootouts.
     */
    private int score = 0;
    /**
     * Linear gain between 0 and 1, shown in dBFS; newGain clamps any value into that range.
     */
    double gain = 1.0;
    /**
     * Seconds by which this file is shifted on the shared timeline; file-local time is notional
     * time minus this value.
     */
    double offsetSecs = 0.0;
    Media media = null;
    MediaPlayer player = null;
    int chosenInShootout = 0;
  }

  @Override
  public void componentShown(ComponentEvent ce) {
  }

  @Override
  public void componentHidden(ComponentEvent ce) {
  }

  @Override
  public void componentMoved(ComponentEvent ce) {
  }

  /**
   * Registered on filesScrollPane in the constructor. The panels are refitted on the first call,
   * on any width change and when the vertical scrollbar appears or disappears, since that changes
   * the usable width.
   */
  @Override
  public void componentResized(ComponentEvent ce) {
    // runs when the scrollpane is resized or its scrollbar visibility changes
    if (last_scrollpane_width == -1 ||
        last_scrollbar_visibility != filesScrollPane.getVerticalScrollBar().isShowing() ||
        filesScrollPane.getWidth() != last_scrollpane_width) {
      last_scrollpane_width = filesScrollPane.getWidth();
      last_scrollbar_visibility = filesScrollPane.getVerticalScrollBar().isShowing();
      resizeScrollPaneStuff(last_scrollpane_width, last_scrollbar_visibility);
    }
  }

  /**
   * The scroll pane never shows a horizontal scrollbar, so the three panels are given the viewport
   * width, less the vertical scrollbar when it shows, while keeping their current heights.
   */
  private void resizeScrollPaneStuff(int width, boolean scrollbar_visible) {
    // fit the panels to the scroll pane's view width
    if (scrollbar_visible) {
      width -= filesScrollPane.getVerticalScrollBar().getWidth();
    }
    int cur_height = fileHeaderPanel.getPreferredSize().height;
    fileHeaderPanel.setPreferredSize(new Dimension(width, cur_height));
    cur_height = fileRowHeaderPanel.getPreferredSize().height;
    fileRowHeaderPanel.setPreferredSize(new Dimension(width, cur_height));
    cur_height = fileRowsPanel.getPreferredSize().height;
    fileRowsPanel.setPreferredSize(new Dimension(width, cur_height));
  }

  /**
   * Fixed controls are matched by identity. Row controls are recreated on each
   * refreshFileRowsPanel call, so the final branch locates them by grid row and column instead.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src == btnAddAdditionalFile) {
      addAdditionalFile();
    } else if (src == btnLoad) {
      loadFileset();
    } else if (src == btnSave) {
      saveFileset();
    } else if (src == btnMaintainPosition) {
      maintainPositionButtonPressed();
    } else if (src == btnLoop) {
      loopButtonPressed();
    } else if (src == btnAlert) {
      alertButtonPressed();
    } else if (src == btnStop) {
      stopButtonPressed();
    } else if (src == btnDonate) {
      URLTools.openURL(donateURL);
    } else if (src == btnLatest) {
      if (!checkForNewVersionOnStartup) {
        JOptionPane.showMessageDialog(this, newVersionCheckOptionString);
      }
      URLTools.openURL(websiteURL);
    } else if (src == btnPlayX) {
      playX();
    } else if (src == btnShowHideResults) {
      showHidePressed();
    } else if (src == btnReset) {
      resetButtonPressed();
    } else if (src == btnShootout) {
      shootout();
    } else if (src == copyMenuItem) {
      copyTextPane();
    } else if (src == selectAllMenuItem) {
      txtpnResults.selectAll();
    } else if (src == btnStartS) {
      handleSliderButton(true);
    } else if (src == btnEndS) {
      handleSliderButton(false);
    } else {
      // remaining controls are located by their row and column in the file rows grid
      int fileId = findFileID(e);
      if (fileId != -1) {
        if (isEventAtColumn(e, loadButtonColumn)) {
          ABXAudioFile aaf = aafs.get(fileId);
          if (aaf.dir != null) {
            fileChooser.setCurrentDirectory(aaf.dir);
          }
          if (fileChooser.showOpenDialog(ABX23.this) == JFileChooser.APPROVE_OPTION) {
            handleFileChooser(fileId, fileChooser.getSelectedFile());
          }
        } else if (isEventAtColumn(e, playButtonColumn)) {
          playButton(fileId);
        } else if (isEventOnButton(e, chooseButtonText)) {
          choosePressed(fileId);
        } else if (isEventAtColumn(e, removeButtonColumn)) {
          // The last remaining row is never removed: it is replaced by an empty row, so the panel
          // always shows at least one slot. aafs.size() is then still 1, so the block below is
          // skipped.
          if (aafs.size() == 1) {
            stopPlayers(false);
            removeTempFileIfPresent(aafs.get(0));
            aafs.set(0, new ABXAudioFile());
            refreshFileRowsPanel();
            reCalcNotionals();
            resetTest(false);
          }
          if (aafs.size() > 1) {
            // Removing a row shifts every later row up one index and changes its letter, so the
            // test is affected when this row or any later row holds a playable file.
            boolean wasRelevant = false;
            for (int i = fileId; i < aafs.size(); i++) {
              if (aafs.get(i).readyToPlay) {
                wasRelevant = true;
                break;
              }
            }
            // Inside a running series the user must confirm before that series is discarded.
            if (wasRelevant && (hist.inABXSeries || hist.inShootoutSeries) &&
                !confirmDialog(confirmTestKillString)) {
              return;
            }
            if (wasRelevant) {
              stopPlayers(false);
            }
            // The player is disposed and any converted temp file deleted before the row leaves the
            // list, since nothing else refers to it afterwards.
            removeTempFileIfPresent(aafs.get(fileId));
            aafs.remove(fileId);
            refreshFileRowsPanel();
            if (wasRelevant) {
              reCalcNotionals();
              resetTest(false);
            }
          }
          // Focus goes back to the results pane so the keyboard shortcuts keep working after the
          // click.
          focusToMain();
        } else if (isEventAtColumn(e, gainFieldColumnIndex)) {
          // While a shootout hides file identities, gain and offset edits are ignored.
          if (hist.inShootoutSeries && hideResults) {
            return;
          }
          ABXAudioFile aaf = aafs.get(fileId);
          newGain(aaf, fileId, parseGain(aaf.txtdb.getText()));
        } else if (isEventAtColumn(e, offsetFieldColumnIndex)) {
          if (hist.inShootoutSeries && hideResults) {
            return;
          }
          ABXAudioFile aaf = aafs.get(fileId);
          newOffset(aaf, parseOffset(aaf.txts.getText()));
        }
      } else {
        // unlikely to reach here
        System.out.println(exceptionString + "\nsrc: " + src + "\ne: " + e);
      }
    }
  }

  /**
   * Each clamp calls setValue on the slider that fired, which fires this method again with the
   * clamped value; that nested call passes the check. Example: with the end slider at 500,
   * dragging the start slider to 500 sets it to 499.
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    Object src = e.getSource();
    if (src == startSlider) {
      // keep the start slider before the end slider
      if (startSlider.getValue() >= endSlider.getValue()) {
        startSlider.setValue(endSlider.getValue() - 1);
      }
      handleSliderChange();
    } else if (src == endSlider) {
      // keep the end slider after the start slider
      if (endSlider.getValue() <= startSlider.getValue()) {
        endSlider.setValue(startSlider.getValue() + 1);
      }
      handleSliderChange();
    } else if (src == playPosSlider) {
      handlePlayPosSliderChange();
    }
  }

  /**
   * Copies the selected text, or all text if nothing is selected.
   */
  private void copyTextPane() {
    boolean didSelectAll = false;
    // With no selection, everything is selected for the copy and the selection is cleared again
    // afterwards.
    if (txtpnResults.getSelectedText() == null || txtpnResults.getSelectedText().length() <= 0) {
      txtpnResults.selectAll();
      didSelectAll = true;
    }
    txtpnResults.copy();
    // After the pane's own copy, the same text is also put on the system clipboard directly.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(
        txtpnResults.getSelectedText()), new StringSelection(txtpnResults.getSelectedText()));
    if (didSelectAll) {
      txtpnResults.select(0, 0);
    }
  }

  private void addAdditionalFile() {
    // A row is added only when every row already holds a file, so at most one empty row exists.
    // The new row is shown before the chooser opens and stays empty if the chooser is cancelled.
    if (countPlayables() == aafs.size()) {
      aafs.add(new ABXAudioFile());
      refreshFileRowsPanel();
      if (fileChooser.showOpenDialog(ABX23.this) == JFileChooser.APPROVE_OPTION) {
        handleFileChooser(aafs.size() - 1, fileChooser.getSelectedFile());
      }
    }
  }

  private void maintainPositionButtonPressed() {
    maintainPosition = !maintainPosition;
    updateMaintainPositionButton();
  }

  /**
   * The cycle count is pushed to every ready player at once, so the toggle also affects a file
   * that is already playing.
   */
  private void loopButtonPressed() {
    loopOn = !loopOn;
    updateLoopButtonAppearance();
    for (int i = 0; i < aafs.size(); i++) {
      if (aafs.get(i).readyToPlay) {
        aafs.get(i).player.setCycleCount(loopOn ? MediaPlayer.INDEFINITE : 1); // *must* do this before play()
      }
    }
  }

  private void alertButtonPressed() {
    alertOn = !alertOn;
    updateAlertButtonAppearance();
    // Plays the success sound when alerts are switched on; when switched off, playAlert(false)
    // plays the failure sound.
    playAlert(alertOn);
  }

  private void stopButtonPressed() {
    // A true stop, then the results text is refreshed and any file changed on disk is offered for
    // reload while nothing is playing.
    stopPlayers(true);
    updateResultData(false);
    doChangedFilesRefresh();
  }

  private void loadFileset() {
    File fileSrc = null;
    if (loadFileChooser.showOpenDialog(ABX23.this) == JFileChooser.APPROVE_OPTION) {
      fileSrc = loadFileChooser.getSelectedFile();
    }
    if (fileSrc == null) {
      return;
    }
    loadFilesetFromSrc(fileSrc); // call separated to support drag/drop and file to open on command line
  }

  /**
   * Reads a fileset in one of two layouts: simple lines of fileabs: or filerel: paths, or the full
   * layout written by saveFileset. All checks run before the current rows are touched, so a
   * rejected file leaves the loaded state as it was.
   */
  private void loadFilesetFromSrc(File fileSrc) {
    BufferedReader reader = null;
    String k = null;
    String v = null;
    try {
      reader = new BufferedReader(new FileReader(fileSrc));
      // Skips leading comments and blank lines; the loop leaves the first data line in v for the
      // parse below.
      while ((v = reader.readLine()) != null) {
        if (v == null || v.trim().startsWith("#") || v.trim().equals("")) {
          continue;
        } else {
          break;
        }
      }
      ArrayList<String> keys = new ArrayList<String>();
      ArrayList<String> values = new ArrayList<String>();
      // Every line after the first data line must hold a colon and a non-blank value after it,
      // else loading stops with Error #1 or #2.
      while (v != null) {
        if (v.split(":", 2).length <= 1) {
          JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString + "\n\nError #1");
          return;
        }
        // The key is kept untrimmed and the value keeps any text after the first colon, so paths
        // containing colons survive.
        k = v.split(":", 2)[0];
        v = v.split(":", 2)[1];
        if (v.trim().equals("")) {
          JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString + "\n\nError #2");
          return;
        }
        keys.add(k);
        values.add(v);
        v = reader.readLine();
      }
      // The simple layout is decided from the first key alone; the loop body always breaks after
      // its first pass.
      boolean isOnlyFilenames = true;
      for (int i = 0; i < keys.size(); i++) {
        if ("fileabs".equals(keys.get(0)) || "filerel".equals(keys.get(0))) {
          continue;
        } else {
          isOnlyFilenames = false;
        }
        break;
      }
      // got the keys and values -- now get the slider values, paths, gain, offsets:
      String[] filepaths = null;
      String version = null;
      int numfiles = 0;
      int sliderStart = 0;
      int sliderEnd = sliderMax;
      double[] gaindbs = null;
      double[] offsets = null;
      ArrayList<File> srcFiles = new ArrayList<File>();
      if (isOnlyFilenames) {
        numfiles = values.size();
        filepaths = new String[numfiles];
        gaindbs = new double[numfiles];
        offsets = new double[numfiles];
        for (int fileIndex = 0; fileIndex < numfiles; fileIndex++) {
          filepaths[fileIndex] = values.get(fileIndex);
          // Simple-layout files get linear gain 1.0 (0 dBFS) and no offset. filerel paths are
          // resolved against the directory holding the fileset.
          gaindbs[fileIndex] = 1.0;
          offsets[fileIndex] = 0.0;
          srcFiles.add("fileabs".equals(keys.get(fileIndex)) ? new File(filepaths[fileIndex]) :
            new File(fileSrc.getParentFile().getCanonicalPath(), filepaths[fileIndex]));
          // Set on every line, so the prefix of the last line decides the path style kept for
          // later saves.
          cbxSaveFilePaths.setSelected("fileabs".equals(keys.get(fileIndex)));
        }
      } else {
        // The full layout is positional: version, start_slider, end_slider, fullpaths, then one
        // filepath, gaindb, offsetsecs triple per file; keys are not checked. Seven values is the
        // minimum, one file.
        if (values.size() < 7) {
          JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString + "\n\nError #3");
          return;
        }
        if ((values.size() - 4) % 3 != 0) {
          JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString + "\n\nError #4");
          return;
        }
        // Example: 10 values give (10 - 3) / 3 = 2 files in integer division, the first at indexes
        // 4 to 6 and the second at 7 to 9.
        numfiles = (values.size() - 3) / 3;
        filepaths = new String[numfiles];
        gaindbs = new double[numfiles];
        offsets = new double[numfiles];
        try {
          version = values.get(0);
          sliderStart = Integer.parseInt(values.get(1));
          sliderEnd = Integer.parseInt(values.get(2));
          cbxSaveFilePaths.setSelected(Boolean.parseBoolean(values.get(3)));
          for (int fileIndex = 0; fileIndex < numfiles; fileIndex++) {
            filepaths[fileIndex] = values.get((fileIndex * 3) + 4);
            gaindbs[fileIndex] = Double.parseDouble(values.get((fileIndex * 3) + 5));
            offsets[fileIndex] = Double.parseDouble(values.get((fileIndex * 3) + 6));
            // With fullpaths false the stored names are resolved against the fileset's own
            // directory.
            srcFiles.add(cbxSaveFilePaths.isSelected() ? new File(filepaths[fileIndex]) :
              new File(fileSrc.getParentFile().getCanonicalPath(), filepaths[fileIndex]));
          }
        } catch (Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString +
                                        "\n\nException trying to parse fileset: " + e);
          return;
        }
        if (!isSupportedFileVersion(version)) {
          JOptionPane.showMessageDialog(ABX23.this, fileVersionErrorString);
          return;
        }
        // The slider positions must lie in 0..sliderMax with the end strictly after the start,
        // matching what stateChanged enforces.
        if (sliderStart > sliderMax ||
            sliderEnd > sliderMax ||
            sliderStart < 0 ||
            sliderEnd < 0 ||
            sliderEnd <= sliderStart) {
          JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString + "\n\nError #5");
          return;
        }
      }
      // check that there's at least one file
      boolean atLeastOne = false;
      for (int fileIndex = 0; fileIndex < numfiles; fileIndex++) {
        if (!atLeastOne && srcFiles.get(fileIndex).exists() && srcFiles.get(fileIndex).isFile()) {
          atLeastOne = true;
          break;
        }
      }
      if (!atLeastOne) {
        JOptionPane.showMessageDialog(ABX23.this, fileNotFoundErrorString);
        return;
      }
      // it all looks good if we made it this far
      stopPlayers(false);
      removeAllTempFiles();
      aafs.clear();
      aafs.add(new ABXAudioFile());
      refreshFileRowsPanel();
      reCalcNotionals();
      resetTest(false, false);
      int failedLoads = 0;
      int successfulLoads = 0;
      // successfulLoads is the next free slot, so a missing file does not leave a gap: loaded
      // files are packed together in their listed order.
      for (int i = 0; i < numfiles; i++) {
        if (aafs.size() <= successfulLoads) {
          aafs.add(new ABXAudioFile());
        }
        if (!srcFiles.get(i).exists() || srcFiles.get(i).isDirectory() ||
            !handleFileChooser(successfulLoads, srcFiles.get(i), false)) {
          failedLoads++;
        } else {
          // Gain and offset are set after the load because handleFileChooser installs a fresh row
          // object with defaults; the refresh and recalculation below then apply them.
          aafs.get(successfulLoads).offsetSecs = offsets[i];
          aafs.get(successfulLoads).gain = gaindbs[i];
          successfulLoads++;
        }
      }
      if (successfulLoads < 1) {
        JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString +
                                      "\n\nError #6");
        return;
      }
      if (failedLoads > 0) {
        JOptionPane.showMessageDialog(ABX23.this, failedLoads + filesetFileMissingErrorString);
      }
      refreshFileRowsPanel();
      reCalcNotionals();
      endSlider.setValue(sliderMax); // so that stateChanged does not clamp the start below the old end
      // The start slider is set before the end slider; with the end already at its maximum,
      // neither clamp in stateChanged interferes.
      startSlider.setValue(sliderStart);
      endSlider.setValue(sliderEnd);
      handleSliderChange(); // also sets all play ranges
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString +
                                    "\n\nFile loading error: " + e);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(ABX23.this, fileLoadErrorString +
                                      "\n\nFile loading error: " + e);
      }
    }
  }

  /**
   * The ABXAudioFile overload also stops and disposes each row's player before deleting its temp
   * file.
   */
  private void removeAllTempFiles() {
    for (int i = 0; i < aafs.size(); i++) {
      removeTempFileIfPresent(aafs.get(i));
    }
  }

  private void saveFileset() {
    // Nothing is saved unless at least one row holds a playable file.
    boolean foundOne = false;
    for (int i = 0; i < aafs.size(); i++) {
      if (aafs.get(i).readyToPlay) {
        foundOne = true;
        break;
      }
    }
    if (!foundOne) {
      return;
    }
    saveFileChooser.setSelectedFile(new File(defaultFileSaveName));
    if (saveFileChooser.showSaveDialog(ABX23.this) == JFileChooser.APPROVE_OPTION) {
      boolean fullPaths = cbxSaveFilePaths.isSelected();
      StringBuffer sb = new StringBuffer();
      sb.append(filesetPreamble);
      // Keys are written in the fixed order the loader reads by position: version, sliders, path
      // style, then one triple per playable row in row order.
      sb.append("version:" + versionString + "\n");
      sb.append("start_slider:" + startSlider.getValue() + "\n");
      sb.append("end_slider:" + endSlider.getValue() + "\n");
      sb.append("fullpaths:" + fullPaths + "\n");
      for (int i = 0; i < aafs.size(); i++) {
        if (aafs.get(i).readyToPlay) {
          // Without full paths only the file name is written, which loads back only if the fileset
          // sits in the same directory as the audio files.
          sb.append("filepath:" + (fullPaths ? aafs.get(i).URL : aafs.get(i).fileTextFieldText) + "\n");
          sb.append("gaindb:" + aafs.get(i).gain + "\n");
          sb.append("offsetsecs:" + aafs.get(i).offsetSecs + "\n");
        }
      }
      // check on overwriting
      File fileDest = saveFileChooser.getSelectedFile();
      File checkFile = new File(fileDest.getAbsolutePath());
      boolean doTheSave = true;
      if (checkFile.exists()) {
        doTheSave = false;
        if (checkFile.isDirectory()) {
          JOptionPane.showMessageDialog(ABX23.this, directoryErrorString);
        } else {
          // Index 0, Cancel, is the default button; only index 1 overwrites, and closing the
          // dialog counts as cancel.
          Object[] options = {fileSaveCancelString, fileSaveOverwriteString};
          int n = JOptionPane.showOptionDialog(ABX23.this, fileSaveOverwriteWarningString, "Warning",
                                               JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
          // option index 1 is "Overwrite"
          if (n == 1) {
            doTheSave = true;
          }
        }
      }
      if (!doTheSave) {
        return;
      }
      // now we actually save the file:
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter(new FileWriter(fileDest));
        writer.write(sb.toString());
      } catch (IOException e) {
        JOptionPane.showMessageDialog(ABX23.this, fileSaveErrorString + "\n\nFile error: " + e);
      } finally {
        try {
          if (writer != null) {
            writer.close();
          }
        } catch (IOException e) {
          JOptionPane.showMessageDialog(ABX23.this, fileSaveErrorString + "\n\nFile error: " + e);
        }
      }
    }
  }

  /**
   * Same overwrite flow as saveFileset, but writes generateResultsDataString, which gives the full
   * results whether or not they are hidden on screen.
   */
  private void saveResultsData() {
    saveResultsChooser.setSelectedFile(new File(defaultResultsSaveName));
    if (saveResultsChooser.showSaveDialog(ABX23.this) == JFileChooser.APPROVE_OPTION) {
      File fileDest = saveResultsChooser.getSelectedFile();
      File checkFile = new File(fileDest.getAbsolutePath());
      boolean doTheSave = true;
      if (checkFile.exists()) {
        doTheSave = false;
        if (checkFile.isDirectory()) {
          JOptionPane.showMessageDialog(ABX23.this, directoryErrorString);
        } else {
          Object[] options = {fileSaveCancelString, fileSaveOverwriteString};
          int n = JOptionPane.showOptionDialog(ABX23.this, fileSaveOverwriteWarningString, "Warning",
                                               JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
          // option index 1 is "Overwrite"
          if (n == 1) {
            doTheSave = true;
          }
        }
      }
      if (!doTheSave) {
        return;
      }
      // now we actually save the file:
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter(new FileWriter(fileDest));
        writer.write(generateResultsDataString());
      } catch (IOException e) {
        JOptionPane.showMessageDialog(ABX23.this, fileSaveErrorString + "\n\nFile error: " + e);
      } finally {
        try {
          if (writer != null) {
            writer.close();
          }
        } catch (IOException e) {
          JOptionPane.showMessageDialog(ABX23.this, fileSaveErrorString + "\n\nFile error: " + e);
        }
      }
    }
  }

  private void handleKeySeek(boolean isLeft, boolean isLargeIncrement) {
    // Example: CTRL with ';' gives 6.0 * -5.0 = -30 seconds; ';' alone gives -5 seconds.
    handleKeySeek((isLargeIncrement ? 6.0 : 1.0) *
                  ((isLeft ? ((-1.0) * keySeekSeconds) : keySeekSeconds)), false);
  }

  private void handleKeySeek(double seekAmt, boolean forceSeek) {
    int fileId = getPlayingId();
    // A forced seek falls back to the last played file when nothing is playing; stopPlayers and
    // the loop restart in changed() use this after pausing.
    if (forceSeek && fileId < 0) {
      fileId = hist.lastPlayed;
    }
    if (fileId < 0) {
      return;
    }
    ABXAudioFile aaf = aafs.get(fileId);
    double newpos = aaf.player.getCurrentTime().toSeconds() + seekAmt;
    // Example: stop time 20.0 s, current 19.8 s, seek +5 gives 24.8, and 20.0 - 24.8 is at most
    // 0.5, so the target becomes 19.5 s, just inside the play range.
    if (aaf.player.getStopTime().toSeconds() - newpos <= 0.5) {
      newpos = aaf.player.getStopTime().toSeconds() - 0.5;
    } // make sure we don't overshoot end.
    aaf.player.seek(new Duration(newpos * 1000));
  }

  private void handlePlayPosSliderChange() {
    int fileId = getPlayingId();
    if (fileId < 0) {
      return;
    }
    ABXAudioFile aaf = aafs.get(fileId);
    // Nothing is done while the player is within half a second of its stop time.
    if (aaf.player.getStopTime().toSeconds() - aaf.player.getCurrentTime().toSeconds() < 0.5) {
      return;
    }
    // The slider fraction is mapped onto the overlap, then the file's offset is subtracted to get
    // file-local time. Example: bounds 2 to 12, slider 499999 gives about 7.0 s; with offset 2.0
    // the seek goes to about 5.0 s.
    double newpos = (((double) playPosSlider.getValue() / sliderMax) *
                     (notionalBoundsR - notionalBoundsL)) + notionalBoundsL;
    if (aaf.player.getStopTime().toSeconds() - (newpos - aaf.offsetSecs) <= 0.5) {
      newpos = aaf.player.getStopTime().toSeconds() - 0.5 + aaf.offsetSecs;
    } // make sure we don't overshoot end.
    aaf.player.seek(new Duration((newpos - aaf.offsetSecs) * 1000));
  }

  private void resetSlider(boolean isStartSlider) {
    if (isStartSlider) {
      // setValue fires stateChanged, which re-clamps the pair and recomputes the play range.
      startSlider.setValue(0);
    } else {
      endSlider.setValue(sliderMax);
    }
  }

  /**
   * Sets the start or end slider to the current play position of the playing file.
   */
  private void handleSliderButton(boolean isStartSlider) {
    int result = getPlayingId();
    if (result < 0) {
      return;
    }
    boolean loopWasOn = loopOn;
    double curTime =
      aafs.get(result).player.getCurrentTime().toSeconds() -
      (notionalBoundsL - aafs.get(result).offsetSecs); // position relative to the start of the common overlap
    (isStartSlider ? startSlider : endSlider).setValue((int) Math.round(
          (curTime / (notionalBoundsR - notionalBoundsL)) * sliderMax));
    // When the end is set while looping is off, the player is stopped and started again, so it
    // restarts from the range start.
    if (!isStartSlider && !loopWasOn) {
      aafs.get(result).player.stop();
      aafs.get(result).player.play();
    }
  }

  /**
   * Used when only the sliders moved, so the overlap bounds need not be recomputed.
   */
  private void handleSliderChange() {
    reCalcNotionalLoop(null);
    setAllPlayRanges();
    updateSliderTextValues();
  }

  /**
   * Full recalculation after files are added, removed or loaded; the bounds must come first
   * because the play range is derived from them.
   */
  private void reCalcNotionals() {
    reCalcNotionalBounds();
    reCalcNotionalLoop(null);
    setAllPlayRanges();
    updateSliderTextValues();
  }

  /**
   * Same steps as reCalcNotionals, run after one file's offset changed.
   */
  private void handleOffsetChange(Double offsetDelta) {
    reCalcNotionalBounds();
    reCalcNotionalLoop(offsetDelta);
    setAllPlayRanges();
    updateSliderTextValues();
  }

  private void updateSliderTextValues() {
    // Both button labels show times relative to the start of the overlap, so the start button
    // reads 00:00.000 with the start slider at 0.
    btnStartS.setText(generateTimeValue(notionalStart - notionalBoundsL));
    btnEndS.setText(generateTimeValue(notionalEnd - notionalBoundsL));
  }

  /**
   * Computes the time range where all playable files overlap, after offsets.
   */
  private void reCalcNotionalBounds() {
    // With no playable file both bounds are 0, so every slider maps to time 0.
    if (countPlayables() == 0) {
      notionalBoundsL = 0;
      notionalBoundsR = 0;
      return;
    }
    notionalBoundsL = Double.NEGATIVE_INFINITY;
    notionalBoundsR = Double.POSITIVE_INFINITY;
    ABXAudioFile aaf = null;
    for (int i = 0; i < aafs.size(); i++) {
      aaf = aafs.get(i);
      if (aaf.readyToPlay) {
        // Media reports a NaN duration until it is known, so each file's duration is waited for
        // before being used.
        waitForDurationValue(aaf.media);
        // The overlap starts at the latest offset and ends at the earliest offset end. Example: A
        // lasts 10 s with offset 0 and B lasts 8 s with offset 1, giving L = 1 and R = min(10, 9)
        // = 9.
        notionalBoundsL = Math.max(notionalBoundsL, aaf.offsetSecs);
        notionalBoundsR = Math.min(notionalBoundsR,
                                   aaf.media.getDuration().toSeconds() + aaf.offsetSecs);
        // When files do not overlap at all, R is pulled up to L, so the width is 0 rather than
        // negative.
        notionalBoundsR = Math.max(notionalBoundsL, notionalBoundsR);
      }
    }
  }

  private void reCalcNotionalLoop(Double offsetDelta) {
    // Linear map from slider value to notional time. Example: L = 1, R = 9 and start slider 250000
    // give about 0.25 * 8 + 1 = 3.0 s.
    notionalStart = (((double) startSlider.getValue() / startSlider.getMaximum()) *
                     (notionalBoundsR - notionalBoundsL)) + notionalBoundsL;
    notionalEnd = (((double) endSlider.getValue() / endSlider.getMaximum()) *
                   (notionalBoundsR - notionalBoundsL)) + notionalBoundsL;
  }

  private void setAllPlayRanges() {
    ABXAudioFile aaf = null;
    for (int i = 0; i < aafs.size(); i++) {
      aaf = aafs.get(i);
      if (aaf.readyToPlay) {
        // Each player gets the shared range in its own time. Example: notionalStart 3.0 with
        // offset 1.0 starts that file 2.0 s into its audio.
        aaf.player.setStartTime(new Duration((notionalStart - aaf.offsetSecs) * 1000));
        aaf.player.setStopTime(new Duration((notionalEnd - aaf.offsetSecs) * 1000));
      }
    }
  }

  private void waitForDurationValue(Media m) {
    // Gives up after 20 * secondsToWaitForMediaPlayers polls of 50 ms and returns anyway, only
    // printing a message.
    for (int i = 0; i < 20 * secondsToWaitForMediaPlayers; i++) {
      if (Double.isNaN(m.getDuration().toSeconds())) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException ie) {
          System.out.println("Got InterruptedException! Exiting...");
          // An interrupt while waiting ends the whole program.
          System.exit(-1);
        }
      } else {
        return;
      }
    }
    System.out.println("Waited " + secondsToWaitForMediaPlayers +
                       " seconds for media player to become ready, but it did not...");
  }

  /**
   * Adjusts gain or offset fields with the mouse wheel.
   */
  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
    // Gain and offset cannot be changed by wheel while a shootout hides identities.
    if (hist.inShootoutSeries && hideResults) {
      return;
    }
    int fileId = findFileID(e);
    ABXAudioFile aaf = aafs.get(fileId);
    if (isEventAtColumn(e, gainFieldColumnIndex)) {
      // The wheel rotation is negated so rolling up raises the value; each notch moves the gain by
      // 1 dB, or 0.1 dB with CTRL, before newGain clamps it.
      double newGain = AudioUtils.dBFSToLinear(
                         AudioUtils.linearToDBFS(aaf.gain) + ((-1) * e.getWheelRotation() *
                             (e.isControlDown() ? gainMinorIncrement : gainMajorIncrement)));
      newGain(aaf, fileId, newGain);
    } else if (isEventAtColumn(e, offsetFieldColumnIndex)) {
      newOffset(aaf, aaf.offsetSecs + ((-1) * e.getWheelRotation() * (
                                         e.isControlDown() ? offsetMinorIncrement : offsetMajorIncrement)));
    }
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // CTRL+C in the results pane copies its text, or all of it when nothing is selected.
    if (e.getSource() == txtpnResults && e.getKeyCode() == KeyEvent.VK_C && e.isControlDown()) {
      copyTextPane();
      return;
    }
    // Events from anywhere except the gain and offset fields are treated as global shortcuts;
    // those two fields use the arrow keys instead, in the else branches below.
    if (!isEventAtColumn(e, gainFieldColumnIndex) && !isEventAtColumn(e, offsetFieldColumnIndex)) {
      // global shortcut keys
      char kc = Character.toLowerCase(e.getKeyChar());
      // Only letters a to j are remapped, since those are the row keys used with CTRL below.
      if (e.isControlDown() && e.getKeyCode() >= KeyEvent.VK_A && e.getKeyCode() <= KeyEvent.VK_J) {
        kc = Character.toLowerCase((char) e.getKeyCode()); // CTRL turns a letter's keyChar into a control character
      }
      switch (kc) {
        case 'w':
          addAdditionalFile();
          break;
        case 'x':
          playX();
          break;
        case 'n':
          if (e.isShiftDown()) {
            alertButtonPressed();
          } else {
            // 'n' moves on to the next trial of whichever series is active and does nothing
            // outside a series.
            if (hist.inABXSeries) {
              playX();
            } else if (hist.inShootoutSeries) {
              shootout();
            }
          }
          break;
        case 's':
          if (e.isShiftDown()) {
            saveResultsData();
          } else {
            shootout();
          }
          break;
        case 'r':
          if (e.isShiftDown()) {
            resetButtonPressed();
          } else {
            showHidePressed();
          }
          break;
        case 'l':
          loopButtonPressed();
          break;
        case 'k':
          maintainPositionButtonPressed();
          break;
        case 'o':
          loadFileset();
          break;
        case ' ':
          stopPlayers(true);
          break;
        // scrubbing:
        case ';':
          handleKeySeek(true, e.isControlDown());
          break;
        case '\'':
          handleKeySeek(false, e.isControlDown());
          break;
        case '[':
          handleSliderButton(true);
          break;
        case ']':
          handleSliderButton(false);
          break;
        case '{':
          resetSlider(true);
          break;
        case '}':
          resetSlider(false);
          break;
        // Letters a to j address rows 0 to 9: plain plays the row, Shift chooses it, CTRL loads a
        // file into it. CTRL on the index just past the last row adds a row, but only when every
        // row is loaded.
        case 'a': case 'b': case 'c': case 'd': case 'e':
        case 'f': case 'g': case 'h': case 'i': case 'j': {
          int num = kc - 'a';
          if (e.isControlDown()) {
            if (num == aafs.size() && countPlayables() == aafs.size()) {
              addAdditionalFile();
            } else if (num < aafs.size()) {
              ABXAudioFile aaf = aafs.get(num);
              if (aaf.dir != null) {
                fileChooser.setCurrentDirectory(aaf.dir);
              }
              if (fileChooser.showOpenDialog(ABX23.this) == JFileChooser.APPROVE_OPTION) {
                handleFileChooser(num, fileChooser.getSelectedFile());
              }
            }
          } else if (e.isShiftDown()) {
            choosePressed(num);
          } else {
            playFile(num);
          }
          break;
        }
        case '0': case '1': case '2': case '3': case '4':
        case '5': case '6': case '7': case '8': case '9': {
          // Digit keys address rows in keyboard order: '1' is row 0 and '9' is row 8.
          int kid = (Integer.parseInt(kc + "") - 1); // zero-based index of the digit key
          if (kid == -1) {
            kid = 9; // '0' is the tenth file
          }
          if (e.isControlDown()) {
            if (kid == aafs.size() && countPlayables() == aafs.size()) {
              addAdditionalFile();
            } else if (kid < aafs.size()) {
              ABXAudioFile aaf = aafs.get(kid);
              if (aaf.dir != null) {
                fileChooser.setCurrentDirectory(aaf.dir);
              }
              if (fileChooser.showOpenDialog(ABX23.this) == JFileChooser.APPROVE_OPTION) {
                handleFileChooser(kid, fileChooser.getSelectedFile());
              }
            }
          } else if (e.isShiftDown()) {
            choosePressed(kid);
          } else {
            playFile(kid);
          }
          break;
        }
        default:
          // Shift with a digit produces a punctuation character on many layouts, so the key code
          // is used here to reach choosePressed for rows 0 to 9.
          if (e.isShiftDown()) {
            switch (e.getKeyCode()) {
              case KeyEvent.VK_1:
                choosePressed(0);
                break;
              case KeyEvent.VK_2:
                choosePressed(1);
                break;
              case KeyEvent.VK_3:
                choosePressed(2);
                break;
              case KeyEvent.VK_4:
                choosePressed(3);
                break;
              case KeyEvent.VK_5:
                choosePressed(4);
                break;
              case KeyEvent.VK_6:
                choosePressed(5);
                break;
              case KeyEvent.VK_7:
                choosePressed(6);
                break;
              case KeyEvent.VK_8:
                choosePressed(7);
                break;
              case KeyEvent.VK_9:
                choosePressed(8);
                break;
              case KeyEvent.VK_0:
                choosePressed(9);
                break;
            }
          }
          break;
      }
    } else if (hist.inShootoutSeries && hideResults) {
      return;
    } else {
      // arrow keys adjust the gain or offset field
      int factor = 0;
      if (e.getKeyCode() == KeyEvent.VK_UP) {
        factor = 1;
      } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
        factor = -1;
      } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        // Escape keeps factor 0, so the stored value is applied unchanged and the field is
        // rewritten from it, discarding whatever was typed.
        factor = 0;
      } else {
        return;
      }
      int fileId = findFileID(e);
      ABXAudioFile aaf = aafs.get(fileId);
      if (isEventAtColumn(e, gainFieldColumnIndex)) {
        double newGain = AudioUtils.dBFSToLinear(
                           AudioUtils.linearToDBFS(aaf.gain) + (factor *
                               (e.isControlDown() ? gainMinorIncrement : gainMajorIncrement)));
        newGain(aaf, fileId, newGain);
      } else if (isEventAtColumn(e, offsetFieldColumnIndex)) {
        newOffset(aaf, aaf.offsetSecs + (factor * (
                                           e.isControlDown() ? offsetMinorIncrement : offsetMajorIncrement)));
      }
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {
  }

  @Override
  public void keyTyped(KeyEvent e) {
  }

  private void focusToMain() {
    // The results pane carries the key listener for the global shortcuts, so it is given focus;
    // requestFocus is the fallback when requestFocusInWindow is refused.
    if (!txtpnResults.requestFocusInWindow()) {
      txtpnResults.requestFocus();
    }
  }

  @Override
  public void focusGained(FocusEvent e) {
    // no use of text fields in shootout where hideResults
    if (hist.inShootoutSeries && hideResults) {
      return;
    }
    int fileId = findFileID(e);
    if (fileId != -1) {
      if (isEventAtColumn(e, gainFieldColumnIndex)) {
        // The first focus gain on any gain field is redirected to the results pane once, then
        // ignoreNextFocusGained stays false for the rest of the run.
        if (ignoreNextFocusGained) {
          ignoreNextFocusGained = false;
          focusToMain();
          return;
        }
        ABXAudioFile aaf = aafs.get(fileId);
        // Selecting all means typing replaces the whole value.
        aaf.txtdb.selectAll();
      } else if (isEventAtColumn(e, offsetFieldColumnIndex)) {
        ABXAudioFile aaf = aafs.get(fileId);
        aaf.txts.selectAll();
      }
    }
  }

  @Override
  public void focusLost(FocusEvent e) {
    // no use of text fields in shootout where hideResults
    if (hist.inShootoutSeries && hideResults) {
      return;
    }
    int fileId = findFileID(e);
    if (fileId != -1) {
      // Leaving a field commits what was typed, through the same parse and apply steps as pressing
      // Enter.
      if (isEventAtColumn(e, gainFieldColumnIndex)) {
        ABXAudioFile aaf = aafs.get(fileId);
        newGain(aaf, fileId, parseGain(aaf.txtdb.getText()));
        aaf.txtdb.select(0, 0);//de-select
      } else if (isEventAtColumn(e, offsetFieldColumnIndex)) {
        ABXAudioFile aaf = aafs.get(fileId);
        newOffset(aaf, parseOffset(aaf.txts.getText()));
        aaf.txts.select(0, 0);//de-select
      }
    }
  }

  private void updateLoopButtonAppearance() {
    btnLoop.setIcon(loopOn ? loopButtonIconActive : loopButtonIconInactive);
  }

  private void updateAlertButtonAppearance() {
    btnAlert.setIcon(alertOn ? alertButtonIconActive : alertButtonIconInactive);
  }

  private void updateAddAdditionalButton() {
    // Enabled only when every row holds a playable file, matching the check in addAdditionalFile.
    btnAddAdditionalFile.setEnabled(countPlayables() == aafs.size());
  }

  private void updateMaintainPositionButton() {
    // A null background returns the button to its look-and-feel default.
    btnMaintainPosition.setBackground(maintainPosition ? Color.PINK : null);
  }

  private void newGain(ABXAudioFile aaf, int fileId, Double newG) {
    // A null gain keeps the old value; any other value is clamped to 0..1 linear, so 0 dBFS is the
    // highest gain possible.
    aaf.gain = (newG == null ? aaf.gain : Math.min(1.0, Math.max(0.0, newG.doubleValue())));
    if (aaf.readyToPlay) {
      // The volume changes at once, even on a file that is playing.
      aaf.player.setVolume(aaf.gain);
    }
    updateResultData(false); // so the results page shows the new gain values
    // The field is rewritten from the clamped value, so an out-of-range entry such as +3 dB shows
    // 0.00 afterwards.
    aaf.txtdb.setText(generateGainString(aaf.gain));
    aaf.txtdb.selectAll();
  }

  private void newOffset(ABXAudioFile aaf, Double newO) {
    // Example: 0.12349 becomes 123.49, rounds to 123, and is stored as 0.123.
    newO = Math.round(newO * 1000.0) / 1000.0; // round to milliseconds
    double oldOffset = aaf.offsetSecs;
    aaf.offsetSecs = (newO == null ? aaf.offsetSecs : newO.doubleValue());
    // The offset moves the file on the shared timeline, so the overlap, the play range and every
    // player's range are recomputed.
    handleOffsetChange(aaf.readyToPlay ? (aaf.offsetSecs - oldOffset) : null);
    aaf.txts.setText(generateOffsetString(aaf.offsetSecs));
    aaf.txts.selectAll();
  }

  /**
   * String passed in is in dBFS, output is linear.
   */
  private Double parseGain(String t) {
    // Null gives linear 0.0, which newGain turns into silence; text that does not parse gives 1.0,
    // which is 0 dBFS.
    if (t == null) {
      return 0.0;
    }
    try {
      // NumberFormat reads a leading number and ignores the rest, so "-3.5 dB" is read as -3.5
      // dBFS before being converted to linear.
      return AudioUtils.dBFSToLinear(NumberFormat.getInstance(Locale.US).parse(t).doubleValue());
    } catch (Exception e) {
      return 1.0;
    }
  }

  /**
   * String passed in will be in seconds.
   */
  private Double parseOffset(String t) {
    if (t == null) {
      return 0.0;
    }
    // Commas left after the strip are read as decimal points; empty or unparsable input gives an
    // offset of 0.
    t = StringUtils.stripNonNumberCharacters(t, true);
    t = t.replace(",", ".");
    if (t.equals("")) {
      return 0.0;
    }
    try {
      return NumberFormat.getInstance(Locale.US).parse(t).doubleValue();
    } catch (Exception e) {
      return 0.0;
    }
  }

  private boolean handleFileChooser(int fileId, File fileChosen) {
    // Plain loads stop playback first; only fileset loading passes false.
    return handleFileChooser(fileId, fileChosen, true);
  }

  /**
   * @param stopPlayers -- set to false when loading the files of a fileset.
   */
  private boolean handleFileChooser(int fileId, File fileChosen, boolean stopPlayers) {
    if (aafs.get(fileId).readyToPlay && aafs.get(fileId).URL == null) {
      return false;
    }
    // Replacing a loaded file, or any change during a shootout, counts as touching the test, which
    // decides whether a failure below resets it.
    boolean wasRelevant = hist.inShootoutSeries || aafs.get(fileId).readyToPlay;
    if (fileChosen.exists() && !fileChosen.isDirectory()) {
      // A fresh object replaces the row, so its gain and offset start from the defaults.
      ABXAudioFile aaf = new ABXAudioFile();
      aaf.URL = fileChosen.getAbsolutePath();
      aaf.dir = fileChosen.getParentFile();
      aaf.fileTextFieldText = fileChosen.getName();
      ABXAudioFile oldAaf = aafs.get(fileId);
      // Playback stops before the old player is disposed. When a fileset is being loaded, players
      // were already stopped once by the caller, so stopping is skipped for each file.
      if (stopPlayers) {
        stopPlayers(false);
      }
      removeTempFileIfPresent(oldAaf); // do it before conversion to avoid orphaning its tmp file
      aafs.set(fileId, aaf);
      try {
        // Media throws for formats JavaFX cannot read, which sends control to the conversion
        // branch.
        aaf.media = new Media(fileChosen.toURI().toString());
        aaf.player = new MediaPlayer(aaf.media);
        aaf.lastmodified = fileChosen.lastModified();
        // resetTest rebuilds the rows, which gives the new object its widgets before any later
        // code reads them.
        resetTest(false, stopPlayers);
        // Every player reports status changes to changed(), which handles looping and the stop
        // button.
        aaf.player.statusProperty().addListener(ABX23.this);
        aaf.player.setOnEndOfMedia(new EOMHandler(aaf));
        aaf.readyToPlay = true;
      } catch (Exception e) {
        System.out.println("ABX couldn't read this file: " + fileChosen.getAbsolutePath() + " -- got an exception:\n" + e);
        boolean convert = autoConvertAudioFiles;
        if (!convert) {
          convert = confirmDialog(offerConversionString + "\n\n" + fileChosen.getAbsolutePath());
        }
        boolean conversionResult = false;
        if (convert) {
          conversionResult = attemptConversionLoad(aaf, fileChosen);
        }
        // Reached when conversion was declined or failed; the rows are rebuilt before the text is
        // set, because the new object has no text field until refreshFileRowsPanel creates one.
        if (!convert || !conversionResult) {
          if (wasRelevant) {
            if (stopPlayers) {
              stopPlayers(false);
            }
            resetTest(false);
          }
          refreshFileRowsPanel();
          aaf.fileTextField.setText(errorLoading);
          aaf.fileTextFieldText = errorLoading;
          aaf.readyToPlay = false;
          return false;
        } else {
          aaf.lastmodified = fileChosen.lastModified();
          resetTest(false, stopPlayers);
          aaf.player.statusProperty().addListener(ABX23.this);
          aaf.player.setOnEndOfMedia(new EOMHandler(aaf));
          aaf.readyToPlay = true;
        }
      }
    } else {
      // The path does not exist or is a directory; the test is reset only if it involved this row.
      if (wasRelevant) {
        if (stopPlayers) {
          stopPlayers(false);
        }
        resetTest(false);
      }
      refreshFileRowsPanel();
      JOptionPane.showMessageDialog(ABX23.this, fileMissingErrorString +
                                    "\n\nABX couldn't read this file: " + fileChosen.getAbsolutePath());
      return false;
    }
    // Only a successful load reaches here, so bounds and ranges are recalculated with the new file
    // included.
    reCalcNotionals();
    updateAddAdditionalButton();
    return true;
  }

  /**
   * Converts the file to a temporary WAV file (trying FLAC first, then MP3) and loads that instead.
   */
  private boolean attemptConversionLoad(ABXAudioFile aaf, File fileChosen) {
    // Without a temp directory there is nowhere to write the WAV, so conversion is refused.
    if (tmpDirectoryLocation == null) {
      JOptionPane.showMessageDialog(ABX23.this, conversionNoTmpDirectoryError + "\n\nError #13");
      return false;
    }
    String tmpfilename = generateTempFileName(fileChosen, ".wav");
    String tmpfilefullpath = tmpDirectoryLocation + File.separator + tmpfilename;
    JDialog dlg = null;
    try { // flac attempt...
      dlg = popUpDialog(conversionProgressDialogString);
      // Any exception from the FLAC path, including one from Media on the result, falls through to
      // the MP3 attempt below.
      flacDecode(fileChosen.getAbsolutePath(), tmpfilefullpath);
      aaf.media = new Media(new File(tmpDirectoryLocation + File.separator + tmpfilename).toURI().toString());
      aaf.player = new MediaPlayer(aaf.media);
      aaf.tmpfile = tmpfilefullpath; // deleted when this slot's file is replaced or removed
      dlg.setVisible(false);
      dlg.dispose();
      return true;
    } catch (Exception e) {
      // The partial WAV from the failed FLAC attempt is deleted before the MP3 attempt reuses the
      // same name.
      removeTempFileIfPresent(tmpfilefullpath);
      try { // jlayer attempt...
        if (dlg != null) {
          dlg.setVisible(false);
          dlg.dispose();
        }
        dlg = popUpDialog(conversionProgressDialogString);
        // Cleared before converting so that only a completion reported during this call counts as
        // success.
        jlayerConversionWorked = false;
        Converter c = new Converter();
        c.convert(fileChosen.getAbsolutePath(), tmpfilefullpath, this);
        if (jlayerConversionWorked) {
          jlayerConversionWorked = false;
          aaf.media = new Media(new File(tmpDirectoryLocation + File.separator + tmpfilename).toURI().toString());
          aaf.player = new MediaPlayer(aaf.media);
          aaf.tmpfile = tmpfilefullpath;
          dlg.setVisible(false);
          dlg.dispose();
          return true;
        } else {
          removeTempFileIfPresent(tmpfilefullpath);
          dlg.setVisible(false);
          dlg.dispose();
          return false;
        }
      } catch (Exception e2) {
        if (dlg != null) {
          dlg.setVisible(false);
          dlg.dispose();
        }
        // Reached only when the MP3 attempt threw; a conversion that ran but never reported
        // completion returns false above without this message.
        JOptionPane.showMessageDialog(ABX23.this, conversionErrorString + fileChosen.getAbsolutePath());
        return false;
      }
    }
  }

  /**
    Decode a FLAC file into a WAV file.

    @param inFileName Input FLAC file name.
    @param outFileName Output WAV file name.
  */
  public void flacDecode(String inFileName, String outFileName) throws IOException {
    FileInputStream is = null;
    FileOutputStream os = null;

    try {
      is = new FileInputStream(inFileName);
      os = new FileOutputStream(outFileName);

      wav = new WavWriter(os);
      FLACDecoder decoder = new FLACDecoder(is);
      decoder.addPCMProcessor(this);
      decoder.decode();
    } finally {
      if (is != null) {
        is.close();
      }
      if (os != null) {
        os.close();
      }
    }
  }

  /**
    Process file stream info.
    @see org.jflac.PCMProcessor#processStreamInfo(org.jflac.metadata.StreamInfo)
  */
  public void processStreamInfo(StreamInfo info) {
    try {
      // Write errors are printed and end decode(), so flacDecode fails and no truncated WAV is
      // loaded.
      wav.writeHeader(info);
    } catch (IOException e) {
      e.printStackTrace();
      throw new UncheckedIOException(e);
    }
  }

  /**
    Process decoded PCM.
    @see org.jflac.PCMProcessor#processPCM(org.jflac.util.ByteData)
  */
  public void processPCM(ByteData pcm) {
    // Rethrown unchecked for the same reason as in processStreamInfo.
    try {
      wav.writePCM(pcm);
    } catch (IOException e) {
      e.printStackTrace();
      throw new UncheckedIOException(e);
    }
  }

  public void converterUpdate(int updateID, int param1, int param2) {
    // Success is recorded only for the completion update and only when param2 is above 5.
    if (updateID == UPDATE_CONVERT_COMPLETE && param2 > 5) {
      jlayerConversionWorked = true;
    }
  }

  public boolean converterException(Throwable t) {
    // Logs the error and returns false to the converter.
    System.out.println("Conversion error: " + t);
    return false;
  }

  public void parsedFrame(int frameNo, Header header) {
    // no-op
  }

  public void readFrame(int frameNo, Header header) {
    // no-op
  }

  public void decodedFrame(int frameNo, Header header, Obuffer o) {
    // no-op
  }

  private String generateTempFileName(File f, String extension) {
    // Timestamp, milliseconds, a random string and the source name make clashes between
    // conversions unlikely. Example: song.flac becomes a name ending in -song.flac.wav.
    return StringUtils.generateTimeStampString() + "-" + System.currentTimeMillis() + "-" +
           StringUtils.generateRandomString() + "-" + f.getName() + extension;
  }

  private boolean removeTempFileIfPresent(ABXAudioFile aaf) {
    String filepath = aaf.tmpfile;
    // The player is stopped and disposed before the delete, so the file is no longer held open by
    // it.
    if (aaf.player != null) {
      aaf.player.stop();
      aaf.player.dispose();
    }
    return removeTempFileIfPresent(filepath);
  }

  private boolean removeTempFileIfPresent(String filepath) {
    // A null path makes the File constructor throw, which is caught and reported as false.
    try {
      File f = new File(filepath);
      if (!f.isFile()) {
        return false;
      }
      // Registering deleteOnExit first means the file still goes at exit if the immediate delete
      // fails.
      f.deleteOnExit(); // in case the immediate delete fails
      return f.delete();
    } catch (Exception e) {
      return false;
    }
  }

  private JDialog popUpDialog(String txt) {
    // Non-modal, so setVisible returns at once and the caller goes straight on to convert. Height
    // 0 leaves only the title bar, which carries the message.
    JDialog dlg = new JDialog(ABX23.this, txt, false);
    dlg.setSize(400, 0);
    dlg.setLocationRelativeTo(ABX23.this);
    dlg.setVisible(true);
    return dlg;
  }

  /**
   * Offers to reload any file that changed on disk since it was loaded.
   */
  private boolean doChangedFilesRefresh() {
    // Skipped while anything plays, so no reload prompt interrupts listening.
    if (anyPlayerPlaying()) {
      return false;
    }
    File f = null;
    boolean result = false;
    for (int i = 0; i < aafs.size(); i++) {
      if (aafs.get(i).readyToPlay) {
        try {
          f = new File(aafs.get(i).URL);
          if (f.exists() && !f.isDirectory()) {
            if (f.lastModified() != aafs.get(i).lastmodified) {
              // A change matching the timestamp the user chose to ignore is not asked about again;
              // a further change on disk is.
              if (f.lastModified() != aafs.get(i).ignoreableLastModifiedValue) {
                if (confirmDialog(fileChangedString + f.getAbsolutePath(), ignoreFileChangedString, refreshFileChangedString)) {
                  // Reloading goes through handleFileChooser, which replaces the row object, so
                  // the row's gain and offset reset.
                  handleFileChooser(i, f);
                  result = true;
                } else {
                  aafs.get(i).ignoreableLastModifiedValue = f.lastModified();
                }
              }
            }
          }
        } catch (Exception e) {
          System.out.println("ABX couldn't read this file: " + aafs.get(i).URL + " -- got an exception:\n" + e);
        }
      }
    }
    return result;
  }

  private void resetButtonPressed() {
    // Confirmation is needed only with results hidden and more than resetConfirmThreshold
    // completed. Example: 5 recorded answers is more than 4, so the user is asked.
    if (hideResults &&
        ((hist.inABXSeries && hist.answers.size() > resetConfirmThreshold) ||
         (hist.inShootoutSeries && hist.shootoutsDone > resetConfirmThreshold)) &&
        !confirmDialog(confirmTestResetString)) {
      return;
    }
    resetTest(true);
  }

  private void showHidePressed() {
    hideResults = !hideResults;
    btnShowHideResults.setText(hideResults ? showString : hideString);
    updateResultData(false);
    if (hist.inShootoutSeries) {
      updateFileRowsForCurrentShootoutState(); // this ISN'T called from updateResultData
    }
    // The accuracy and confidence bars appear only when results are visible and no shootout series
    // is running.
    resultsBarsPanel.setVisible(!(hideResults || hist.inShootoutSeries));
  }

  private void playButton(int fileId) {
    if (!aafs.get(fileId).readyToPlay) {
      return;
    }
    // A pending change on disk is offered for reload before the file plays.
    doChangedFilesRefresh();
    playFile(fileId);
    updateResultData(false);
  }

  private void playFile(int fileId) {
    playFile(fileId, false, false);
  }

  private void playFile(int fileId, boolean forceFromStart, boolean isXPlay) {
    // Indexes past the last row, as from keyboard shortcuts, are ignored.
    if (fileId > aafs.size() - 1) {
      return;
    }
    ABXAudioFile aaf = aafs.get(fileId);
    if (!aaf.readyToPlay) {
      return;
    }
    // playing the file that is already playing stops it
    int playingId = getPlayingId();
    Duration d = null;
    // Playing the file that is already playing stops it only when this play and the last are both
    // X plays or both plain plays; otherwise playback switches.
    if (maintainPosition && !forceFromStart && playingId >= 0 && playingId == fileId &&
        ((!isXPlay && !hist.lastPlayWasX) ||
         (isXPlay && hist.lastPlayWasX))) {
      stopPlayers(true);
      return;
    } else if (maintainPosition && !forceFromStart && playingId >= 0) {
      // remember the position (including offset) so the new file continues from there
      d = new Duration(1000 * (aafs.get(playingId).player.getCurrentTime().toSeconds() +
                               aafs.get(playingId).offsetSecs));
      hist.currentPlaying = -1; // avoid looping as we pause()
      hist.intentionalPause = true;
      aafs.get(playingId).player.pause();
    } else {
      stopPlayers(false);
    }
    hist.currentPlaying = fileId; // used for looping and stopping...
    hist.lastPlayed = fileId;
    hist.lastPlayWasX = isXPlay;
    // Volume and cycle count are reapplied on every play so changes made while stopped take
    // effect.
    aaf.player.setVolume(aaf.gain);
    aaf.player.setCycleCount(loopOn ? MediaPlayer.INDEFINITE : 1); // *must* do this before play()
    if (d == null) {
      aaf.player.seek(new Duration(0));
    } else {
      aaf.player.seek(new Duration(1000 * (d.toSeconds() - aaf.offsetSecs)));
    }
    aaf.player.play();
    // Enabling is queued on the event thread; during a test the choose buttons turn on after the
    // first play, and the score sliders only in a shootout.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        btnStop.setEnabled(true);
        if (hist.inShootout || hist.inABXTest) {
          setChoosersAndScoreSlidersEnabled(true, hist.inShootout);
        }
      }
    }
                           );
  }

  // handles starting an ABXTest as well as playing X
  private void playX() {
    // Starting ABX during a shootout series throws that series away, so the user must confirm.
    if (hist.inShootoutSeries && !confirmDialog(confirmTestKillString)) {
      return;
    }
    stopPlayers(false);
    int playableCount = countPlayables();
    // ABX needs at least two playable files; otherwise only the results text is refreshed.
    if (playableCount < 2) {
      updateResultData(false);
      return;
    }
    doChangedFilesRefresh();
    if (!hist.inABXTest) {
      // bring out of shootout mode if necessary
      if (!hist.inABXSeries) {
        // Results are hidden at the start of a new series but stay as the user set them between
        // trials of the same series.
        hideResults = true;
      }
      btnShowHideResults.setText(hideResults ? showString : hideString);
      if (hist.inShootoutSeries) {
        hist = new TestHistory();
        btnShootout.setBackground(null);
        btnShootout.setText(startShootoutString);
        updateFileRowsForCurrentShootoutState();
      }
      hist.inABXTest = true;
      hist.inABXSeries = true;
      btnPlayX.setText(playXAgainString);
      btnPlayX.setBackground(Color.PINK);
      // The draw is over playable rows only and is then mapped back to a row index. Example: rows
      // [ready, empty, ready] with a draw of 1 reach curPlayableIndex 1 at i = 2, so X is row 2.
      int playableIndex = sr.nextInt(playableCount); // picks index among only playable...
      int curPlayableIndex = -1;
      for (int i = 0; i < aafs.size(); i++) {
        if (aafs.get(i).readyToPlay) {
          curPlayableIndex++;
        }
        if (curPlayableIndex == playableIndex) {
          hist.currentX = i; // now set to actual index, not index among playable.
          break;
        }
      }
      hist.currentPlaying = hist.currentX;
      hist.lastPlayed = hist.currentX;
      playFile(hist.currentX, true, true);
      // The answer is recorded when X is first played, before any guess.
      hist.answers.add(hist.currentX);
    } else {
      // replay the current X
      playFile(hist.currentX, false, true);
    }
    updateResultData(false);
  }

  private void shootout() {
    if (countPlayables() < 2) {
      return;
    }
    // A shootout awaiting its choice cannot be restarted; the user must choose first.
    if (hist.inShootout) {
      return;
    }
    if (hist.inABXSeries && !confirmDialog(confirmTestKillString)) {
      return;
    }
    stopPlayers(false);
    updateResultData(false);
    doChangedFilesRefresh();
    if (hist.inABXSeries) {
      // end the ABX series
      hist = new TestHistory();
      btnPlayX.setBackground(null);
      btnPlayX.setText(startABXString);
      // The per-row shootout totals are cleared when switching from ABX, since the rows now start
      // a new series.
      resetShootoutStatsInPlayers();
    }
    if (!hist.inShootoutSeries) {
      hideResults = true;
    }
    btnShowHideResults.setText(hideResults ? showString : hideString);
    hist.inShootout = true;
    hist.inShootoutSeries = true;
    btnShootout.setText(inShootoutString);
    btnShootout.setBackground(Color.PINK);
    // Empty rows are removed before shuffling, and i is stepped back so the row that slid into
    // this index is checked too.
    for (int i = 0; i < aafs.size(); i++) {
      if (!aafs.get(i).readyToPlay) {
        removeTempFileIfPresent(aafs.get(i));
        aafs.remove(i); // in shootout, remove anything that's not a playable file.
        i--;
      }
    }
    shuffleFileRows();
    hist.lastPlayed = -1; // the rows have moved, so the old index names no file or another one
    refreshFileRowsPanel(); // redraw to show new order
    updateFileRowsForCurrentShootoutState();
    updateResultData(false);
  }

  /**
   * Does nothing unless a trial awaits a choice and the row is loaded and its choose button is
   * enabled.
   */
  private void choosePressed(int fileId) {
    if (!hist.inABXTest && !hist.inShootout) {
      return;
    }
    if (fileId > aafs.size() - 1) {
      return;
    }
    if (!aafs.get(fileId).btnChoose.isEnabled()) {
      return;
    }
    if (!aafs.get(fileId).readyToPlay) {
      return;
    }
    stopPlayers(false);
    if (hist.inABXTest) {
      hist.inABXTest = false;
      btnPlayX.setText(playNextXString);
      hist.choices.add(fileId);
      if (hist.currentX == fileId) {
        hist.numCorrect++;
        if (alertOn) {
          playAlert(true);
        }
      } else {
        if (alertOn) {
          playAlert(false);
        }
      }
      hist.currentX = -1;
      // Example: 12 correct of 16 guesses gives 75.0; the p-value uses 1 / playable count as the
      // chance rate, so with two files each guess is a coin flip.
      hist.percCorrect = 100.0f * ((float) hist.numCorrect / hist.choices.size());
      hist.pValue = BinomialDistribution.computePValue(hist.numCorrect, hist.choices.size(),
                    (1.0 / countPlayables()));
    } else {
      hist.inShootout = false;
      btnShootout.setText(nextShootoutString);
      // A shootout choice counts for the chosen row, and every row's slider value is added to its
      // score.
      aafs.get(fileId).chosenInShootout++;
      // add the slider scores to each file's total
      combineSliderScores();
      hist.shootoutsDone++;
    }
    // Choose buttons and sliders are turned off until the next trial's first play; sliders return
    // to 0.
    setChoosersAndScoreSlidersEnabled(false, false);
    updateResultData(false);
  }

  private void playAlert(boolean success) {
    // With success false, or true but no success clip loaded, the failure clip is played.
    if (success && alertSuccessPlayer != null) {
      alertSuccessPlayer.play();
    } else if (alertFailurePlayer != null) {
      alertFailurePlayer.play();
    }
  }

  private void stopPlayers(boolean trueStop) {
    // currentPlaying is cleared before any pause, so the PAUSED events these pauses cause are not
    // treated as loop ends in changed(). Both modes pause rather than stop, which keeps each
    // position. trueStop then calls handleKeySeek(-1.0, true) once, which moves the last played
    // file back from where it is.
    hist.currentPlaying = -1;
    for (int i = 0; i < aafs.size(); i++) {
      if (aafs.get(i).player != null) {
        aafs.get(i).player.pause();
      }
    }
    if (trueStop) {
      handleKeySeek(-1.0, true);
    }
    // The stop button is disabled directly; the time thread also updates it on each poll except on
    // macOS.
    btnStop.setEnabled(false);
  }

  private void setChoosersAndScoreSlidersEnabled(boolean enableChoosers, boolean enableScoreSliders) {
    for (int i = 0; i < aafs.size(); i++) {
      if (!enableScoreSliders) {
        // Sliders are zeroed whenever they are disabled, so a score counts only for the shootout
        // in which it was set.
        aafs.get(i).scoreSlider.setValue(0);
      }
      aafs.get(i).btnChoose.setEnabled(enableChoosers);
      aafs.get(i).scoreSlider.setEnabled(enableScoreSliders);
    }
  }

  private void resetShootoutStatsInPlayers() {
    for (int i = 0; i < aafs.size(); i++) {
      aafs.get(i).chosenInShootout = 0;
      aafs.get(i).score = 0;
    }
  }

  private void combineSliderScores() {
    for (int i = 0; i < aafs.size(); i++) {
      // Each row's score and the overall total grow by the slider values at the moment of
      // choosing.
      aafs.get(i).score += aafs.get(i).scoreSlider.getValue();
      hist.totalScore += aafs.get(i).scoreSlider.getValue();
    }
  }

  private void resetTest(boolean isResetButton) {
    resetTest(isResetButton, true);
  }

  /**
   * Starts a new history with results hidden and both test buttons back in their idle state, then
   * rebuilds the rows so shootout masking is removed.
   */
  private void resetTest(boolean isResetButton, boolean stopPlayers) {
    if (stopPlayers) {
      stopPlayers(false);
    }
    hist = new TestHistory();
    hideResults = true;
    btnShowHideResults.setText(hideResults ? showString : hideString);
    btnPlayX.setText(startABXString);
    btnPlayX.setBackground(null);
    btnShootout.setText(startShootoutString);
    btnShootout.setBackground(null);
    resetShootoutStatsInPlayers();
    // The Reset button restores the help text; every other caller shows the current result
    // summary.
    updateResultData(isResetButton);
    refreshFileRowsPanel();
  }

  /**
   * Updates the results pane and bars for the current test state.
   */
  private void updateResultData(boolean shouldPutInitialTextBack) {
    String s = null;
    // With results hidden only counts are shown, so file identities and scores are not revealed
    // during the test.
    if (hideResults) {
      if (hist.inShootoutSeries) {
        s = "\n\n\t\t\tCompleted shootouts: " + hist.shootoutsDone +
            "\n\n\t\t\t(play files above, then click \"" + chooseButtonText +
            "\" on one)\n\n\t\t\tNOTE: must then click \"" + nextShootoutString +
            "\" to move to next shootout trial.\n\n\t\t\t" +
            "You can optionally 'score' the files using the sliders,\n\t\t\tand the " +
            "score totals will be revealed at the end.";
      } else {
        s = "\n\n\t\t\tCompleted trials: " + hist.choices.size() + "\n\n\t\t\t(other data hidden)";
      }
      resultsBarsPanel.setVisible(false);
    } else {
      s = generateResultsDataString();
      if (!hist.inShootoutSeries) {
        accuracyBar.setValue(Math.round(hist.percCorrect));
        // Confidence is (1 - p) as a percentage. Example: p = 0.038 gives 0.962 * 100, which
        // rounds to 96.
        confidenceBar.setValue(Math.round((float) (1.0 - hist.pValue) * 100.0f));
        resultsBarsPanel.setVisible(true);
      }
    }
    if (shouldPutInitialTextBack) {
      txtpnResults.setText(resultPaneInitialString);
    } else {
      txtpnResults.setText(s);
    }
    txtpnResults.setCaretPosition(0);
  }

  private String generateResultsDataString() {
    StringBuffer sb = new StringBuffer(2048);
    if (hist.inShootoutSeries) {
      sb.append(("Completed shootouts: " + hist.shootoutsDone +
                 "\n\nIndividual test results from among " +
                 countPlayables() + " possible files:\n\n" +
                 generateShootoutHistoryString("\n")));
    } else if (hist.inABXSeries) {
      // When no guess has been made, the percentage is left out and the confidence is shown as 0
      // rather than from the initial p-value of 1.0.
      sb.append(
        ("Completed trials: " + hist.choices.size() + "\n" +
         "Number correct: " +
         hist.numCorrect + (hist.choices.size() > 0 ? (" (" + hist.percCorrect + "%)") : "") + "\n" +
         "Confidence that your results are better than chance: " +
         ((hist.choices.size() == 0 ? 0.0 : 1.0 - hist.pValue)) + " (" +
         (((hist.choices.size() == 0 ? 0.0 : 1.0 - hist.pValue)) * 100.0) + "%)\n\n" +
         "Last played: " + (hist.lastPlayed != -1 ? aafs.get(hist.lastPlayed).labelString : "none") + "\n\n" +
         "Individual test results [choice/actual] from among " +
         countPlayables() + " possible files:\n" + generateTestHistoryString("\n")));
    } else {
      sb.append("\n\n\t\t\tNo completed trials -- nothing to display.\n");
    }
    // Each playable file is listed with its path and gain, including in shootouts, so this text
    // reveals identities whenever it is shown.
    sb.append(countPlayables() > 0 ? "\nFiles in use:\n\n" : "");
    for (int i = 0; i < aafs.size(); i++) {
      if (aafs.get(i).readyToPlay) {
        sb.append(aafs.get(i).labelString + ": " +
                  aafs.get(i).URL + "\t" +
                  "gain: " + generateGainString(aafs.get(i).gain) + " dBFS" + "\n");
      }
    }
    return sb.toString();
  }

  // hides or reveals file identities in the rows depending on shootout and results state
  private void updateFileRowsForCurrentShootoutState() {
    ABXAudioFile aaf = null;
    for (int i = 0; i < aafs.size(); i++) {
      aaf = aafs.get(i);
      // While a shootout hides results each row shows a placeholder and its load, remove, gain and
      // offset controls are disabled; otherwise the real values come back.
      if (hist.inShootoutSeries && hideResults) {
        aaf.fileTextField.setText(generateShootoutFileTextField());
        aaf.btnFileLoadButton.setText(inShootoutFileButtonText);
        aaf.btnFileLoadButton.setEnabled(false);
        aaf.btnRemove.setEnabled(false);
        aaf.txtdb.setText(inShootoutGainText);
        aaf.txtdb.setEnabled(false);
        aaf.txts.setText(inShootoutOffsetText);
        aaf.txts.setEnabled(false);
      } else {
        aaf.fileTextField.setText(aaf.fileTextFieldText);
        aaf.btnFileLoadButton.setText(aaf.labelString);
        aaf.btnFileLoadButton.setEnabled(true);
        aaf.btnRemove.setEnabled(true);
        aaf.txtdb.setText(generateGainString(aaf.gain));
        aaf.txtdb.setEnabled(true);
        aaf.txts.setText(generateOffsetString(aaf.offsetSecs));
        aaf.txts.setEnabled(true);
      }
    }
  }

  /**
   * Return a count of how many files are slotted into ABX file slots.
   */
  private int countPlayables() {
    int count = 0;
    for (int i = 0; i < aafs.size(); i++) {
      // Counts rows whose file loaded; empty and failed rows are skipped.
      count += aafs.get(i).readyToPlay ? 1 : 0;
    }
    return count;
  }

  /**
   * Return index of player that's actually playing.
   */
  private int getPlayingId() {
    // Returns the first playing row; the play paths pause all other players before starting one,
    // so at most one is expected.
    for (int i = 0; i < aafs.size(); i++) {
      if (aafs.get(i).readyToPlay && aafs.get(i).player.getStatus() == MediaPlayer.Status.PLAYING) {
        return i;
      }
    }
    return -1;
  }

  private int findFileID(AWTEvent e) {
    return findFileID((JComponent) e.getSource());
  }

  private int findFileID(Component c) {
    // Only components placed directly in a GridBagLayout container have a grid row; everything
    // else gives -1.
    if (!(c instanceof JComponent && ((JComponent) c).getParent() != null &&
          ((JComponent) c).getParent().getLayout() instanceof GridBagLayout &&
          ((GridBagLayout) ((JComponent) c).getParent().getLayout()).getConstraints(
            (JComponent) c) instanceof GridBagConstraints)) {
      return -1;
    }
    try {
      // Example: a button at grid row 3 belongs to aafs index 2.
      return ((GridBagLayout) c.getParent().getLayout()).getConstraints(c).gridy - 1; // row 0 is the header row
    } catch (Exception ex) {
      System.out.println(exceptionString + ex + "\n\nlocation: 1");
      return -1;
    }
  }

  private boolean isEventAtColumn(AWTEvent e, int columnIndex) {
    // Any event source outside a GridBagLayout cell is treated as not being in the column.
    if ((e.getSource()) == null ||
        !(e.getSource() instanceof JComponent) ||
        ((JComponent) e.getSource()).getParent() == null ||
        !(((JComponent) e.getSource()).getParent().getLayout() instanceof GridBagLayout) ||
        !(((GridBagLayout) ((JComponent) e.getSource()).getParent().getLayout()).getConstraints(
            (JComponent) e.getSource()) instanceof GridBagConstraints)) {
      return false;
    }
    try {
      return ((GridBagLayout) ((JComponent) e.getSource()).getParent().getLayout()).getConstraints(
               (JComponent) e.getSource()).gridx == columnIndex;
    } catch (Exception ex) {
      System.out.println(exceptionString + ex + "\n\nlocation: 2");
      return false;
    }
  }

  private void shuffleFileRows() {
    // Repeatedly removing a random remaining row builds a uniformly shuffled list. Row letters
    // come from the new positions when the panel is rebuilt, so they no longer match the old
    // files.
    ArrayList<ABXAudioFile> newList = new ArrayList<ABXAudioFile>(aafs.size());
    for (int i = 0, j = aafs.size(); i < j; i++) {
      newList.add(aafs.remove(sr.nextInt(aafs.size())));
    }
    aafs = newList;
  }

  private boolean isEventOnButton(AWTEvent e, String buttonText) {
    try {
      // Only buttons are compared, so a text field that happens to show the same text is never
      // taken for a choose button.
      if (!(e.getSource() instanceof JButton)) {
        return false;
      }
      return ((JButton) e.getSource()).getText().equals(buttonText);
    } catch (Exception ex) {
      System.out.println(exceptionString + ex + "\n\nlocation: 3");
      return false;
    }
  }

  private String generateTestHistoryString(String sep) {
    StringBuffer sb = new StringBuffer(5 * hist.answers.size());
    for (int i = 0; i < hist.answers.size(); i++) {
      // Only trials with a guess are listed; the X awaiting a guess is left out. Example line:
      // "Test #1 [ A / B ]" means A was chosen and B was X.
      if (hist.choices.size() > i && hist.choices.get(i) != null) {
        sb.append("Test #" + (i + 1) + "\t[ " +
                  generateLabelString(hist.choices.get(i).intValue()) + " / " +
                  generateLabelString(hist.answers.get(i).intValue()) + " ]" + sep);
      }
    }
    return sb.length() == 0 ? noTestsYetString + sep : sb.toString();
  }

  private String generateShootoutHistoryString(String sep) {
    StringBuffer sb = new StringBuffer(40 * aafs.size());
    StringBuffer sb2 = new StringBuffer(40 * aafs.size());
    ABXAudioFile aaf = null;
    for (int i = 0; i < aafs.size(); i++) {
      aaf = aafs.get(i);
      if (aaf.readyToPlay) {
        // Percentages are rounded to two decimals by scaling by 10000, rounding and dividing by
        // 100. Example: chosen 2 of 3 shootouts gives 6666.67, rounding to 6667 and shown as
        // 66.67%.
        sb.append("\"" + generateLabelString(i) + "\" chosen:\t" + aaf.chosenInShootout + " time" +
                  (aaf.chosenInShootout == 1 ? "" : "s") +
                  (hist.shootoutsDone > 0 ? ("\t(" + String.format("%1$.2f",
                        (((float) Math.round((((float) aaf.chosenInShootout / hist.shootoutsDone) * 10000)) / 100))) + "%)") : "") +
                  "\t(file: " + aaf.URL + ")" + sep);
        // Scoring lines appear only when some slider score was recorded; the average is the row's
        // total score divided by the number of shootouts.
        if (hist.totalScore > 0) {
          sb2.append("\"" + generateLabelString(i) + "\" average score:\t" +
                     String.format("%1$.2f", ((float) aaf.score / hist.shootoutsDone)) +
                     "\ttotal points: " + aaf.score +
                     "\t(" + (String.format("%1$.2f", (float) Math.round(((float) aaf.score / hist.totalScore) * 10000) / 100)) + "%)" +
                     "\t(file: " + aaf.URL + ")" + sep);
        }
      }
    }
    return sb.length() == 0 ?
           noTestsYetString + sep :
           sb.toString() + (sb2.length() == 0 ?
                            ("\n" + noScoringDoneString + "\n") : (
                              "\nIndividual scoring results (" + hist.totalScore + " total points):\n\n" + sb2.toString()));
  }

  private class ABXFileFilter extends FileFilter {
    @Override
    public boolean accept(File f) {
      // Directories are accepted so the user can move through them in the chooser; files must end
      // in the fileset extension, in any case.
      if (f.isDirectory()) {
        return true;
      }
      String extension = getExtension(f);
      if (extension != null) {
        if (extension.equalsIgnoreCase(ABXFileExtensionText)) {
          return true;
        }
      }
      return false;
    }

    public String getExtension(File f) {
      String ext = null;
      String s = f.getName();
      int i = s.lastIndexOf('.');
      // The dot must be neither the first nor the last character, so ".abx" and "set." both have
      // no extension.
      if (i > 0 && i < s.length() - 1) {
        ext = s.substring(i + 1).toLowerCase();
      }
      return ext;
    }

    @Override
    public String getDescription() {
      return fileFilterText;
    }
  }

  /**
   * Create the frame.
   */
  public ABX23() {
    hist = new TestHistory();
    setTitle(programName + " " + versionString);
    setSize(new Dimension(600, 400));
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));

    addKeyListener(this);

    splitPane = new JSplitPane();
    splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    getContentPane().add(splitPane);

    filesScrollPane = new JScrollPane();
    filesScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    filesScrollPane.getVerticalScrollBar().setUnitIncrement(16);
    filesScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
    filesScrollPane.setPreferredSize(new Dimension(200, 200));
    splitPane.setTopComponent(filesScrollPane);

    fileHeaderPanel = new JPanel();
    fileHeaderPanel.setAlignmentY(Component.TOP_ALIGNMENT);
    GridBagLayout gbl_fileHeaderPanel = new GridBagLayout();
    // Row 0 holds the column header and row 1 the file rows; the heavy weight on the last row
    // takes spare height so the rows stay at the top.
    gbl_fileHeaderPanel.rowHeights = new int[]{0, 25, 0};
    gbl_fileHeaderPanel.rowWeights = new double[]{0.0, 0.0, 10000.0};
    fileHeaderPanel.setLayout(gbl_fileHeaderPanel);
    filesScrollPane.setViewportView(fileHeaderPanel);
    // Resizes of the scroll pane reach componentResized, which refits the panels to its width.
    filesScrollPane.addComponentListener(this);

    fileRowHeaderPanel = new JPanel();
    GridBagLayout gbl_fileRowHeaderPanel = new GridBagLayout();
    gbl_fileRowHeaderPanel.columnWidths = new int[]{100, 100, 100, 100};
    fileRowHeaderPanel.setLayout(gbl_fileRowHeaderPanel);

    fileRowsPanel = new JPanel();
    GridBagLayout gbl_fileRowsPanel = new GridBagLayout();
    gbl_fileRowsPanel.rowHeights = new int[]{0, 25, 0};
    gbl_fileRowsPanel.rowWeights = new double[]{0.0, 0.0, 10000.0};
    fileRowsPanel.setLayout(gbl_fileRowsPanel);
    fileRowsPanel.setMinimumSize(new Dimension(200, 200));
    GridBagConstraints gbc_fileRowHeaderPanel = new GridBagConstraints();
    gbc_fileRowHeaderPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_fileRowHeaderPanel.gridx = 0;
    gbc_fileRowHeaderPanel.gridy = 0;
    GridBagConstraints gbc_fileRowsPanel = new GridBagConstraints();
    gbc_fileRowsPanel.fill = GridBagConstraints.HORIZONTAL;
    gbc_fileRowsPanel.gridx = 0;
    gbc_fileRowsPanel.gridy = 1;
    fileHeaderPanel.add(fileRowHeaderPanel, gbc_fileRowHeaderPanel);
    fileHeaderPanel.add(fileRowsPanel, gbc_fileRowsPanel);

    mainPanel = new JPanel();
    mainPanel.setPreferredSize(new Dimension(845, 315));
    splitPane.setBottomComponent(mainPanel);
    mainPanel.setLayout(new BorderLayout(0, 0));

    JPanel controlPanel = new JPanel();
    mainPanel.add(controlPanel, BorderLayout.NORTH);
    GridBagLayout gbl_controlPanel = new GridBagLayout();
    gbl_controlPanel.rowHeights = new int[]{25, 15, 15, 15};
    gbl_controlPanel.columnWeights = new double[]{1, 1, 1, 1};
    gbl_controlPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
    controlPanel.setLayout(gbl_controlPanel);

    btnPlayX = new JButton(startABXString);
    btnPlayX.addActionListener(this);
    btnPlayX.setFocusable(false);
    GridBagConstraints gbc_btnPlayX = new GridBagConstraints();
    gbc_btnPlayX.fill = GridBagConstraints.BOTH;
    gbc_btnPlayX.insets = new Insets(0, 0, 5, 5);
    gbc_btnPlayX.gridx = 0;
    gbc_btnPlayX.gridy = 0;
    controlPanel.add(btnPlayX, gbc_btnPlayX);

    btnShootout = new JButton(startShootoutString);
    btnShootout.addActionListener(this);
    btnShootout.setFocusable(false);
    GridBagConstraints gbc_btnStartShootout = new GridBagConstraints();
    gbc_btnStartShootout.fill = GridBagConstraints.BOTH;
    gbc_btnStartShootout.insets = new Insets(0, 0, 5, 5);
    gbc_btnStartShootout.gridx = 1;
    gbc_btnStartShootout.gridy = 0;
    controlPanel.add(btnShootout, gbc_btnStartShootout);

    btnShowHideResults = new JButton(showString);
    btnShowHideResults.addActionListener(this);
    btnShowHideResults.setFocusable(false);
    GridBagConstraints gbc_btnShowHIdeResults = new GridBagConstraints();
    gbc_btnShowHIdeResults.fill = GridBagConstraints.BOTH;
    gbc_btnShowHIdeResults.insets = new Insets(0, 0, 5, 5);
    gbc_btnShowHIdeResults.gridx = 2;
    gbc_btnShowHIdeResults.gridy = 0;
    controlPanel.add(btnShowHideResults, gbc_btnShowHIdeResults);

    btnReset = new JButton(resetString);
    btnReset.addActionListener(this);
    btnReset.setFocusable(false);
    GridBagConstraints gbc_btnReset = new GridBagConstraints();
    gbc_btnReset.fill = GridBagConstraints.BOTH;
    gbc_btnReset.insets = new Insets(0, 0, 5, 0);
    gbc_btnReset.gridx = 3;
    gbc_btnReset.gridy = 0;
    controlPanel.add(btnReset, gbc_btnReset);

    JLabel lblPlayPos = new JLabel(sliderPlayPosText);
    GridBagConstraints gbc_playPosLabel = new GridBagConstraints();
    gbc_playPosLabel.anchor = GridBagConstraints.EAST;
    gbc_playPosLabel.fill = GridBagConstraints.VERTICAL;
    gbc_playPosLabel.insets = new Insets(0, 0, 5, 5);
    gbc_playPosLabel.gridx = 0;
    gbc_playPosLabel.gridy = 1;
    controlPanel.add(lblPlayPos, gbc_playPosLabel);

    playPosSlider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, 0);
    // The custom UI hides the thumb while nothing plays; the slider stays disabled until the time
    // thread enables it during playback.
    playPosSlider.setUI(new ABXPosSliderUI(playPosSlider, this));
    playPosSlider.setEnabled(false);
    playPosSlider.addChangeListener(this);
    playPosSlider.setFocusable(false);
    GridBagConstraints gbc_playPosSlider = new GridBagConstraints();
    gbc_playPosSlider.gridwidth = 2;
    gbc_playPosSlider.fill = GridBagConstraints.BOTH;
    gbc_playPosSlider.insets = new Insets(0, 0, 5, 5);
    gbc_playPosSlider.gridx = 1;
    gbc_playPosSlider.gridy = 1;
    controlPanel.add(playPosSlider, gbc_playPosSlider);

    lblCurTime = new JLabel(nothingPlayingTimeFieldText);
    GridBagConstraints gbc_curTimeLabel = new GridBagConstraints();
    gbc_curTimeLabel.insets = new Insets(0, 0, 5, 0);
    gbc_curTimeLabel.gridx = 3;
    gbc_curTimeLabel.gridy = 1;
    controlPanel.add(lblCurTime, gbc_curTimeLabel);

    JLabel startSliderLabel = new JLabel(sliderStartText);
    startSliderLabel.setToolTipText(sliderTooltipText);
    GridBagConstraints gbc_startSliderLabel = new GridBagConstraints();
    gbc_startSliderLabel.anchor = GridBagConstraints.EAST;
    gbc_startSliderLabel.fill = GridBagConstraints.VERTICAL;
    gbc_startSliderLabel.insets = new Insets(0, 0, 5, 5);
    gbc_startSliderLabel.gridx = 0;
    gbc_startSliderLabel.gridy = 2;
    controlPanel.add(startSliderLabel, gbc_startSliderLabel);

    startSlider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, 0);
    startSlider.setToolTipText(sliderTooltipText);
    startSlider.addChangeListener(this);
    startSlider.setFocusable(false);
    GridBagConstraints gbc_startSlider = new GridBagConstraints();
    gbc_startSlider.gridwidth = 2;
    gbc_startSlider.fill = GridBagConstraints.BOTH;
    gbc_startSlider.insets = new Insets(0, 0, 5, 5);
    gbc_startSlider.gridx = 1;
    gbc_startSlider.gridy = 2;
    controlPanel.add(startSlider, gbc_startSlider);

    btnStartS = new JButton(nullSliderButtonText);
    btnStartS.addActionListener(this);
    btnStartS.setFocusable(false);
    btnStartS.setToolTipText(sliderButtonTooltipText);
    GridBagConstraints gbc_btnStartS = new GridBagConstraints();
    gbc_btnStartS.insets = new Insets(0, 0, 5, 0);
    gbc_btnStartS.gridx = 3;
    gbc_btnStartS.gridy = 2;
    controlPanel.add(btnStartS, gbc_btnStartS);

    JLabel endSliderLabel = new JLabel(sliderEndText);
    endSliderLabel.setToolTipText(sliderTooltipText);
    GridBagConstraints gbc_endSliderLabel = new GridBagConstraints();
    gbc_endSliderLabel.anchor = GridBagConstraints.EAST;
    gbc_endSliderLabel.insets = new Insets(0, 0, 0, 5);
    gbc_endSliderLabel.fill = GridBagConstraints.VERTICAL;
    gbc_endSliderLabel.gridx = 0;
    gbc_endSliderLabel.gridy = 3;
    controlPanel.add(endSliderLabel, gbc_endSliderLabel);

    // Starts at the maximum so the initial play range covers the whole overlap.
    endSlider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, sliderMax);
    endSlider.setToolTipText(sliderTooltipText);
    endSlider.addChangeListener(this);
    endSlider.setFocusable(false);
    endSlider.setPaintLabels(true);
    GridBagConstraints gbc_endSlider = new GridBagConstraints();
    gbc_endSlider.insets = new Insets(0, 0, 0, 5);
    gbc_endSlider.gridwidth = 2;
    gbc_endSlider.fill = GridBagConstraints.BOTH;
    gbc_endSlider.gridx = 1;
    gbc_endSlider.gridy = 3;
    controlPanel.add(endSlider, gbc_endSlider);

    btnEndS = new JButton(nullSliderButtonText);
    btnEndS.addActionListener(this);
    btnEndS.setFocusable(false);
    btnEndS.setToolTipText(sliderButtonTooltipText);
    GridBagConstraints gbc_btnEndS = new GridBagConstraints();
    gbc_btnEndS.gridx = 3;
    gbc_btnEndS.gridy = 3;
    controlPanel.add(btnEndS, gbc_btnEndS);

    resultsScrollPane = new JScrollPane();
    resultsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
    mainPanel.add(resultsScrollPane, BorderLayout.CENTER);

    JPanel resultsPanel = new JPanel();
    resultsScrollPane.setViewportView(resultsPanel);
    resultsPanel.setLayout(new GridLayout(0, 1, 5, 5));

    txtpnResults = new JTextPane();
    // Removes the text pane's own drag-and-drop and clipboard handling; copying goes through
    // copyTextPane instead.
    txtpnResults.setTransferHandler(null);
    txtpnResults.setEditable(false);
    txtpnResults.setText(resultPaneInitialString);
    // The results pane is the usual focus owner, so its key listener carries all keyboard
    // shortcuts.
    txtpnResults.addKeyListener(this);
    resultsPanel.add(txtpnResults);

    copyMenuItem = new JMenuItem("copy");
    selectAllMenuItem = new JMenuItem("select all");
    JPopupMenu popupMenu = new JPopupMenu();

    popupMenu.add(copyMenuItem);
    popupMenu.add(selectAllMenuItem);
    copyMenuItem.addActionListener(this);
    selectAllMenuItem.addActionListener(this);

    txtpnResults.addMouseListener(new MouseHandler(popupMenu));

    // progress bars at the bottom
    resultsBarsPanel = new JPanel();
    mainPanel.add(resultsBarsPanel, BorderLayout.SOUTH);
    GridBagLayout gbl_resultsBarPanel = new GridBagLayout();
    gbl_resultsBarPanel.rowHeights = new int[]{13, 20};
    gbl_resultsBarPanel.columnWeights = new double[]{1.0, 1.0};
    gbl_resultsBarPanel.rowWeights = new double[]{0.0, 0.0};
    resultsBarsPanel.setLayout(gbl_resultsBarPanel);

    JLabel lblAccuracy = new JLabel(accuracyString);
    GridBagConstraints gbc_lblAccuracy = new GridBagConstraints();
    gbc_lblAccuracy.anchor = GridBagConstraints.NORTH;
    gbc_lblAccuracy.gridx = 0;
    gbc_lblAccuracy.gridy = 0;
    resultsBarsPanel.add(lblAccuracy, gbc_lblAccuracy);

    accuracyBar = new JProgressBar(); // 0 to 100
    GridBagConstraints gbc_progressBar = new GridBagConstraints();
    gbc_progressBar.insets = new Insets(0, 0, 0, 5);
    gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
    gbc_progressBar.gridx = 0;
    gbc_progressBar.gridy = 1;
    accuracyBar.setStringPainted(true);
    resultsBarsPanel.add(accuracyBar, gbc_progressBar);

    JLabel lblConfidence = new JLabel(confidenceString);
    GridBagConstraints gbc_lblConfidence = new GridBagConstraints();
    gbc_lblConfidence.anchor = GridBagConstraints.NORTH;
    gbc_lblConfidence.gridx = 1;
    gbc_lblConfidence.gridy = 0;
    resultsBarsPanel.add(lblConfidence, gbc_lblConfidence);

    confidenceBar = new JProgressBar();
    GridBagConstraints gbc_progressBarConf = new GridBagConstraints();
    gbc_progressBarConf.insets = new Insets(0, 5, 0, 0);
    gbc_progressBarConf.fill = GridBagConstraints.HORIZONTAL;
    gbc_progressBarConf.gridx = 1;
    gbc_progressBarConf.gridy = 1;
    confidenceBar.setStringPainted(true);
    resultsBarsPanel.add(confidenceBar, gbc_progressBarConf);
  }

  private class MouseHandler extends MouseAdapter {
    /**
     * Shows the copy and select-all menu on the pane, checking both press and release because
     * platforms differ on which of them is the popup trigger.
     */
    private JPopupMenu popupMenu = null;

    public MouseHandler(JPopupMenu popup) {
      popupMenu = popup;
    }

    @Override
    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  // hides the play position thumb while nothing is playing
  private class ABXPosSliderUI extends SynthSliderUI {
    /**
     * Both paintThumb overloads are guarded, since either may be used for painting.
     */
    private ABX23 abx2 = null;

    public ABXPosSliderUI(JSlider s, ABX23 abx2) {
      super(s);
      this.abx2 = abx2;
    }

    @Override
    public void paintThumb(Graphics g) {
      if (abx2.anyPlayerPlaying()) {
        super.paintThumb(g);
      }
    }

    @Override
    public void paintThumb(SynthContext context, Graphics g, Rectangle thumbBounds) {
      if (abx2.anyPlayerPlaying()) {
        super.paintThumb(context, g, thumbBounds);
      }
    }
  }

  // shows the current score in a popup while the score slider is dragged
  private class ABXScoreSliderUI extends SynthSliderUI implements MouseMotionListener, MouseListener {
    /**
     * Shows the slider's current value in a one-item popup above the pointer while it is pressed
     * or dragged, and hides it on release.
     */
    final JPopupMenu pop = new JPopupMenu();
    JMenuItem item = new JMenuItem();

    public ABXScoreSliderUI(final JSlider slider) {
      super(slider);
      slider.addMouseMotionListener(this);
      slider.addMouseListener(this);
      pop.add(item);
      pop.setDoubleBuffered(true);
    }

    public void showToolTip(final MouseEvent me) {
      item.setText("score: " + slider.getValue());

      int x = me.getX();
      pop.show(me.getComponent(), x - 39, -29);
      // The item is disarmed so the popup does not look highlighted as a selected menu item.
      item.setArmed(false);
    }

    @Override
    public void mouseDragged(final MouseEvent me) {
      showToolTip(me);
    }

    @Override
    public void mouseMoved(MouseEvent me) {}

    @Override
    public void mousePressed(MouseEvent me) {
      showToolTip(me);
    }

    @Override
    public void mouseClicked(MouseEvent me) {}

    @Override
    public void mouseReleased(MouseEvent me) {
      pop.setVisible(false);
    }

    @Override
    public void mouseEntered(MouseEvent me) {}

    @Override
    public void mouseExited(MouseEvent me) {}
  }

  /**
   * Time update code.
   */
  private class TimeUpdateThread implements Runnable {
    /**
     * Polls forever on its own thread, about every delayMs, updating the time label, the play
     * position slider and the stop button. An interrupt or an error in the update ends the loop
     * for good.
     */
    ABX23 abx2 = null;
    JLabel timeField = null;
    int delayMs = 100;
    int result;
    double curTime = 0.0;

    public TimeUpdateThread(JLabel timeField, int delayMs, ABX23 abx2) {
      this.timeField = timeField;
      this.delayMs = delayMs;
      this.abx2 = abx2;
    }

    @Override
    public void run() {
      try {
        while (true) {
          // The rows are changed on the event thread, so they are read there too, between changes.
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              result = getPlayingId();
              if (result > -1) {
                // Same formula as in handleSliderButton: player time shifted onto the overlap, so
                // the label reads 00:00.000 at the start of the overlap.
                curTime = aafs.get(result).player.getCurrentTime().toSeconds() -
                  (notionalBoundsL - aafs.get(result).offsetSecs); // position relative to the start of the common overlap
                timeField.setText(generateTimeValue(curTime));
                if (btnStop != null && !is_mac_os_x) {
                  btnStop.setEnabled(true);
                }
                if (playPosSlider != null && !playPosSlider.getValueIsAdjusting()) {
                  // The listener is removed around setValue, so these updates are not taken as a
                  // user drag that seeks. While the user presses the slider it is left alone, so the
                  // seek on release goes to the user's position.
                  playPosSlider.removeChangeListener(abx2);
                  playPosSlider.setEnabled(true);
                  playPosSlider.setValue((int) Math.round((curTime / (notionalBoundsR - notionalBoundsL)) * sliderMax));
                  playPosSlider.addChangeListener(abx2);
                }
              } else {
                // With nothing playing the label resets and the slider goes back to 0, again
                // without firing a seek.
                timeField.setText(nothingPlayingTimeFieldText);
                if (btnStop != null && !is_mac_os_x) {
                  btnStop.setEnabled(false);
                }
                if (playPosSlider != null) {
                  playPosSlider.removeChangeListener(abx2);
                  playPosSlider.setValue(0);
                  playPosSlider.addChangeListener(abx2);
                }
              }
            }
          });
          Thread.sleep(delayMs);
        }
      } catch (InterruptedException ie) {
        System.out.println("Exception while sleeping: " + ie);
      } catch (InvocationTargetException ite) {
        System.out.println("Exception while updating the time: " + ite.getCause());
      }
    }
  }

  private boolean isSupportedFileVersion(String testVersion) {
    // Exact match only, so a null or padded version string is rejected.
    for (String s : supportedFileFormatVersionStrings) {
      if (s.equals(testVersion)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Two instances exist: one on the file row widgets, which drops onto the row under the pointer,
   * and one on the frame, which drops after the last loaded row.
   */
  private class ABXTransferHandler extends TransferHandler {
    private static final long serialVersionUID = 666L;
    private boolean isForFileRowsPanel = false;

    public ABXTransferHandler(boolean isForFileRowsPanel) {
      this.isForFileRowsPanel = isForFileRowsPanel;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
      return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
      if (!canImport(support)) {
        return false;
      }
      // Same confirmation rule as the Reset button, since a drop may replace files in a running
      // test.
      if (hideResults &&
          ((hist.inABXSeries && hist.answers.size() > resetConfirmThreshold) ||
           (hist.inShootoutSeries && hist.shootoutsDone > resetConfirmThreshold)) &&
          !confirmDialog(confirmTestResetString)) {
        return false;
      }
      Transferable t = support.getTransferable();
      List<File> l = null;
      try {
        l = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
        // a single dropped fileset file is loaded as a fileset
        if (l.size() == 1 && l.get(0).isFile() &&
            l.get(0).getName().trim().toLowerCase().endsWith("." + ABXFileExtensionText.toLowerCase())) {
          loadFilesetFromSrc(l.get(0));
          return true;
        }
      } catch (UnsupportedFlavorException usfe) {
        return false;
      } catch (IOException ioe) {
        System.out.println(exceptionString + ioe + "\n\nlocation: 4");
        return false;
      }
      int curRow = -1;
      if (isForFileRowsPanel) {
        curRow = findFileID(support.getComponent());
        if (curRow < 0) {
          System.out.println(exceptionString + " -- curRow was " + curRow +
                             " -- handled OK, but please report issue along " +
                             "with details on how many files were loaded, " +
                             "how many slots were empty, and what you dragged and to where.");
          // A target with no grid row falls back to appending past the last row.
          curRow = aafs.size();
        }
      } else {
        // dropped outside the rows: start after the last loaded file
        for (curRow = aafs.size(); curRow > 0 && !aafs.get(curRow - 1).readyToPlay; curRow--) {
        }
      }
      // a single file replaces the target slot; several files are inserted,
      // except into empty slots or past the end
      boolean overwrite = false;
      // A single file replaces the target row. Several files are inserted as new rows from the
      // target on, shifting loaded rows down; empty rows are filled instead. Example: two files
      // dropped on B with A, B and C loaded go to indexes 1 and 2, and the old B moves to 3.
      overwrite = (l.size() == 1);
      for (File f : l) {
        if (!overwrite &&
            (curRow >= aafs.size() || aafs.get(curRow).readyToPlay)) {
          aafs.add(curRow, new ABXAudioFile());
          handleFileChooser(curRow, f);
        } else {
          if (curRow == aafs.size()) {
            aafs.add(new ABXAudioFile());
          } else {
            // Playback stops, then the slot's old player is disposed and its temp file deleted
            // before the slot is replaced.
            stopPlayers(false);
            removeTempFileIfPresent(aafs.get(curRow));
          }
          aafs.set(curRow, new ABXAudioFile());
          handleFileChooser(curRow, f);
        }
        // Each dropped file goes to the next row after the previous one.
        curRow++;
      }
      return true;
    }
  }

  /**
   * Launch the application.
   */
  public static void main(String[] args) {
    // use US number formatting so decimal points are parsed and shown consistently
    Locale.setDefault(Locale.US);

    // Used later to choose the directory level for the config file and the startup fileset.
    is_mac_os_x = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
    is_windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
    String openWithFile = null;
    if (args.length > 0 && args[0] != null) {
      openWithFile = args[0];
    }
    // initializes JavaFX so media players can be created later
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Queued on the event thread; creating a JFXPanel starts the JavaFX runtime, which Media,
        // MediaPlayer and AudioClip need.
        initAndShowFakeGUIForJavaFXInit();
      }
    });
    try {
      // Nimbus is used when installed; any failure is ignored and the default look and feel stays.
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
        if ("Nimbus".equals(info.getName())) {
          UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    } catch (Exception e) {
    }
    final ABX23 abx2 = new ABX23();

    // The time thread starts while aafs is still empty, so its first polls simply find nothing
    // playing.
    Thread timeLabelUpdater = new Thread(abx2.new TimeUpdateThread(
        abx2.lblCurTime, timeUpdateSleepMs, abx2)
                                        );
    timeLabelUpdater.start();

    // The random source must exist before any ABX trial or shootout shuffle runs.
    abx2.sr = new SecureRandom();
    // The window starts with two empty rows.
    abx2.aafs.add(new ABXAudioFile());
    abx2.aafs.add(new ABXAudioFile());

    // the main transfer handler handles drops outside the file rows
    mainTransferHandler = abx2.new ABXTransferHandler(false);
    fileRowsTransferHandler = abx2.new ABXTransferHandler(true);
    abx2.setTransferHandler(mainTransferHandler);

    // The startup rebuild labels every row with the plain load text instead of a letter.
    abx2.refreshFileRowsPanel(true);
    abx2.resultsBarsPanel.setVisible(false);
    abx2.fileChooser.setCurrentDirectory(new File("/"));
    abx2.loadFileChooser.setDialogTitle(abx2.loadFileDialogTitle);
    abx2.loadFileChooser.setFileFilter(abx2.new ABXFileFilter());
    abx2.saveFileChooser.setCurrentDirectory(new File("/"));
    abx2.saveFileChooser.setDialogTitle(abx2.saveFileDialogTitle);
    abx2.saveFileChooser.setFileFilter(abx2.new ABXFileFilter());
    abx2.saveResultsChooser.setCurrentDirectory(new File("/"));
    abx2.saveResultsChooser.setDialogTitle(abx2.saveResultsDialogTitle);
    abx2.cbxSaveFilePaths.setToolTipText(abx2.saveFilePathsTooltip);
    abx2.saveFileChooser.setAccessory(abx2.cbxSaveFilePaths);
    abx2.setLocationRelativeTo(null);
    abx2.pack();
    // Set after pack so the divider lands at 30% of the real height.
    abx2.splitPane.setDividerLocation(.3);

    ToolTipManager.sharedInstance().setInitialDelay(tooltipInitialDelayMs);
    ToolTipManager.sharedInstance().setDismissDelay(tooltipDismissDelayMs);

    abx2.setVisible(true);
    // Alert clips are optional; if either fails to load both are left null and playAlert plays
    // nothing.
    try {
      abx2.alertSuccessPlayer = new AudioClip(abx2.getClass().getResource(abx2.alertSuccessPath).toString());
      abx2.alertFailurePlayer = new AudioClip(abx2.getClass().getResource(abx2.alertFailurePath).toString());
      abx2.alertSuccessPlayer.setVolume(abx2.alertSuccessGain);
      abx2.alertFailurePlayer.setVolume(abx2.alertFailureGain);
    } catch (Exception e) {
      abx2.alertSuccessPlayer = null;
      abx2.alertFailurePlayer = null;
      System.out.println("Failure loading the alert success/failure" +
                         " audio clips.\n\nError #7\n\nException: " + e);
    }

    // The config is read before the temp directory fallback, so its tmpstorage value wins.
    abx2.openConfigFile(configFileName);
    // fall back to the system temp directory
    if (abx2.tmpDirectoryLocation == null) {
      abx2.tmpDirectoryLocation = System.getProperty("java.io.tmpdir");
      // A blank system temp directory is treated as none, which makes conversion refuse with Error
      // #13.
      if (abx2.tmpDirectoryLocation != null && "".equals(abx2.tmpDirectoryLocation.trim())) {
        abx2.tmpDirectoryLocation = null;
      }
    }
    // removes temp files on close
    abx2.addWindowListener(abx2.new ABXWindowAdapter());

    // a file given on the command line is opened if it is a fileset file
    if (openWithFile != null) {
      try {
        File f = new File(openWithFile);
        // A command-line argument is loaded only when it is a file with the fileset extension;
        // anything else is ignored.
        if (f.isFile() && f.getName().trim().toLowerCase().endsWith(
              "." + abx2.ABXFileExtensionText.toLowerCase())) {
          abx2.loadFilesetFromSrc(f);
        }
      } catch (Exception e) {
        JOptionPane.showMessageDialog(abx2, abx2.fileLoadErrorString +
                                      "\n\nError #0");
        return;
      }
    } else {
      // otherwise open the first fileset file found in the start directory
      try {
        // With no argument, a fileset found next to the program is loaded at startup.
        File f = getFirstABXFileInStartDirectory(abx2);
        if (f != null) {
          abx2.loadFilesetFromSrc(f);
        }
      } catch (Exception e) {
        JOptionPane.showMessageDialog(abx2, abx2.fileLoadErrorString +
                                      "\n\nError #8");
        return;
      }
    }

    // offer to open the website if a newer version is available
    if (abx2.checkForNewVersionOnStartup) {
      String curver = abx2.fetchCurrentVersion(abx2);
      if (curver != null) {
        try {
          // Versions are compared as floats. Example: "2.5" gives 2.5, above 2.43, so the user is
          // offered the download page.
          float latestVersion = Float.parseFloat(curver);
          float currentVersion = Float.parseFloat(versionString);
          if (latestVersion > currentVersion) {
            if (abx2.booleanDialog(newVersionAvailableString,
                                   "No", "Yes", "New version available: " + curver)) {
              URLTools.openURL(abx2.websiteURL);
            }
          }
        } catch (Exception e) {
          System.out.println("Error checking latest version. This version: " +
                             versionString + " found from net: " + curver + ". Error #14");
        }
      }
    }
  }

  /**
   * Fetches the current version string from the website, or null on failure.
   */
  private String fetchCurrentVersion(ABX23 abx2) {
    try {
      // A blank or missing first line counts as no answer; network failures below are only
      // printed, and any other error also shows a dialog.
      String rawresult = URLTools.fetchURLContentsFirstLine(currentVersionURL, versionCheckTimeoutSeconds);
      if (rawresult == null || "".equals(rawresult.trim())) {
        return null;
      } else {
        return rawresult;
      }
    } catch (java.net.SocketException se) {
      System.out.println("Socket exception checking for latest version -- if you have no net connection, disable this check in config.txt");
      return null;
    } catch (javax.security.sasl.SaslException sae) {
      System.out.println("SASL exception checking for latest version -- if you have no net connection, disable this check in config.txt");
      return null;
    } catch (java.net.UnknownHostException uhe) {
      System.out.println("Unknown host checking for latest version -- if you have no net connection, disable this check in config.txt");
      return null;
    } catch (java.net.MalformedURLException mue) {
      System.out.println("Bad URL exception checking for latest version -- if you have no net connection, disable this check in config.txt");
      return null;
    } catch (java.net.SocketTimeoutException ste) {
      System.out.println("Timeout checking for latest version -- if you have no net connection, disable this check in config.txt");
      return null;
    } catch (Exception e) {
      JOptionPane.showMessageDialog(abx2, fetchVersionErrorString +
                                    "\n\nError #12");
      System.out.println("Error while trying to fetch current version. Exception: \n" + e);
      return null;
    }
  }

  private boolean openConfigFile(String configFile) {
    try {
      // The search directory is derived from where the running code was loaded: its parent on
      // Windows, two levels up elsewhere.
      File d = new File(ABX23.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
      if (is_windows) {
        d = d.getParentFile();
      } else {
        d = d.getParentFile().getParentFile();
      }
      File[] list = d.listFiles();
      // An unreadable or missing directory, or no matching file, leaves the defaults and reports
      // success.
      if (list == null) {
        return true;
      }
      for (File fil : list) {
        if (!fil.isDirectory() && fil.getName() != null
            && fil.getName().toLowerCase().trim().equals(configFileName)) {
          return slurpConfigValues(fil);
        }
      }
      return true;
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, configFileLoadErrorString +
                                    "\n\nError #10");
      return false;
    }
  }

  /**
   * Reads key:value settings from the config file.
   */
  private boolean slurpConfigValues(File cf) {
    BufferedReader reader = null;
    String k = null;
    String v = null;
    try {
      reader = new BufferedReader(new FileReader(cf));
      // Comments and blank lines are skipped anywhere in the file; a line without a colon stops
      // reading, leaving the settings read so far in place.
      while ((v = reader.readLine()) != null) {
        if (v == null || v.trim().startsWith("#") || v.trim().equals("")) {
          continue;
        } else {
          if (v.split(":", 2).length <= 1) {
            JOptionPane.showMessageDialog(this, configFileLoadErrorString +
                                          "\n\nError #11");
            return false;
          }
          k = v.split(":", 2)[0];
          if (k == null || k.trim().equals("")) {
            continue; // ignore lines without a key
          }
          k = k.trim().toLowerCase();
          v = v.split(":", 2)[1];
          if (v == null || v.trim().equals("")) {
            continue; // ignore lines without a value
          }
          String rawValue = v.trim(); // keeps the case of paths
          // Keys and values are compared lowercased, so "TRUE" is read as true;
          // Boolean.parseBoolean gives false for anything but "true".
          v = v.trim().toLowerCase();
          if ("checkfornewversiononstartup".equals(k)) {
            checkForNewVersionOnStartup = Boolean.parseBoolean(v);
          } else if ("tmpstorage".equals(k)) {
            // The temp path keeps its original case, since paths may be case-sensitive.
            tmpDirectoryLocation = rawValue;
          } else if ("autoconvertaudiofiles".equals(k)) {
            autoConvertAudioFiles = Boolean.parseBoolean(v);
          }
          // unrecognized keys are ignored
        }
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, configFileLoadErrorString +
                                    "\n\nFile loading error: " + e);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, configFileLoadErrorString +
                                      "\n\nFile loading error: " + e);
      }
    }
    return false;
  }

  private static File getFirstABXFileInStartDirectory(ABX23 abx2) {
    try {
      // Same directory rule as openConfigFile, so the fileset is looked for beside the config
      // file.
      File d = new File(ABX23.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
      if (is_windows) {
        d = d.getParentFile();
      } else {
        d = d.getParentFile().getParentFile();
      }
      return findABXFileInDirectory(d, abx2.ABXFileExtensionText);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(abx2, abx2.fileLoadErrorString + "\n\nError #9");
    }
    return null;
  }

  /**
   * Returns the first file in the directory with the given extension, or null.
   */
  public static File findABXFileInDirectory(File dir, String extension) {
    // Returns the first match in listFiles order; the extension test here is case-sensitive.
    File[] list = dir.listFiles();
    if (list == null) { // not a directory, or no access
      return null;
    }
    for (File fil : list) {
      if (!fil.isDirectory()
          && fil.getName() != null && fil.getName().endsWith("." + extension)) {
        return fil;
      }
    }
    return null;
  }

  private void refreshFileRowsPanel() {
    refreshFileRowsPanel(false);
  }

  /**
   * Rebuilds the file rows panel from the current file list and test state.
   */
  private void refreshFileRowsPanel(boolean isStartup) {
    fileRowsPanel.removeAll();
    ABXAudioFile aaf = null;
    GridBagLayout gbl_fileRowsPanel = (GridBagLayout) fileRowsPanel.getLayout();
    int totalFixedHeight = 25;
    // Column use: 0 file name, 1 load button, 3 play and stop, 4 choose and keep position, 5 score
    // slider and the alert panel, 6 remove, 7 gain, 8 offset.
    double[] columnWeights = new double[]{
      1000, // file name column takes the spare width
      1,
      0,
      1,
      1,
      1,
      0,
      1,
      1
    };
    gbl_fileRowsPanel.columnWeights = columnWeights;
    // Example: with 2 files there are 4 rows: three of 25 px (header and two files) and a last one
    // of 0 px with weight 1000.
    gbl_fileRowsPanel.rowHeights = new int[aafs.size() + 2];
    gbl_fileRowsPanel.rowWeights = new double[aafs.size() + 2];
    for (int i = 0; i < (aafs.size() + 2); i++) {
      if (i < (aafs.size() + 1)) {
        gbl_fileRowsPanel.rowHeights[i] = totalFixedHeight;
        gbl_fileRowsPanel.rowWeights[i] = 0.0;
      } else {
        // last row takes the spare height
        gbl_fileRowsPanel.rowHeights[i] = 0;
        gbl_fileRowsPanel.rowWeights[i] = 1000;
      }
    }
    fileRowsPanel.setLayout(gbl_fileRowsPanel);
    JPanel addAndMaintainPanel = new JPanel();
    GridBagConstraints gbc_pnlAddAndMaintain = new GridBagConstraints();
    gbc_pnlAddAndMaintain.insets = new Insets(5, 0, 5, 5);
    gbc_pnlAddAndMaintain.gridx = 0;
    gbc_pnlAddAndMaintain.gridy = 0;
    fileRowsPanel.add(addAndMaintainPanel, gbc_pnlAddAndMaintain);
    btnAddAdditionalFile = new JButton(btnAddAdditionalText);
    btnAddAdditionalFile.setFocusable(false);
    btnAddAdditionalFile.addActionListener(this);
    updateAddAdditionalButton();
    addAndMaintainPanel.add(btnAddAdditionalFile);
    btnLoad = new JButton(btnLoadText);
    btnLoad.setFocusable(false);
    btnLoad.setToolTipText(btnLoadTooltip);
    btnLoad.addActionListener(this);
    addAndMaintainPanel.add(btnLoad);
    btnSave = new JButton(btnSaveText);
    btnSave.setFocusable(false);
    btnSave.setToolTipText(btnSaveTooltip);
    btnSave.addActionListener(this);
    addAndMaintainPanel.add(btnSave);
    btnLatest = new JButton(latestVersionLabelString);
    btnLatest.setFocusable(false);
    btnLatest.addActionListener(this);
    addAndMaintainPanel.add(btnLatest);
    btnLoop = new JButton();
    btnLoop.setBorderPainted(false);
    btnLoop.setBorder(null);
    btnLoop.setFocusable(false);
    btnLoop.setMargin(new Insets(0, 0, 0, 0));
    btnLoop.setContentAreaFilled(false);
    updateLoopButtonAppearance();
    btnLoop.addActionListener(this);
    GridBagConstraints gbc_btnLoop = new GridBagConstraints();
    gbc_btnLoop.insets = new Insets(5, 0, 5, 5);
    gbc_btnLoop.gridx = 1;
    gbc_btnLoop.gridy = 0;
    fileRowsPanel.add(btnLoop, gbc_btnLoop);
    btnStop = new JButton(new ImageIcon(this.getClass().getResource(stopButtonIconPath)));
    btnStop.setBorderPainted(false);
    btnStop.setBorder(null);
    btnStop.setFocusable(false);
    btnStop.setMargin(new Insets(0, 0, 0, 0));
    btnStop.setContentAreaFilled(false);
    btnStop.setDisabledIcon(new ImageIcon(this.getClass().getResource(stopButtonIconDisabledPath)));
    btnStop.setRolloverIcon(new ImageIcon(this.getClass().getResource(stopButtonIconHoverPath)));
    btnStop.setPressedIcon(new ImageIcon(this.getClass().getResource(stopButtonIconClickPath)));
    btnStop.addActionListener(this);
    // The stop button starts enabled only if something is playing at rebuild time.
    btnStop.setEnabled(anyPlayerPlaying());
    GridBagConstraints gbc_btnStop = new GridBagConstraints();
    gbc_btnStop.insets = new Insets(5, 0, 5, 5);
    gbc_btnStop.gridx = 3;
    gbc_btnStop.gridy = 0;
    fileRowsPanel.add(btnStop, gbc_btnStop);
    btnMaintainPosition = new JButton(btnMaintainPositionText);
    btnMaintainPosition.setFocusable(false);
    btnMaintainPosition.setToolTipText(btnMaintainPositionTooltipText);
    btnMaintainPosition.addActionListener(this);
    updateMaintainPositionButton();
    GridBagConstraints gbc_btnMaintain = new GridBagConstraints();
    gbc_btnMaintain.insets = new Insets(5, 0, 5, 5);
    gbc_btnMaintain.gridx = 4;
    gbc_btnMaintain.gridy = 0;
    fileRowsPanel.add(btnMaintainPosition, gbc_btnMaintain);

    JPanel alertAndDonatePanel = new JPanel();
    GridBagConstraints gbc_pnlAlertAndDonate = new GridBagConstraints();
    gbc_pnlAlertAndDonate.insets = new Insets(0, 0, 5, 5);
    gbc_pnlAlertAndDonate.gridx = 5;
    gbc_pnlAlertAndDonate.gridy = 0;
    fileRowsPanel.add(alertAndDonatePanel, gbc_pnlAlertAndDonate);
    btnAlert = new JButton();
    btnAlert.setBorderPainted(false);
    btnAlert.setBorder(null);
    btnAlert.setFocusable(false);
    btnAlert.setMargin(new Insets(0, 0, 0, 0));
    btnAlert.setContentAreaFilled(false);
    updateAlertButtonAppearance();
    btnAlert.setToolTipText(btnAlertTooltipText);
    btnAlert.addActionListener(this);
    btnAlert.setEnabled(true);
    alertAndDonatePanel.add(btnAlert);
    btnDonate = new JButton(donateLabelString);
    btnDonate.setFocusable(false);
    btnDonate.addActionListener(this);
    alertAndDonatePanel.add(btnDonate);
    JLabel gainLabel = new JLabel(gainLabelString);
    gainLabel.setToolTipText(gainTooltipText);
    GridBagConstraints gbc_gain = new GridBagConstraints();
    gbc_gain.gridx = gainFieldColumnIndex;
    gbc_gain.gridy = 0;
    fileRowsPanel.add(gainLabel, gbc_gain);
    JLabel offsetLabel = new JLabel(offsetLabelString);
    offsetLabel.setToolTipText(offsetTooltipText);
    GridBagConstraints gbc_offset = new GridBagConstraints();
    gbc_offset.gridx = offsetFieldColumnIndex;
    gbc_offset.gridy = 0;
    fileRowsPanel.add(offsetLabel, gbc_offset);
    for (int i = 1; i < aafs.size() + 1; i++) {
      aaf = aafs.get(i - 1);
      aaf.fileTextField = new JTextField();
      aaf.fileTextField.setTransferHandler(fileRowsTransferHandler);
      aaf.fileTextField.setEditable(false);
      aaf.fileTextField.setFocusable(false);
      aaf.fileTextField.addKeyListener(this);
      // While a shootout hides results, the name is replaced with the placeholder so the shuffled
      // order stays secret.
      if (hist.inShootoutSeries && hideResults) {
        aaf.fileTextField.setText(generateShootoutFileTextField());
      } else {
        aaf.fileTextField.setText(aaf.fileTextFieldText);
      }
      aaf.fileTextField.setToolTipText(fileFieldTooltip);
      aaf.fileTextField.setColumns(20);
      aaf.fileTextField.setMinimumSize(new Dimension(200, 26));
      aaf.fileTextField.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
      GridBagConstraints gbc_fileTextField = new GridBagConstraints();
      gbc_fileTextField.insets = new Insets(0, 0, 0, 5);
      gbc_fileTextField.gridx = 0;
      gbc_fileTextField.gridy = i;
      gbc_fileTextField.fill = GridBagConstraints.BOTH;
      fileRowsPanel.add(aaf.fileTextField, gbc_fileTextField);
      // At startup rows show the plain load text; afterwards the row letter, which also names the
      // row in the results and accessible names.
      aaf.labelString = isStartup ? fileLoadButtonStartupText : generateLabelString(i - 1);
      aaf.btnFileLoadButton = new JButton();
      aaf.btnFileLoadButton.setFocusable(false);
      aaf.btnFileLoadButton.setTransferHandler(fileRowsTransferHandler);
      if (hist.inShootoutSeries && hideResults) {
        aaf.btnFileLoadButton.setText(inShootoutFileButtonText);
        aaf.btnFileLoadButton.setEnabled(false);
      } else {
        aaf.btnFileLoadButton.setText(aaf.labelString);
      }
      aaf.btnFileLoadButton.setToolTipText(fileLoadButtonTooltip);
      aaf.btnFileLoadButton.addActionListener(this);
      GridBagConstraints gbc_btnFileLoadButton = new GridBagConstraints();
      gbc_btnFileLoadButton.insets = new Insets(0, 0, 0, 5);
      gbc_btnFileLoadButton.gridx = loadButtonColumn;
      gbc_btnFileLoadButton.gridy = i;
      fileRowsPanel.add(aaf.btnFileLoadButton, gbc_btnFileLoadButton);
      JButton btnPlayButton = new JButton(new ImageIcon(this.getClass().getResource(playButtonIconPath)));
      btnPlayButton.setBorderPainted(false);
      btnPlayButton.setBorder(null);
      btnPlayButton.setFocusable(false);
      btnPlayButton.setMargin(new Insets(0, 0, 0, 0));
      btnPlayButton.setContentAreaFilled(false);
      btnPlayButton.setRolloverIcon(new ImageIcon(this.getClass().getResource(playButtonIconHoverPath)));
      btnPlayButton.setPressedIcon(new ImageIcon(this.getClass().getResource(playButtonIconClickPath)));
      btnPlayButton.setTransferHandler(fileRowsTransferHandler);
      btnPlayButton.addActionListener(this);
      GridBagConstraints gbc_btnPlayButton = new GridBagConstraints();
      gbc_btnPlayButton.insets = new Insets(0, 0, 0, 5);
      gbc_btnPlayButton.gridx = playButtonColumn;
      gbc_btnPlayButton.gridy = i;
      fileRowsPanel.add(btnPlayButton, gbc_btnPlayButton);
      aaf.btnChoose = new JButton(chooseButtonText);
      aaf.btnChoose.setFocusable(false);
      aaf.btnChoose.setEnabled(false);
      aaf.btnChoose.setTransferHandler(fileRowsTransferHandler);
      aaf.btnChoose.addActionListener(this);
      GridBagConstraints gbc_btnChoose = new GridBagConstraints();
      gbc_btnChoose.insets = new Insets(0, 0, 0, 5);
      gbc_btnChoose.gridx = 4;
      gbc_btnChoose.gridy = i;
      fileRowsPanel.add(aaf.btnChoose, gbc_btnChoose);
      // Scores run from 0 to 10; the slider stays disabled until a shootout's first play.
      aaf.scoreSlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 0);
      aaf.scoreSlider.setEnabled(false);
      aaf.scoreSlider.setFocusable(false);
      aaf.scoreSlider.setPreferredSize(new Dimension(110, 0));
      aaf.scoreSlider.setMinimumSize(new Dimension(110, 0));
      aaf.scoreSlider.setMaximumSize(new Dimension(110, 0));
      GridBagConstraints gbc_scoreSlider = new GridBagConstraints();
      aaf.scoreSlider.setPaintLabels(true);
      gbc_scoreSlider.insets = new Insets(0, 0, 0, 5);
      gbc_scoreSlider.fill = GridBagConstraints.BOTH;
      gbc_scoreSlider.gridx = 5;
      gbc_scoreSlider.gridy = i;
      aaf.scoreSlider.setUI(new ABXScoreSliderUI(aaf.scoreSlider));
      fileRowsPanel.add(aaf.scoreSlider, gbc_scoreSlider);
      aaf.btnRemove = new JButton(new ImageIcon(this.getClass().getResource(removeButtonIconPath)));
      aaf.btnRemove.setBorderPainted(false);
      aaf.btnRemove.setBorder(null);
      aaf.btnRemove.setFocusable(false);
      aaf.btnRemove.setMargin(new Insets(0, 0, 0, 0));
      aaf.btnRemove.setContentAreaFilled(false);
      aaf.btnRemove.setRolloverIcon(new ImageIcon(this.getClass().getResource(removeButtonIconHoverPath)));
      aaf.btnRemove.setPressedIcon(new ImageIcon(this.getClass().getResource(removeButtonIconClickPath)));
      aaf.btnRemove.setTransferHandler(fileRowsTransferHandler);
      if (hist.inShootoutSeries && hideResults) {
        aaf.btnRemove.setEnabled(false);
      }
      aaf.btnRemove.addActionListener(this);
      GridBagConstraints gbc_btnRemove = new GridBagConstraints();
      gbc_btnRemove.insets = new Insets(0, 0, 0, 5);
      gbc_btnRemove.gridx = removeButtonColumn;
      gbc_btnRemove.gridy = i;
      fileRowsPanel.add(aaf.btnRemove, gbc_btnRemove);
      aaf.txtdb = new JTextField();
      aaf.txtdb.setTransferHandler(fileRowsTransferHandler);
      aaf.txtdb.setToolTipText(gainTooltipText);
      if (hist.inShootoutSeries && hideResults) {
        aaf.txtdb.setText(inShootoutGainText);
        aaf.txtdb.setEnabled(false);
      } else {
        aaf.txtdb.setText(generateGainString(aaf.gain));
      }
      aaf.txtdb.getAccessibleContext().setAccessibleName("Gain for file " + aaf.labelString);
      aaf.txtdb.getAccessibleContext().setAccessibleDescription(gainTooltipText);
      aaf.txtdb.addActionListener(this);
      aaf.txtdb.addMouseWheelListener(this);
      aaf.txtdb.addKeyListener(this);
      aaf.txtdb.addFocusListener(this);
      aaf.txtdb.setPreferredSize(new Dimension(70, 26));
      aaf.txtdb.setMaximumSize(new Dimension(70, 26));
      aaf.txtdb.setMinimumSize(new Dimension(70, 26));
      aaf.txtdb.setHorizontalAlignment(JTextField.CENTER);
      GridBagConstraints gbc_txtdb = new GridBagConstraints();
      gbc_txtdb.insets = new Insets(0, 0, 0, 5);
      gbc_txtdb.gridx = gainFieldColumnIndex;
      gbc_txtdb.gridy = i;
      fileRowsPanel.add(aaf.txtdb, gbc_txtdb);
      aaf.txtdb.setColumns(5);
      aaf.txts = new JTextField();
      aaf.txts.setTransferHandler(fileRowsTransferHandler);
      aaf.txts.setToolTipText(offsetTooltipText);
      if (hist.inShootoutSeries && hideResults) {
        aaf.txts.setText(inShootoutOffsetText);
        aaf.txts.setEnabled(false);
      } else {
        aaf.txts.setText(generateOffsetString(aaf.offsetSecs));
      }
      aaf.txts.getAccessibleContext().setAccessibleName("Offset for file " + aaf.labelString);
      aaf.txts.getAccessibleContext().setAccessibleDescription(offsetTooltipText);
      aaf.txts.addActionListener(this);
      aaf.txts.addMouseWheelListener(this);
      aaf.txts.addKeyListener(this);
      aaf.txts.addFocusListener(this);
      aaf.txts.setPreferredSize(new Dimension(70, 26));
      aaf.txts.setMaximumSize(new Dimension(70, 26));
      aaf.txts.setMinimumSize(new Dimension(70, 26));
      aaf.txts.setHorizontalAlignment(JTextField.CENTER);
      aaf.txts.setColumns(6);
      GridBagConstraints gbc_txts = new GridBagConstraints();
      gbc_txts.gridx = offsetFieldColumnIndex;
      gbc_txts.gridy = i;
      gbc_txts.insets = new Insets(0, 0, 0, 5);
      fileRowsPanel.add(aaf.txts, gbc_txts);
    }
    // Preferred sizes are cleared so the layout recomputes them before resizeScrollPaneStuff sets
    // the widths again.
    fileRowsPanel.setPreferredSize(null);
    fileHeaderPanel.setPreferredSize(null);
    revalidate();
    repaint();
    // Widths are refitted at once, since componentResized only fires when the scroll pane itself
    // changes.
    resizeScrollPaneStuff(filesScrollPane.getWidth(), filesScrollPane.getVerticalScrollBar().isShowing());
    // The rebuild removed any focused widget, so focus goes back to the results pane for the
    // shortcuts.
    focusToMain();
  }

  /**
   * Returns the row label: A, B, C... or numbers from 1 when there are more than 26 rows.
   */
  private String generateLabelString(int index) {
    // Letters serve up to 26 rows; beyond that every row switches to numbers. Example: index 2
    // gives "C" with 3 rows but "3" with 27 rows.
    if (aafs.size() > 26) {
      return String.valueOf(index + 1);
    }
    return "" + (char) ('A' + index);
  }

  private String generateGainString(double g) {
    // Shown in dBFS with two decimals and grouping separators.
    return String.format("%1$,.2f", AudioUtils.linearToDBFS(g));
  }

  private String generateOffsetString(double o) {
    return String.format("%1$,.3f", o);
  }

  /**
   * Returns Shootout-safe file notation.
   */
  private String generateShootoutFileTextField() {
    // Numbers the shootout in progress, so the first shows #1 before any is completed.
    return "(" + fileInShootoutString + " #" + (hist.shootoutsDone + 1) + ")";
  }

  private String generateTimeValue(double totalSecs) {
    // Splits into whole hours, minutes and seconds, flooring the milliseconds. Example: 3725.5 s
    // gives "1:02:05.500"; 65.25 s gives "01:05.250" with the hours omitted.
    int hours = (int) Math.floor(totalSecs / 60 / 60);
    int minutes = (int) Math.floor((totalSecs - (hours * 60 * 60))
                                   / 60);
    int seconds = (int) Math.round(Math.floor(totalSecs - (hours * 60
                                       * 60) - (minutes * 60)));
    int secondsRemainder = (int) Math.round(Math.floor(1000 *
                                            (totalSecs - (hours * 60 * 60) - (minutes * 60) - seconds)));
    return (hours != 0 ? String.format("%1$d:", hours) : "") +
           String.format("%1$02d:%2$02d.%3$03d", minutes, seconds, secondsRemainder);
  }

  @Override
  public void changed(ObservableValue<? extends MediaPlayer.Status> ov, MediaPlayer.Status old_val, MediaPlayer.Status new_val) {
    if (new_val == MediaPlayer.Status.STOPPED || new_val == MediaPlayer.Status.PAUSED) {
      if (hist.intentionalPause) {
        // pause caused by switching files while keeping position
        hist.intentionalPause = false;
        return;
      }
      if (loopOn && hist.currentPlaying != -1) {
        // restart file playing from beginning if looping is on
        handleKeySeek(-1.0, true);
        playFile(hist.currentPlaying, true, false);
      } else {
        // Otherwise the stop button is disabled once no player is playing.
        if (!anyPlayerPlaying()) {
          btnStop.setEnabled(false);
        }
      }
    }
  }

  private boolean anyPlayerPlaying() {
    for (int i = 0; i < aafs.size(); i++) {
      if (aafs.get(i).readyToPlay && aafs.get(i).player.getStatus() == MediaPlayer.Status.PLAYING) {
        return true;
      }
    }
    return false;
  }

  //  Yes/No (nooption/yesoption) dialog box, yes is return true, no is return false
  private boolean booleanDialog(String dialogString, String nooption, String yesoption, String dialogTitle) {
    // The yes option is placed first, so button index 0 matches YES_OPTION; the second button or
    // closing the dialog returns false.
    String[] options = new String[]{yesoption, nooption};
    int response = JOptionPane.showOptionDialog(ABX23.this,
                   dialogString,
                   dialogTitle,
                   JOptionPane.YES_NO_OPTION,
                   JOptionPane.QUESTION_MESSAGE,
                   null,     //do not use a custom Icon
                   options,  //the titles of buttons
                   options[0]); //default button title
    if (response == JOptionPane.YES_OPTION) {
      return true;
    }
    return false;
  }

  private boolean confirmDialog(String dialogString, String nooption, String yesoption) {
    return booleanDialog(dialogString, nooption, yesoption, "Confirm");
  }

  private boolean confirmDialog(String dialogString) {
    return confirmDialog(dialogString, "No", "Yes");
  }

  private class EOMHandler implements Runnable {
    /**
     * End-of-media handler for one row. With looping on it does nothing, since the indefinite
     * cycle count repeats the file; with looping off it stops and pauses the player and refreshes
     * the stop button and the results text.
     */
    ABXAudioFile aaf = null;

    public EOMHandler(ABXAudioFile a) {
      aaf = a;
    }

    @Override
    public void run() {
      if (!loopOn) {
        aaf.player.stop();
        aaf.player.pause();
        if (!anyPlayerPlaying()) {
          btnStop.setEnabled(false);
        }
        updateResultData(false);
      }
    }
  }

  /**
   * On closing, temp files are deleted and JavaFX is shut down before the frame's EXIT_ON_CLOSE
   * ends the program.
   */
  private class ABXWindowAdapter extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent winEvt) {
      removeAllTempFiles();
      Platform.exit();
    }
  }

  private static void initAndShowFakeGUIForJavaFXInit() {
    // The frame is never shown; it only hosts the JFXPanel whose creation starts JavaFX.
    JFrame frame = new JFrame("FX");
    final JFXPanel fxPanel = new JFXPanel();
    frame.getContentPane().add(fxPanel);
    frame.setVisible(false);

    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        initFX(fxPanel);
      }
    }
                     );
  }

  private static void initFX(JFXPanel fxPanel) {
    // This method is invoked on JavaFX thread
    Scene scene = new Scene(new BorderPane());
    fxPanel.setScene(scene);
  }
}
