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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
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
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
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

/**
 * Main ABX/Shootouter class with GUI and most functionality.
 * Uses JavaFX for playback.
 */
public class ABX22 extends JFrame implements ComponentListener, ActionListener, ChangeListener, MouseWheelListener, KeyListener, FocusListener, javafx.beans.value.ChangeListener<MediaPlayer.Status> {
	// all strings/labels
	private static final String programName = "Sample ABX/Shootouter";
	private static final String versionString = "2.2";
	private String accuracyString = "Accuracy:";
	private String confidenceString = "Confidence:";
	private String errorLoading = "(Could not read file)";
	private String playButtonText = "play";
	private String chooseButtonText = "choose";
	private String removeButtonText = "remove";
	private String btnStopText = "stop";
	private String btnLoopText = "loop";
	private String btnAddAdditionalText = "Add additional file...";
	private String fileLoadButtonStartupText = "...";
	private String btnMaintainPositionText = "Hold pos.";
	private String btnMaintainPositionTooltipText = "If enabled, playback will continue from current position when playing different files.";
	private String donateLabelString = "donate";
	private String latestVersionLabelString = "get latest";
	private String gainLabelString = "gain (dBFS)";
	private String offsetLabelString = "offset (s)";
	private String gainTooltipText = "arrow keys or mousewheel to adjust in 0.1dBFS increments";
	private String offsetTooltipText = "arrow keys or mousewheel to adjust in 10ms increments";
	/**
	 * These must match the gridx values used for the load button, gain field and offset field when
	 * the rows are built.
	 */
	private int loadButtonFieldColumn = 1;
	private int gainFieldColumnIndex = 7;
	private int offsetFieldColumnIndex = 8;
	private String startABXString = "Start AB*X";
	private String playNextXString = "Play Next X";
	private String playXAgainString = "Play X Again";
	private String showString = "Show Results";
	private String hideString = "Hide Results";
	private String noTestsYetString = "(none yet)";
	private String resetString = "Reset";
	private String startShootoutString = "Start Shootout";
	private String inShootoutString = "(In Shootout)";
	private String fileInShootoutString = "Shuffled for Shootout";
	private String nextShootoutString = "Next Shootout";
	private String inShootoutFileButtonText = "-";
	private String sliderStartText = "play start position:";
	private String sliderEndText = "play end position:";
	private String sliderTooltipText = "sliders choose positions within whatever time overlap there is between all files after offsets are applied.";
	private String nullSliderLabelText = "-";
	private String inShootoutGainText = "";
	private String inShootoutOffsetText = "";
	private String resultPaneInitialString = "With ABX testing, a file from a group of nearly-identical files is secretly chosen\nand played and you try to determine which it is.\n"
			+ "\nChoose the files above, then use \"" + startABXString
			+ "\" to play one (called \"X\") at random.\nClick \"" + chooseButtonText
			+ "\" to take a guess. Repeat 15 or so times. Then click \"" + showString
			+ "\".\n"
			+ "\nYou want confidence > ~95% for the accuracy value to be considered meaningful.\nComparing the same two files in repeated batches of tests until success makes\nthe results meaningless. Avoid more than ~25 trials for a given pair (fatigue means\naccuracy declines).\n"
			+ "\nFor some more important tips on ABX testing, and for the latest version of\nthe software, click \"" + latestVersionLabelString
			+ "\". If you want to support this software, please\nconsider a donation, no matter how small, and click \""
			+ donateLabelString + "\". Thanks!";

	// URLs for donations and updates
	private String donateURL = "http://vendor.example/cm/87-donate";
	private String websiteURL = "http://vendor.example/cm/software/89-abx";
	private String contactURL = "http://vendor.example/cm/";
	// prefix for messages about unexpected problems.
	private String exceptionString = "Strange problem... please report all of this info at " + contactURL + "\n\n";

	// how long to wait for JavaFX to initialize file information when changing files
	private int secondsToWaitForMediaPlayers = 5;

	// state management variables
	private boolean hideResults = true;
	private TestHistory hist = null;
	private ArrayList<ABXAudioFile> aafs = new ArrayList<ABXAudioFile>(4);

	// GUI components and such
	private final JFileChooser fileChooser = new JFileChooser();
	public JPanel mainPanel = null;
	private JPanel fileRowsPanel = null;
	private JPanel fileRowHeaderPanel = null;
	private JPanel fileHeaderPanel = null;
	private JSplitPane splitPane = null;
	private JScrollPane filesScrollPane = null;
	private JPanel resultsBarsPanel = null;
	private JButton btnAddAdditionalFile = null;
	private JButton btnMaintainPosition = null;
	private JLabel lblStartS = null;
	private JLabel lblEndS = null;
	private JProgressBar accuracyBar = null;
	private JProgressBar confidenceBar = null;
	private JButton btnLoop = null;
	private JButton btnStop = null;
	private JButton btnDonate = null;
	private JButton btnLatest = null;
	private JButton btnPlayX = null;
	private JButton btnShowHideResults = null;
	private JButton btnReset = null;
	private JButton btnShootout = null;
	private JSlider startSlider = null;
	private JSlider endSlider = null;
	private JTextPane txtpnResults = null;
	private JScrollPane resultsScrollPane = null;

	// number that goes to maximum for slider values. set high for good resolution.
	private int sliderMax = 999999;

	// workarounds for re-initialing scrollpanes if the width or scrollbar visibility changes
	private int last_scrollpane_width = -1;
	private boolean last_scrollbar_visibility = false;

	// whether we have looping enabled
	private boolean loopOn = false;
	// if positions should be maintained when clicking on different track
	private boolean maintainPosition = true;

	// for D&D stuff
	private static TransferHandler mainTransferHandler = null;
	private static TransferHandler fileRowsTransferHandler = null;

	// randomness generator
	private SecureRandom sr = null;

	// tooltip delay, in milliseconds
	private static int tooltipDelayMs = 400;

	// BoundsL and BoundsR are the bounds inside of which all files could be played.
	// Start and End are the starting and ending positions in absolute terms, derived from the sliders.
	// These are stored in seconds.
	private double notionalBoundsL = 0;
	private double notionalBoundsR = 0;
	private double notionalStart = 0;
	private double notionalEnd = 0;

	private static final long serialVersionUID = 10L;

	/**
	 * Class to hold all information about ABX files.
	 */
	private static class ABXAudioFile {
		/**
		 * When true, media and player are both non-null and the player has this frame's listeners
		 * attached.
		 */
		boolean readyToPlay = false; // if this file is loaded with a valid file
		String URL = ""; // URL of chosen file
		File dir = null; // parent directory for file
		String fileTextFieldText = ""; // filename to display
		String labelString = null; // label to use for the button that picks files
		private JTextField fileTextField;
		private JButton btnFileLoadButton = null; // button to open the file chooser
		private JButton btnRemove = null; // button to remove the file
		/**
		 * Linear amplitude within 0..1. It is shown and edited in dBFS.
		 */
		double gain = 1.0; // gain, in linear amplitude
		double offsetSecs = 0; // offset, in seconds
		Media media = null; // JavaFX Media object
		MediaPlayer player = null; // JavaFX player
		private JTextField txtdb; // for displaying and editing gain values
		private JTextField txts; // for displaying and editing offset values
		int chosenInShootout = 0; // how many times chosen in a shootout. not used in ABX mode.
	}

	/**
	 * Inner class to hold the test history (choices and whether they were correct), to calculate how correct we were.
	 */
	private static class TestHistory {
		int numCorrect = 0; // number of correct ABX trials
		float percCorrect = 0; // percentage of correct ABX trials
		double pValue = 1.0; // binomial pValue of the ABX results
		/**
		 * -1 when no ABX trial is waiting for a choice.
		 */
		int currentX = -1; // ID of file that's currently "X"
		int currentPlaying = -1; // ID of file currently playing
		int lastPlayed = -1; // ID of file that was played last, either currently or in the past
		boolean inABXTest = false; // true if we are currently in an ABX test
		boolean inShootout = false; // true if we are currently in a shootout
		boolean inABXSeries = false; // if we are in a series of ABX tests
		boolean inShootoutSeries = false; // if we are in a series of shootouts
		/**
		 * Only one pause is skipped per flag set, and the status listener clears the flag when it
		 * uses it.
		 */
		boolean intentionalPause = false; // Variable for if the last pause was due to actions within this app.
										// If so, the next pause/stop status change is ignored.
		int shootoutsDone = 0; // how many shootouts have been done
		ArrayList<Integer> choices = new ArrayList<Integer>(0); // all of the array indices selected when choosing files, in order.
		ArrayList<Integer> answers = new ArrayList<Integer>(0); // all of the array indices of the actual files that were chosen for X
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

	/*
	 * If the filesScrollPane has been resized, or the scrollbar visibility has changed since last we checked, then keep changing the preferred sizes.
	 */
	@Override
	public void componentResized(ComponentEvent ce) {
		// -1 means no resize has been handled yet, so the first event always applies the width.
		if (last_scrollpane_width == -1 || last_scrollbar_visibility != filesScrollPane.getVerticalScrollBar().isShowing() || filesScrollPane.getWidth() != last_scrollpane_width) {

			last_scrollpane_width = filesScrollPane.getWidth();
			last_scrollbar_visibility = filesScrollPane.getVerticalScrollBar().isShowing();

			resizeScrollPaneStuff(last_scrollpane_width, last_scrollbar_visibility);
		}
	}

	/**
	 * Handle resizing of stuff at the top for when the panel is resized.
	 * @param width The width of the panel container.
	 * @param scrollbar_visible True if the scrollbar is visible.
	 */
	private void resizeScrollPaneStuff(int width, boolean scrollbar_visible) {
		if (scrollbar_visible) {
			// The scroll pane never shows a horizontal bar, so the width taken by the vertical bar
			// comes off the rows to keep them fully visible.
			width -= filesScrollPane.getVerticalScrollBar().getWidth();
		}
		int cur_height = 0;

		// Only the width is forced on each panel. Each keeps its own preferred height.
		cur_height = fileHeaderPanel.getPreferredSize().height;
		fileHeaderPanel.setPreferredSize(new Dimension(width, cur_height));
		cur_height = fileRowHeaderPanel.getPreferredSize().height;
		fileRowHeaderPanel.setPreferredSize(new Dimension(width, cur_height));
		cur_height = fileRowsPanel.getPreferredSize().height;
		fileRowsPanel.setPreferredSize(new Dimension(width, cur_height));
	}

	/**
	 * Handle all button clicks.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == btnAddAdditionalFile) {
			// New rows are only allowed once every existing row is loaded. The row is added before
			// the chooser opens so handleFileChooser can target its index. If the chooser is
			// cancelled, the empty row stays.
			if (countPlayables() == aafs.size()) {
				// only allow adding a file if all of the existing audio files are set up.
				// then we can open the chooser dialogue.
				aafs.add(new ABXAudioFile());
				refreshFileRowsPanel();
				if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					handleFileChooser(aafs.size() - 1, fileChooser.getSelectedFile());
				}
			}
			return;
		} else if (src == btnMaintainPosition) {
			// just toggle the maintain position value.
			maintainPosition = !maintainPosition;
			updateMaintainPositionButton();
			return;
		} else if (src == btnLoop) {
			loopOn = !loopOn;
			updateLoopButtonColor();
			for (int i = 0; i < aafs.size(); i++) {
				if (aafs.get(i).readyToPlay) {
					aafs.get(i).player.setCycleCount(loopOn ? MediaPlayer.INDEFINITE : 1);
				}
			}
			return;
		} else if (src == btnStop) {
			// stop all playback.
			stopPlayers();
			updateResultData(false);
			return;
		} else if (src == btnDonate) {
			URLTools.openURL(donateURL);
			return;
		} else if (src == btnLatest) {
			URLTools.openURL(websiteURL);
			return;
		} else if (src == btnPlayX) {
			playX();
			return;
		} else if (src == btnShowHideResults) {
			showHidePressed();
			return;
		} else if (src == btnReset) {
			resetTest(true);
			return;
		} else if (src == btnShootout) {
			shootout();
			return;
		}

		// try to find the file row associated with this event.
		int fileId = findFileID(e);
		// The global buttons sit in row 0 of the same grid, where the row lookup would give -1.
		// That is why they are matched by identity above before any row lookup.
		if (fileId == -1) {
			System.out.println(exceptionString + e);
		} else {
			// check which component of the file row this is.
			if (isComponentInFileRow(e, loadButtonFieldColumn)) {
				// chooser button. run it and handle output
				ABXAudioFile aaf = aafs.get(fileId);
				if (aaf.dir != null) {
					fileChooser.setCurrentDirectory(aaf.dir);
				}
				if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					handleFileChooser(fileId, fileChooser.getSelectedFile());
				}
			} else if (isButtonInFileRow(e, playButtonText)) {
				// start playback
				playButton(fileId);
			} else if (isButtonInFileRow(e, chooseButtonText)) {
				// user chose a file
				choosePressed(fileId);
			} else if (isButtonInFileRow(e, removeButtonText)) {
				// A single remaining row is replaced with an empty one instead of removed, so at
				// least one row always exists. After that the size is still 1, so the branch below
				// is skipped.
				if (aafs.size() == 1) {
					stopPlayers();
					if (aafs.get(0).player != null) {
						aafs.get(0).player.dispose();
					}
					aafs.set(0, new ABXAudioFile());
					refreshFileRowsPanel();
					reCalcNotionals();
					resetTest(false);
				}
				if (aafs.size() > 1) {
					// remove the file row if we have at least two file rows
					// 1) find out if a loaded file is in this row or below it
					// 2) remove the file from the list
					// 3) if so, recalculate the play range and reset the test.
					boolean wasRelevant = false;
					// The test's stored rows shift with every loaded row below the removed one, so
					// playback and the test are disturbed when any of those rows is loaded.
					for (int i = fileId; i < aafs.size(); i++) {
						wasRelevant |= aafs.get(i).readyToPlay;
					}
					if (wasRelevant) {
						stopPlayers();
					}
					if (aafs.get(fileId).player != null) {
						aafs.get(fileId).player.dispose();
					}
					aafs.remove(fileId);
					refreshFileRowsPanel();
					if (wasRelevant) {
						reCalcNotionals();
						resetTest(false);
					}
				}
			} else if (isComponentInFileRow(e, gainFieldColumnIndex)) {
				// update the gain
				if (hist.inShootoutSeries && hideResults) {
					// if we're in shootout mode, don't allow the user to change gain.
					return;
				}
				ABXAudioFile aaf = aafs.get(fileId);
				newGain(aaf, fileId, parseGain(aaf.txtdb.getText()));
			} else if (isComponentInFileRow(e, offsetFieldColumnIndex)) {
				// update the offset
				if (hist.inShootoutSeries && hideResults) {
					// if we're in shootout mode, don't allow the user to change offset.
					return;
				}
				ABXAudioFile aaf = aafs.get(fileId);
				newOffset(aaf, parseOffset(aaf.txts.getText()));
			}
		}
	}

	/* For slider actions. Catches changes in the slider values so they don't overlap. */
	@Override
	public void stateChanged(ChangeEvent e) {
		// if we are starting play past the end, then bump up the end slider. and vice versa.
		Object src = e.getSource();
		if (src == startSlider) {
			// Keeps start strictly below end. setValue fires this listener again for the adjusted
			// slider before the outer call continues.
			if (startSlider.getValue() >= endSlider.getValue()) {
				startSlider.setValue(endSlider.getValue() - 1);
			}
			handleSliderChange();
		} else if (src == endSlider) {
			if (endSlider.getValue() <= startSlider.getValue()) {
				endSlider.setValue(startSlider.getValue() + 1);
			}
			handleSliderChange();
		}
	}

	/** Handle change in slider position. */
	private void handleSliderChange() {
		reCalcNotionalLoop(null);
		setAllPlayRanges();
		updateSliderTextValues();
	}

	/** Re-shift, re-size and re-map the play start/stop positions. */
	private void reCalcNotionals() {
		reCalcNotionalBounds();
		reCalcNotionalLoop(null);
		setAllPlayRanges();
		updateSliderTextValues();
	}

	/** Handle change in offset. */
	private void handleOffsetChange(Double offsetDelta) {
		reCalcNotionalBounds();
		reCalcNotionalLoop(offsetDelta);
		setAllPlayRanges();
		updateSliderTextValues();
	}

	private void updateSliderTextValues() {
		lblStartS.setText(generateTimeValue(notionalStart - notionalBoundsL));
		lblEndS.setText(generateTimeValue(notionalEnd - notionalBoundsL));
	}

	/** Determine where the left/right bounds are for now. */
	private void reCalcNotionalBounds() {
		if (countPlayables() == 0) {
			notionalBoundsL = 0;
			notionalBoundsR = 0;
			return;
		} else {
			// The play window is the intersection of all loaded files on the shared timeline.
			// Example: A is 10 s long with offset 0 and B is 8 s long with offset 1, so L = max(0,
			// 1) = 1 and R = min(10, 9) = 9.
			notionalBoundsL = Double.NEGATIVE_INFINITY;
			notionalBoundsR = Double.POSITIVE_INFINITY;
			for (int i = 0; i < aafs.size(); i++) {
				ABXAudioFile aaf = aafs.get(i);
				if (aaf.readyToPlay) {
					// Duration is NaN until JavaFX has read the media, so this blocks until it is
					// known or the wait runs out.
					waitForDurationValue(aaf.media);
					notionalBoundsL = Math.max(notionalBoundsL, aaf.offsetSecs);
					notionalBoundsR = Math.min(notionalBoundsR, aaf.media.getDuration().toSeconds() + aaf.offsetSecs);
					// Keeps R at or above L, so files that do not overlap leave a zero-width
					// window instead of a negative one. Example: A is 5 s at offset 0 and B is 5 s
					// at offset 7, so L = 7, R = min(5, 12) = 5, and R becomes 7.
					notionalBoundsR = Math.max(notionalBoundsL, notionalBoundsR);
				}
			}
		}
	}

	/** Re-calculate the start/end positions of the loop range from the sliders. */
	private void reCalcNotionalLoop(Double offsetDelta) {
		// Maps the slider value linearly onto the overlap window. Example: bounds 1..9 s and
		// sliderMax 999999, so a value of 0 gives 1 s, 999999 gives 9 s, and about 500000 gives
		// about 5 s.
		notionalStart = startSlider.getValue() / (double) (startSlider.getMaximum()) * (notionalBoundsR - notionalBoundsL) + notionalBoundsL;
		notionalEnd = endSlider.getValue() / (double) (endSlider.getMaximum()) * (notionalBoundsR - notionalBoundsL) + notionalBoundsL;
	}

	/** Set the play range values for all of the audio files. */
	private void setAllPlayRanges() {
		for (int i = 0; i < aafs.size(); i++) {
			ABXAudioFile aaf = aafs.get(i);
			if (aaf.readyToPlay) {
				// Converts absolute timeline positions to this file's own time by subtracting its
				// offset, in milliseconds. Example: notionalStart 2 s with offset 1 s gives a
				// start of 1000 ms.
				aaf.player.setStartTime(new Duration(1000 * (notionalStart - aaf.offsetSecs)));
				aaf.player.setStopTime(new Duration(1000 * (notionalEnd - aaf.offsetSecs)));
			}
		}
	}

	/**
	 * Wait for a media player to be initialized so we can determine its duration.
	 * Prints a message and returns if it's not done within secondsToWaitForMediaPlayers seconds.
	 * @param m The media object to check for duration
	 */
	private void waitForDurationValue(Media m) {
		// Polls 20 times per second. Example: 5 s of waiting is 100 polls of 50 ms.
		for (int i = 0; i < (20 * secondsToWaitForMediaPlayers); i++) {
			if (!Double.isNaN(m.getDuration().toSeconds())) {
				return;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					System.out.println("Got InterruptedException! Exiting...");
					// Being interrupted while waiting ends the whole program.
					System.exit(-1);
				}
			}
		}
		System.out.println("Waited " + secondsToWaitForMediaPlayers
				+ " seconds for media player to become ready, but it did not...");
	}

	/**
	 * If a mouse wheel action happens on a gain or offset field, adjust its value.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (hist.inShootoutSeries && hideResults) {
			// if we're in shootout mode, don't allow the user to change gain.
			return;
		}
		int fileId = findFileID(e);
		ABXAudioFile aaf = aafs.get(fileId);
		if (isComponentInFileRow(e, gainFieldColumnIndex)) {
			// signum makes each wheel notch one 0.1 dB step whatever its size. The sign is flipped
			// so rolling the wheel up, which is a negative rotation, raises the value.
			double newGain = AudioUtils.dBFSToLinear(AudioUtils.linearToDBFS(aaf.gain)
					+ (-1f * Math.signum(e.getWheelRotation()) * 0.1));
			newGain(aaf, fileId, newGain);
		} else if (isComponentInFileRow(e, offsetFieldColumnIndex)) {
			// One 10 ms step per notch, with the same sign flip as the gain.
			newOffset(aaf, aaf.offsetSecs + (-1f * Math.signum(e.getWheelRotation()) * 0.01));
		}
	}

	/* If an up/down arrow key is pressed on a gain or offset field, adjust its value. Escape re-applies the current value. */
	@Override
	public void keyPressed(KeyEvent e) {
		if (hist.inShootoutSeries && hideResults) {
			// if we're in shootout mode, don't allow the user to change gain.
			return;
		}
		int factor;
		if (e.getKeyCode() == KeyEvent.VK_UP) {
			factor = 1;
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			factor = -1;
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Escape uses factor 0, so the current value is re-applied and re-formatted without
			// changing it.
			factor = 0;
		} else {
			return;
		}
		int fileId = findFileID(e);
		ABXAudioFile aaf = aafs.get(fileId);
		if (isComponentInFileRow(e, gainFieldColumnIndex)) {
			double newGain = AudioUtils.dBFSToLinear(AudioUtils.linearToDBFS(aaf.gain) + (factor * 0.1));
			newGain(aaf, fileId, newGain);
		} else if (isComponentInFileRow(e, offsetFieldColumnIndex)) {
			newOffset(aaf, aaf.offsetSecs + (factor * 0.01));
		}
	}

	/* not currently using these */
	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/** If focus gained, then highlight the text so up/down arrows will change it. */
	@Override
	public void focusGained(FocusEvent e) {
		if (hist.inShootoutSeries && hideResults) {
			// if we're in shootout mode, don't allow the user to change gain.
			return;
		}
		int fileId = findFileID(e);
		if (fileId != -1) {
			if (isComponentInFileRow(e, gainFieldColumnIndex)) {
				ABXAudioFile aaf = aafs.get(fileId);
				aaf.txtdb.selectAll();
			} else if (isComponentInFileRow(e, offsetFieldColumnIndex)) {
				ABXAudioFile aaf = aafs.get(fileId);
				aaf.txts.selectAll();
			}
		}
	}

	/** If focus lost, then force update the final value. It probably was not set until return or tab was hit.  */
	@Override
	public void focusLost(FocusEvent e) {
		if (hist.inShootoutSeries && hideResults) {
			// if we're in shootout mode, don't allow the user to change gain.
			return;
		}
		int fileId = findFileID(e);
		if (fileId != -1) {
			if (isComponentInFileRow(e, gainFieldColumnIndex)) {
				ABXAudioFile aaf = aafs.get(fileId);
				newGain(aaf, fileId, parseGain(aaf.txtdb.getText()));
				aaf.txtdb.select(0, 0);
			} else if (isComponentInFileRow(e, offsetFieldColumnIndex)) {
				ABXAudioFile aaf = aafs.get(fileId);
				newOffset(aaf, parseOffset(aaf.txts.getText()));
				aaf.txts.select(0, 0);
			}
		}
	}

	/** Update the loop button color, depending on the value of loopOn. */
	private void updateLoopButtonColor() {
		// A null background returns the button to its look-and-feel default.
		btnLoop.setBackground(loopOn ? Color.PINK : null);
	}

	/** Disable the "add a file" button if all of the files aren't ready to play. */
	private void updateAddAdditionalButton() {
		btnAddAdditionalFile.setEnabled(countPlayables() == aafs.size());
	}

	/** Update the maintain position button, depending on the value of maintainPosition. */
	private void updateMaintainPositionButton() {
		btnMaintainPosition.setBackground(maintainPosition ? Color.PINK : null);
	}

	/** Handle changes to the gain of a file.
	 * @param aaf The file to change gain on
	 * @param fileId The file ID
	 * @param newG The requested gain (linear)
	 */
	private void newGain(ABXAudioFile aaf, int fileId, Double newG) {
		// A null gain keeps the previous value. Otherwise the gain is clamped to 0..1 linear, the
		// range JavaFX accepts for volume, so it never rises above 0 dBFS.
		aaf.gain = newG == null ? aaf.gain : (Math.min(1.0, Math.max(0.0, newG)));
		if (aaf.readyToPlay) {
			aaf.player.setVolume(aaf.gain);
		}
		aaf.txtdb.setText(generateGainString(aaf.gain));
		aaf.txtdb.selectAll();
	}

	/** Handle changes to the offset of a file.
	 * @param aaf The file to change offset on
	 * @param newO The requested new offset
	 */
	private void newOffset(ABXAudioFile aaf, Double newO) {
		// round to nearest millisecond (3 decimals)
		newO = (double) Math.round(newO * 1000) / 1000;
		double oldOffset = aaf.offsetSecs;
		aaf.offsetSecs = newO == null ? aaf.offsetSecs : newO;
		// as long as the file is ready, the difference in offsets is genuine.
		// otherwise, we don't know what was the previous offset.
		handleOffsetChange(aaf.readyToPlay ? aaf.offsetSecs - oldOffset : null);
		aaf.txts.setText(generateOffsetString(aaf.offsetSecs));
		aaf.txts.selectAll();
	}

	/**
	 * Parse a dBFS value from a string and convert it to linear gain. Return 0 if we can't.
	 * @param t String to parse from
	 * @return The parsed linear gain, or a 0 if we fail to parse.
	 */
	private Double parseGain(String t) {
		// strip off all non-number characters
		if (t == null) {
			return 0.0;
		}
		t = StringUtils.stripNonNumberCharacters(t, false);
		try {
			return AudioUtils.dBFSToLinear(Double.parseDouble(t));
		} catch (Exception e) {
			return 0.0;
		}
	}

	/**
	 * Parse out a Double from a string. Return 0 if we can't.
	 * @param t String to parse from
	 * @return The parsed Double value, or a 0 if we fail to parse.
	 */
	private Double parseOffset(String t) {
		// strip off all non-number characters
		if (t == null) {
			return 0.0;
		}
		t = StringUtils.stripNonNumberCharacters(t, false);
		try {
			return Double.parseDouble(t);
		} catch (Exception e) {
			return 0.0;
		}
	}

	/* Handle changes to which file we are using. */
	private void handleFileChooser(int fileId, File fileChosen) {
		// Acts only on an empty row or a different path. Choosing the same file again for a loaded
		// row does nothing.
		if (!(aafs.get(fileId).readyToPlay)
				|| (aafs.get(fileId).URL != null && !aafs.get(fileId).URL.equals(fileChosen.getAbsolutePath()))) {
			// whether the change affects a running test or loaded file
			boolean wasRelevant = hist.inShootoutSeries || aafs.get(fileId).readyToPlay;

			// set up an AAF with the right properties
			ABXAudioFile aaf = new ABXAudioFile();
			aaf.URL = fileChosen.getAbsolutePath();
			aaf.dir = fileChosen.getParentFile();
			aaf.fileTextFieldText = fileChosen.getName();
			ABXAudioFile oldAaf = aafs.get(fileId);
			// The new object replaces the row before the media is opened. If loading fails, the
			// row then shows the error text instead of the old file.
			aafs.set(fileId, aaf);
			// oldAaf is no longer in aafs, so stopPlayers cannot reach it. Its player is
			// paused and released here directly, whether or not the new file loads.
			if (oldAaf.readyToPlay) {
				oldAaf.player.pause();
				oldAaf.player.dispose();
			}

			// try to set up media player, if we get an exception refresh the GUI and indicate couldn't load.
			try {
				aaf.media = new Media(fileChosen.toURI().toString());
				aaf.player = new MediaPlayer(aaf.media);

				// silence any player that's running and reset the test, since the other file might have changed.
				stopPlayers();
				resetTest(false);
				// The listener and end-of-media handler are attached only after the reset, so the
				// pauses done during the reset do not reach them.
				aaf.player.statusProperty().addListener(this);
				aaf.player.setOnEndOfMedia(new EOMHandler(aaf));

				// readyToPlay is set last, so it is only true when media and player were both
				// built.
				aaf.readyToPlay = true;
			} catch (Exception e) {
				if (wasRelevant) {
					stopPlayers();
					resetTest(false);
				}
				refreshFileRowsPanel();
				aaf.fileTextField.setText(errorLoading);
				aaf.fileTextFieldText = errorLoading;
				System.out.println("ABX couldn't read this file: " + fileChosen.getAbsolutePath()
						+ " -- got an exception:\n" + e);
				aaf.readyToPlay = false;
			}

			// this will make sure notional start and end positions get handled
			reCalcNotionals();
			updateAddAdditionalButton();
		}
	}

	/**
	 * Handle pushing of the "Show/Hide Results" button.
	 * Update button text and results display depending on state.
	 */
	private void showHidePressed() {
		hideResults = !hideResults;
		btnShowHideResults.setText(hideResults ? showString : hideString);
		updateResultData(false);
		if (hist.inShootoutSeries) {
			// Hiding or showing results during a shootout toggles between the disguised rows and
			// the real names, gains and offsets.
			updateFileRowsForShootout();
		}
		// The accuracy and confidence bars stay hidden for the whole shootout series, even when
		// results are shown.
		resultsBarsPanel.setVisible(!hideResults && !hist.inShootoutSeries);
	}

	/**
	 * Handle pushing of the "play" button on a particular player.
	 * @param fileId The ID of the file to play
	 */
	private void playButton(int fileId) {
		if (!aafs.get(fileId).readyToPlay) {
			return;
		}
		playFile(fileId);
		updateResultData(false);
	}

	/** A call to playFile(fileId, boolean) without forcing playback from the start. */
	private void playFile(int fileId) {
		playFile(fileId, false);
	}

	/**
	 * Start playback of a particular file.
	 * If maintainPosition, then make playback match current position of other file.
	 * Otherwise, start from the beginning.
	 * @param fileId The ID of the file to play
	 * @param forceFromStart Force playback from the beginning, if starting another test (user perspective).
	 */
	private void playFile(int fileId, boolean forceFromStart) {
		ABXAudioFile aaf = aafs.get(fileId);
		if (!aaf.readyToPlay) {
			return;
		}
		int playingId = getPlayingId();

		// note where we should be, in absolute time, if another file is playing
		Duration d = null;
		if (maintainPosition && !forceFromStart && playingId >= 0) {
			// Records the absolute timeline position of the playing file, which is its own time
			// plus its offset. Example: 3.2 s into a file with offset 0.5 gives 3.7 s.
			d = new Duration((aafs.get(playingId).player.getCurrentTime().toSeconds() + aafs.get(playingId).offsetSecs) * 1000);
			// currentPlaying is cleared and intentionalPause is set before the pause. The status
			// listener then skips the PAUSED change this causes instead of treating it as a loop
			// restart.
			hist.currentPlaying = -1;
			hist.intentionalPause = true;
			aafs.get(playingId).player.pause();
		} else {
			stopPlayers();
		}
		hist.currentPlaying = fileId;
		hist.lastPlayed = fileId;
		aaf.player.setVolume(aaf.gain);
		aaf.player.setCycleCount(loopOn ? MediaPlayer.INDEFINITE : 1);

		// seek to where we should be if "maintain position" is set, or to 0 otherwise
		if (d == null) {
			aaf.player.seek(new Duration(0));
		} else {
			// Maps the absolute position back into the new file's time. Example: absolute 3.7 s
			// with an offset of 1.0 s seeks to 2.7 s.
			aaf.player.seek(new Duration(1000 * (d.toSeconds() - aaf.offsetSecs)));
		}
		// start playback only after all other parameters are set above.
		aaf.player.play();
		// playFile is also reached from the JavaFX status listener, so the Swing button change is
		// handed to the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				btnStop.setEnabled(true);
			}
		});
	}

	/**
	 * Handle pushing of either the "start ABX" or "play next X" button.
	 * When a new test is being initiated, randomly choose one from the pool.
	 * Otherwise we were already in a test, so just start again.
	 */
	private void playX() {
		stopPlayers();

		// don't do anything if there are not enough selected test files.
		int playableCount = countPlayables();
		if (playableCount < 2) {
			updateResultData(false);
			return;
		}

		// only change things and select a new X if not already in an ABX test.
		if (!hist.inABXTest) {
			// if we haven't started an ABX series yet, hide the results
			if (!hist.inABXSeries) {
				hideResults = true;
			}
			btnShowHideResults.setText(hideResults ? showString : hideString);

			// Starting ABX during a shootout series discards the shootout history and restores the
			// shootout button.
			if (hist.inShootoutSeries) {
				hist = new TestHistory();
				btnShootout.setBackground(null);
				btnShootout.setText(startShootoutString);
				updateFileRowsForShootout();
			}

			hist.inABXTest = true;
			hist.inABXSeries = true;

			btnPlayX.setText(playXAgainString);
			btnPlayX.setBackground(Color.PINK);

			// pick one of the playables at random
			int playableIndex = sr.nextInt(playableCount);
			int curPlayableIndex = -1;
			for (int i = 0; i < aafs.size(); i++) {
				if (aafs.get(i).readyToPlay) {
					curPlayableIndex++;
				}
				if (curPlayableIndex == playableIndex) {
					hist.currentX = i;
					break;
				}
			}

			// play it and record which was chosen
			hist.currentPlaying = hist.currentX;
			hist.lastPlayed = hist.currentX;
			playFile(hist.currentX, true);
			// An answer is appended when each new X is drawn, and a choice only when the guess is
			// made. The two lists pair up by index, and the history string skips the trailing
			// answer that has no choice yet.
			hist.answers.add(hist.currentX);
		} else {
			// just replay the current X
			playFile(hist.currentX, false);
		}
		updateResultData(false);
	}

	/*
	 * This method handles hitting of the "Shootout" button.
	 * 1) Start the shootout, resetting any ABX series
	 * 2) Remove empty rows and shuffle the list of players.
	 * 3) Update the GUI.
	 */
	private void shootout() {
		if (countPlayables() < 2) {
			// don't do anything if there are not enough selected test files.
			return;
		}

		// A shootout whose choice is still pending is not restarted.
		if (hist.inShootout) {
			// don't do anything if a test is in progress
			return;
		}

		stopPlayers();
		updateResultData(false);
		// Starting a shootout during an ABX series discards the ABX history and clears every
		// shootout tally.
		if (hist.inABXSeries) {
			hist = new TestHistory();
			btnPlayX.setBackground(null);
			btnPlayX.setText(startABXString);
			for (int i = 0; i < aafs.size(); i++) {
				aafs.get(i).chosenInShootout = 0;
			}
		}

		// if we haven't started a shootout series yet, hide the results
		if (!hist.inShootoutSeries) {
			hideResults = true;
		}
		btnShowHideResults.setText(hideResults ? showString : hideString);

		hist.inShootout = true;
		hist.inShootoutSeries = true;
		btnShootout.setText(inShootoutString);
		btnShootout.setBackground(Color.PINK);

		// remove any AAFs that don't have files in them,
		// then shuffle the AAFs so they are in a random order.
		for (int i = 0; i < aafs.size();) {
			if (aafs.get(i).readyToPlay) {
				i++;
			} else {
				aafs.remove(i);
			}
		}
		shuffleFileRows();
		refreshFileRowsPanel();
		updateFileRowsForShootout();
		updateResultData(false);
	}

	/**
	 * Handle pushing of a "choose" button.
	 * Stop all players, then tally the ABX guess or the shootout choice.
	 * @param fileId The ID of the chosen file
	 */
	private void choosePressed(int fileId) {
		// don't do anything if we're not in a test
		if (!hist.inABXTest && !hist.inShootout) {
			return;
		}

		// don't allow choosing a player that's not yet set with a file.
		if (!aafs.get(fileId).readyToPlay) {
			return;
		}

		stopPlayers();

		if (hist.inABXTest) {
			// wrap up the ABX test, do calculations, etc.
			hist.inABXTest = false;
			btnPlayX.setText(playNextXString);
			hist.choices.add(fileId);
			if (hist.currentX == fileId) {
				hist.numCorrect++;
			}
			// -1 marks that no trial is pending until the next X is drawn.
			hist.currentX = -1;
			// Percentage of correct guesses. Example: 12 correct of 16 choices gives 75.0.
			hist.percCorrect = (float) hist.numCorrect / hist.choices.size() * 100;
			// The chance rate is one over the number of loaded files, so with 2 files a guess is
			// right half the time by luck.
			hist.pValue = BinomialDistribution.computePValue(hist.numCorrect, hist.choices.size(), 1.0 / countPlayables());
		} else {
			// wrap up the Shootout test and change button text.
			hist.inShootout = false;
			btnShootout.setText(nextShootoutString);
			aafs.get(fileId).chosenInShootout++;
			hist.shootoutsDone++;
		}
		updateResultData(false);
	}

	/** Pause every player and disable the stop button. */
	private void stopPlayers() {
		hist.currentPlaying = -1;
		for (int i = 0; i < aafs.size(); i++) {
			if (aafs.get(i).player != null) {
				aafs.get(i).player.pause();
			}
		}
		btnStop.setEnabled(false);
	}

	/**
	 * Reset all of the test state and the related buttons.
	 * @param isResetButton If the reset button was pressed (if so, put initial text back instead of results)
	 */
	private void resetTest(boolean isResetButton) {
		stopPlayers();
		hist = new TestHistory();
		hideResults = true;
		btnShowHideResults.setText(hideResults ? showString : hideString);
		btnPlayX.setText(startABXString);
		btnPlayX.setBackground(null);
		btnShootout.setText(startShootoutString);
		btnShootout.setBackground(null);
		for (int i = 0; i < aafs.size(); i++) {
			aafs.get(i).chosenInShootout = 0;
		}
		updateResultData(isResetButton);
		refreshFileRowsPanel();
	}

	/**
	 * Update the result pane to show accuracy and how confident we are that it's real.
	 * @param shouldPutInitialTextBack For the reset button so when nothing's going on the start text comes back.
	 */
	private void updateResultData(boolean shouldPutInitialTextBack) {
		String s = null;
		// Hidden results show only the number of completed trials or shootouts.
		if (hideResults) {
			if (hist.inShootoutSeries) {
				s = "\n\n\t\t\tCompleted shootouts: " + hist.shootoutsDone + "\n\n\t\t\t(play files above, then click \""
						+ chooseButtonText + "\" on one)";
			} else {
				s = "\n\n\t\t\tCompleted trials: " + hist.choices.size() + "\n\n\t\t\t(other data hidden)";
			}
			resultsBarsPanel.setVisible(false);
		} else {
			if (hist.inShootoutSeries) {
				s = "Completed shootouts: " + hist.shootoutsDone + "\n\nIndividual test results from among "
						+ countPlayables() + " possible files:\n\n" + generateShootoutHistoryString("\n");
			} else if (hist.inABXSeries) {
				s = "Completed trials: "
						+ hist.choices.size()
						+ "\nNumber correct: "
						+ hist.numCorrect
						+ (hist.choices.size() > 0 ? (" (" + hist.percCorrect + "%)") : "")
						+ "\nConfidence that your results are better than chance: "
						+ (hist.choices.size() == 0 ? 0 : 1 - hist.pValue)
						+ "\n\nLast played: "
						+ (hist.lastPlayed != -1 ? aafs.get(hist.lastPlayed).labelString : "none")
						+ "\n\nIndividual test results [choice/actual] from among " + countPlayables()
						+ " possible files:\n" + generateTestHistoryString("\n");
			} else {
				s = "\n\n\t\t\tNo completed trials -- nothing to display.";
			}
			if (!hist.inShootoutSeries) {
				accuracyBar.setValue(Math.round(hist.percCorrect));
				// The confidence bar shows 1 minus the p-value as a percentage. Example: p = 0.04
				// shows 96.
				confidenceBar.setValue(Math.round((float) (1.0 - hist.pValue) * 100.0F));
				resultsBarsPanel.setVisible(true);
			}
		}
		// After the reset button the introduction text replaces the results text.
		if (shouldPutInitialTextBack) {
			txtpnResults.setText(resultPaneInitialString);
		} else {
			txtpnResults.setText(s);
		}
		txtpnResults.setCaretPosition(0);
	}

	/**
	 * This method handles updating the file rows to match whether the shootout is hiding file details or not.
	 */
	private void updateFileRowsForShootout() {
		for (int i = 0; i < aafs.size(); i++) {
			ABXAudioFile aaf = aafs.get(i);
			// Shootout rows are disguised only while results are hidden. Showing results restores
			// the names and re-enables editing.
			if (hist.inShootoutSeries && hideResults) {
				// in shootout mode, don't allow any changes on the chooser or remove buttons, gain or offset.
				// replace the file names, labels, gains and offsets with the shootout indicators.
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

	/** Count number of files that are ready to play. Return the count. */
	private int countPlayables() {
		int count = 0;
		for (int i = 0; i < aafs.size(); i++) {
			count += aafs.get(i).readyToPlay ? 1 : 0;
		}
		return count;
	}

	/** If any files are playing right now, return the ID of that ABXAudioFile. Return -1 if none found. */
	private int getPlayingId() {
		for (int i = 0; i < aafs.size(); i++) {
			// must check if it's playable so we don't get a null pointer crash.
			if (aafs.get(i).readyToPlay && aafs.get(i).player.getStatus() == MediaPlayer.Status.PLAYING) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Find the file row of the component that is the source of an event.
	 * @param e Event whose source is looked up.
	 * @return ID of the file, or -1 if not found.
	 */
	private int findFileID(AWTEvent e) {
		return findFileID((JComponent) (e.getSource()));
	}

	/**
	 * Find the file row of a component from its grid position.
	 * @param c Component to look up.
	 * @return ID of the file, or -1 if not found.
	 */
	private int findFileID(Component c) {
		try {
			// Row 0 of the grid holds the header controls, so gridy minus one is the index into
			// aafs. Example: gridy 3 is file 2, and a header control gives -1. A failed cast or
			// lookup also returns -1.
			return ((GridBagLayout) c.getParent().getLayout()).getConstraints(c).gridy - 1;
		} catch (Exception ex) {
			System.out.println(exceptionString + ex);
		}
		return -1;
	}

	private boolean isComponentInFileRow(AWTEvent e, int columnIndex) {
		try {
			// A component belongs to a field column when its gridx matches. The column constants
			// must stay equal to the gridx values used when the rows are built.
			if (((GridBagLayout) ((JComponent) e.getSource()).getParent().getLayout()).getConstraints((JComponent) e
					.getSource()).gridx == columnIndex) {
				return true;
			}
		} catch (Exception ex) {
			System.out.println(exceptionString + ex);
		}
		return false;
	}

	/**
	 * Shuffle all of the file rows.
	 */
	private void shuffleFileRows() {
		ArrayList<ABXAudioFile> newList = new ArrayList<ABXAudioFile>(aafs.size());
		for (int i = 0, j = aafs.size(); i < j; i++) {
			// Each pass draws uniformly from the rows still left in aafs, so every order is
			// equally likely. j holds the original size because aafs shrinks by one per pass.
			// Example: 3 rows give draws from sizes 3, 2 and 1.
			newList.add(aafs.remove(sr.nextInt(aafs.size())));
		}
		aafs = newList;
	}

	/** Determine if the event source is a button with the given text. */
	private boolean isButtonInFileRow(AWTEvent e, String buttonText) {
		try {
			// Play, choose and remove are told apart by their button text, so these labels must
			// stay unique within a row.
			if (!(e.getSource() instanceof JButton)) {
				return false;
			}
			return ((JButton) e.getSource()).getText().equals(buttonText);
		} catch (Exception ex) {
			System.out.println(exceptionString + ex);
		}
		return false;
	}

	/** Take the list of choices and answers and build a list. If there are no tests, print a "no tests yet" string. */
	private String generateTestHistoryString(String sep) {
		StringBuffer sb = new StringBuffer(5 * hist.answers.size());
		for (int i = 0; i < hist.answers.size(); i++) {
			if (hist.choices.size() > i && hist.choices.get(i) != null) {
				sb.append("Test #" + (i + 1) + "\t[ "
						+ generateLabelString(hist.choices.get(i).intValue()) + " / "
						+ generateLabelString(hist.answers.get(i).intValue()) + " ]" + sep);
			}
		}
		// An empty history gives the "none yet" text instead of an empty string.
		return (sb.length() == 0) ? noTestsYetString + sep : sb.toString();
	}

	/** Build a list of how often each loaded file was chosen in shootouts. If there are none, print a "no tests yet" string. */
	private String generateShootoutHistoryString(String sep) {
		StringBuffer sb = new StringBuffer(40 * aafs.size());
		ABXAudioFile aaf = null;
		for (int i = 0; i < aafs.size(); i++) {
			aaf = aafs.get(i);
			if (aaf.readyToPlay) {
				sb.append("\"" + generateLabelString(i) + "\" chosen:\t"
						+ aaf.chosenInShootout + " time" + (aaf.chosenInShootout != 1 ? "s" : "")
						+ (hist.shootoutsDone > 0 ? ("\t("
								+ String.format("%1$.2f", Math.round((float) aaf.chosenInShootout / hist.shootoutsDone * 10000) / 100f)
								+ "%)")
								: "")
								+ "\t" + "(file: " + aaf.URL + ")" + sep);
			}
		}
		return (sb.length() == 0) ? noTestsYetString + sep : sb.toString();
	}

	/** Create the application. */
	public ABX22() {
		hist = new TestHistory();

		setTitle(programName + " " + versionString);
		setSize(new Dimension(600, 400));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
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
		// The filler third row takes almost all extra height, so the header and rows sit at the
		// top of the scroll pane.
		gbl_fileHeaderPanel.rowHeights = new int[] { 0, 25, 0 };
		gbl_fileHeaderPanel.rowWeights = new double[] { 0.0, 0.0, 10000.0 };
		fileHeaderPanel.setLayout(gbl_fileHeaderPanel);
		filesScrollPane.setViewportView(fileHeaderPanel);
		filesScrollPane.addComponentListener(this);

		// Add in the header rows and file rows
		fileRowHeaderPanel = new JPanel();
		GridBagLayout gbl_fileRowHeaderPanel = new GridBagLayout();
		gbl_fileRowHeaderPanel.columnWidths = new int[] { 100, 100, 100, 100 };
		fileRowHeaderPanel.setLayout(gbl_fileRowHeaderPanel);

		fileRowsPanel = new JPanel();
		GridBagLayout gbl_fileRowsPanel = new GridBagLayout();
		gbl_fileRowsPanel.rowHeights = new int[] { 0, 25, 0 };
		gbl_fileRowsPanel.rowWeights = new double[] { 0.0, 0.0, 10000.0 };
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
		mainPanel.setPreferredSize(new Dimension(770, 255));
		splitPane.setBottomComponent(mainPanel);
		mainPanel.setLayout(new BorderLayout(0, 0));

		JPanel controlPanel = new JPanel();
		mainPanel.add(controlPanel, BorderLayout.NORTH);
		GridBagLayout gbl_controlPanel = new GridBagLayout();
		gbl_controlPanel.rowHeights = new int[] { 25, 15, 15 };
		gbl_controlPanel.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0 };
		gbl_controlPanel.rowWeights = new double[] { 0.0, 0.0, 0.0 };
		controlPanel.setLayout(gbl_controlPanel);

		btnShowHideResults = new JButton(showString);
		btnShowHideResults.addActionListener(this);
		GridBagConstraints gbc_btnShowHIdeResults = new GridBagConstraints();
		gbc_btnShowHIdeResults.fill = GridBagConstraints.BOTH;
		gbc_btnShowHIdeResults.insets = new Insets(0, 0, 5, 5);
		gbc_btnShowHIdeResults.gridx = 0;
		gbc_btnShowHIdeResults.gridy = 0;
		controlPanel.add(btnShowHideResults, gbc_btnShowHIdeResults);

		btnPlayX = new JButton(startABXString);
		btnPlayX.addActionListener(this);
		GridBagConstraints gbc_btnPlayX = new GridBagConstraints();
		gbc_btnPlayX.fill = GridBagConstraints.BOTH;
		gbc_btnPlayX.insets = new Insets(0, 0, 5, 5);
		gbc_btnPlayX.gridx = 1;
		gbc_btnPlayX.gridy = 0;
		controlPanel.add(btnPlayX, gbc_btnPlayX);

		btnShootout = new JButton(startShootoutString);
		btnShootout.addActionListener(this);
		GridBagConstraints gbc_btnStartShootout = new GridBagConstraints();
		gbc_btnStartShootout.fill = GridBagConstraints.BOTH;
		gbc_btnStartShootout.insets = new Insets(0, 0, 5, 5);
		gbc_btnStartShootout.gridx = 2;
		gbc_btnStartShootout.gridy = 0;
		controlPanel.add(btnShootout, gbc_btnStartShootout);

		btnReset = new JButton(resetString);
		btnReset.addActionListener(this);
		GridBagConstraints gbc_btnReset = new GridBagConstraints();
		gbc_btnReset.fill = GridBagConstraints.BOTH;
		gbc_btnReset.insets = new Insets(0, 0, 5, 0);
		gbc_btnReset.gridx = 3;
		gbc_btnReset.gridy = 0;
		controlPanel.add(btnReset, gbc_btnReset);

		JLabel startSliderLabel = new JLabel(sliderStartText);
		startSliderLabel.setToolTipText(sliderTooltipText);
		GridBagConstraints gbc_startSliderLabel = new GridBagConstraints();
		gbc_startSliderLabel.anchor = GridBagConstraints.EAST;
		gbc_startSliderLabel.fill = GridBagConstraints.VERTICAL;
		gbc_startSliderLabel.insets = new Insets(0, 0, 5, 5);
		gbc_startSliderLabel.gridx = 0;
		gbc_startSliderLabel.gridy = 1;
		controlPanel.add(startSliderLabel, gbc_startSliderLabel);

		// The start slider begins at 0 and the end slider at sliderMax, so the whole overlap plays
		// at first.
		startSlider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, 0);
		startSlider.setToolTipText(sliderTooltipText);
		startSlider.addChangeListener(this);
		GridBagConstraints gbc_startSlider = new GridBagConstraints();
		gbc_startSlider.gridwidth = 2;
		gbc_startSlider.fill = GridBagConstraints.BOTH;
		gbc_startSlider.insets = new Insets(0, 0, 5, 5);
		gbc_startSlider.gridx = 1;
		gbc_startSlider.gridy = 1;
		controlPanel.add(startSlider, gbc_startSlider);

		lblStartS = new JLabel(nullSliderLabelText);
		lblStartS.setToolTipText(sliderTooltipText);
		GridBagConstraints gbc_lblStartS = new GridBagConstraints();
		gbc_lblStartS.insets = new Insets(0, 0, 5, 0);
		gbc_lblStartS.gridx = 3;
		gbc_lblStartS.gridy = 1;
		controlPanel.add(lblStartS, gbc_lblStartS);

		JLabel endSliderLabel = new JLabel(sliderEndText);
		endSliderLabel.setToolTipText(sliderTooltipText);
		GridBagConstraints gbc_endSliderLabel = new GridBagConstraints();
		gbc_endSliderLabel.anchor = GridBagConstraints.EAST;
		gbc_endSliderLabel.insets = new Insets(0, 0, 0, 5);
		gbc_endSliderLabel.fill = GridBagConstraints.VERTICAL;
		gbc_endSliderLabel.gridx = 0;
		gbc_endSliderLabel.gridy = 2;
		controlPanel.add(endSliderLabel, gbc_endSliderLabel);

		endSlider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, sliderMax);
		endSlider.setToolTipText(sliderTooltipText);
		endSlider.addChangeListener(this);
		endSlider.setPaintLabels(true);
		GridBagConstraints gbc_endSlider = new GridBagConstraints();
		gbc_endSlider.insets = new Insets(0, 0, 0, 5);
		gbc_endSlider.gridwidth = 2;
		gbc_endSlider.fill = GridBagConstraints.BOTH;
		gbc_endSlider.gridx = 1;
		gbc_endSlider.gridy = 2;
		controlPanel.add(endSlider, gbc_endSlider);

		lblEndS = new JLabel(nullSliderLabelText);
		lblEndS.setToolTipText(sliderTooltipText);
		GridBagConstraints gbc_lblEndS = new GridBagConstraints();
		gbc_lblEndS.gridx = 3;
		gbc_lblEndS.gridy = 2;
		controlPanel.add(lblEndS, gbc_lblEndS);

		resultsScrollPane = new JScrollPane();
		resultsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		mainPanel.add(resultsScrollPane, BorderLayout.CENTER);

		JPanel resultsPanel = new JPanel();
		resultsScrollPane.setViewportView(resultsPanel);
		resultsPanel.setLayout(new GridLayout(0, 1, 5, 5));

		txtpnResults = new JTextPane();
		// Removes the text pane's own transfer handling, so drops there are not taken in as text.
		txtpnResults.setTransferHandler(null);
		txtpnResults.setEditable(false);
		txtpnResults.setText(resultPaneInitialString);
		resultsPanel.add(txtpnResults);

		resultsBarsPanel = new JPanel();
		mainPanel.add(resultsBarsPanel, BorderLayout.SOUTH);
		GridBagLayout gbl_resultsBarPanel = new GridBagLayout();
		gbl_resultsBarPanel.rowHeights = new int[] { 13, 20 };
		gbl_resultsBarPanel.columnWeights = new double[] { 1.0, 1.0 };
		gbl_resultsBarPanel.rowWeights = new double[] { 0.0, 0.0 };
		resultsBarsPanel.setLayout(gbl_resultsBarPanel);

		JLabel lblAccuracy = new JLabel(accuracyString);
		GridBagConstraints gbc_lblAccuracy = new GridBagConstraints();
		gbc_lblAccuracy.anchor = GridBagConstraints.NORTH;
		gbc_lblAccuracy.gridx = 0;
		gbc_lblAccuracy.gridy = 0;
		resultsBarsPanel.add(lblAccuracy, gbc_lblAccuracy);

		accuracyBar = new JProgressBar();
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

	/**
	 * Class for importing dropped files. Pass in true = file rows panel, false = main window.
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

		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}

			// curRow is the ID to stick the files in
			int curRow = -1;

			// if this is for a file row, then try to figure out where the files were dropped
			if (isForFileRowsPanel) {
				curRow = findFileID(support.getComponent());

				// no row found for the drop target; append at the end
				if (curRow < 0) {
					System.out.println(exceptionString + " -- curRow was " + curRow + " -- "
							+ "handled OK, but please report issue along with details on hwo many files were loaded, how many slots were empty, and what you dragged and to where.");
					// Appends after the last row when the drop target has no file row.
					curRow = aafs.size();
				}
			} else {
				// dropped on the main window:
				// start right after the last loaded file.
				for (curRow = aafs.size(); curRow > 0 && !(aafs.get(curRow - 1).readyToPlay); curRow--);
			}

			Transferable t = support.getTransferable();
			boolean overwrite = false;
			try {
				@SuppressWarnings("unchecked")
				List<File> l = (List<File>) t
				.getTransferData(DataFlavor.javaFileListFlavor);
				// A single dropped file always replaces the target row. Several files insert new
				// rows wherever the target is already loaded or past the end.
				overwrite = l.size() == 1;
				for (File f : l) {
					// insert a new row when bringing in several files and the target row is taken or past the end;
					// otherwise overwrite (or append) the target row
					if (!overwrite && (curRow >= aafs.size() || aafs.get(curRow).readyToPlay)) {
						aafs.add(curRow, new ABXAudioFile());
						handleFileChooser(curRow, f);
					} else {
						// Appends a placeholder when the target is one past the end, so the set
						// below has an existing index to write to.
						if (curRow == aafs.size()) {
							aafs.add(new ABXAudioFile());
						}
						// the replaced row leaves aafs, so its player is stopped while stopPlayers can still reach it
						stopPlayers();
						if (aafs.get(curRow).player != null) {
							aafs.get(curRow).player.dispose();
						}
						aafs.set(curRow, new ABXAudioFile());
						handleFileChooser(curRow, f);
					}
					curRow++;
				}
				return true;
			} catch (UnsupportedFlavorException usfe) {
				return false;
			} catch (IOException ioe) {
				System.out.println(exceptionString + ioe);
				return false;
			}
		}
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// set up a hidden JavaFX panel so that JavaFX gets initialized for playback.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				initAndShowFakeGUIForJavaFXInit();
			}
		});
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception e) {
			// If Nimbus is not available, or this op fails for some other reason,
			// stick with the default look and feel.
		}

		final ABX22 abx2 = new ABX22();
		// The random source is set before the window is shown, and both X selection and shuffling
		// draw from it.
		abx2.sr = new SecureRandom();

		// start with two empty file rows and set up drag-and-drop handling
		abx2.aafs.add(new ABXAudioFile());
		abx2.aafs.add(new ABXAudioFile());
		// Both handlers must exist before the first rebuild, because every file row component gets
		// fileRowsTransferHandler.
		mainTransferHandler = abx2.new ABXTransferHandler(false);
		fileRowsTransferHandler = abx2.new ABXTransferHandler(true);
		abx2.setTransferHandler(mainTransferHandler);

		// regular processing
		abx2.refreshFileRowsPanel(true);
		abx2.resultsBarsPanel.setVisible(false);
		abx2.fileChooser.setCurrentDirectory(new File("/"));
		abx2.setLocationRelativeTo(null);
		abx2.pack();
		// The proportional divider is set after pack, so it applies to the laid-out height.
		abx2.splitPane.setDividerLocation(0.3d);

		// set the delay for the tooltips
		ToolTipManager.sharedInstance().setInitialDelay(tooltipDelayMs);
		abx2.setVisible(true);
	}

	/**
	 * Rebuild the header controls and the file rows.
	 */
	private void refreshFileRowsPanel() {
		refreshFileRowsPanel(false);
	}

	/**
	 * Rebuild the header controls and the file rows.
	 * @param isStartup If true, the file load buttons get the startup label instead of a letter.
	 */
	private void refreshFileRowsPanel(boolean isStartup) {
		fileRowsPanel.removeAll();
		ABXAudioFile aaf = null;
		GridBagLayout gbl_fileRowsPanel = (GridBagLayout) fileRowsPanel.getLayout();
		gbl_fileRowsPanel.columnWeights = new double[] { 1000.0, 1.0, 0.0, 1.0, 1.0, 1.0, 0.0, 1.0, 1.0 };
		// One header row, one row per file, and a last filler row whose weight takes the extra
		// height, so the rows pack to the top.
		gbl_fileRowsPanel.rowHeights = new int[aafs.size() + 2];
		gbl_fileRowsPanel.rowWeights = new double[aafs.size() + 2];
		for (int i = 0; i < aafs.size() + 2; i++) {
			// fixed-height rows, with a last filler row taking the extra space
			if (i < aafs.size() + 1) {
				gbl_fileRowsPanel.rowHeights[i] = 25;
				gbl_fileRowsPanel.rowWeights[i] = 0.0;
			} else {
				gbl_fileRowsPanel.rowHeights[i] = 0;
				gbl_fileRowsPanel.rowWeights[i] = 1000.0;
			}
		}
		fileRowsPanel.setLayout(gbl_fileRowsPanel);

		// add in the "add additional file" button
		JPanel addAndMaintainPanel = new JPanel();
		GridBagConstraints gbc_pnlAddAndMaintain = new GridBagConstraints();
		gbc_pnlAddAndMaintain.insets = new Insets(0, 0, 5, 5);
		gbc_pnlAddAndMaintain.gridx = 0;
		gbc_pnlAddAndMaintain.gridy = 0;
		fileRowsPanel.add(addAndMaintainPanel, gbc_pnlAddAndMaintain);

		btnAddAdditionalFile = new JButton(btnAddAdditionalText);
		btnAddAdditionalFile.addActionListener(this);
		updateAddAdditionalButton();
		addAndMaintainPanel.add(btnAddAdditionalFile);

		// add in the "hold position" button, in the same panel
		btnMaintainPosition = new JButton(btnMaintainPositionText);
		btnMaintainPosition.setToolTipText(btnMaintainPositionTooltipText);
		btnMaintainPosition.addActionListener(this);
		updateMaintainPositionButton();
		addAndMaintainPanel.add(btnMaintainPosition);

		// add in "loop" button
		btnLoop = new JButton(btnLoopText);
		updateLoopButtonColor();
		btnLoop.addActionListener(this);
		GridBagConstraints gbc_btnLoop = new GridBagConstraints();
		gbc_btnLoop.insets = new Insets(0, 0, 5, 5);
		gbc_btnLoop.gridx = 1;
		gbc_btnLoop.gridy = 0;
		fileRowsPanel.add(btnLoop, gbc_btnLoop);

		// add in stop button. set enabled depending on whether something's playing.
		btnStop = new JButton(btnStopText);
		btnStop.addActionListener(this);
		// The stop button is enabled only while some player is actually playing, since every
		// rebuild creates a new button.
		btnStop.setEnabled(anyPlayerPlaying());
		GridBagConstraints gbc_btnStop = new GridBagConstraints();
		gbc_btnStop.insets = new Insets(0, 0, 5, 5);
		gbc_btnStop.gridx = 3;
		gbc_btnStop.gridy = 0;
		fileRowsPanel.add(btnStop, gbc_btnStop);

		// add in a donate button
		btnDonate = new JButton(donateLabelString);
		btnDonate.addActionListener(this);
		GridBagConstraints gbc_btnDonate = new GridBagConstraints();
		gbc_btnDonate.insets = new Insets(0, 0, 5, 5);
		gbc_btnDonate.gridx = 4;
		gbc_btnDonate.gridy = 0;
		fileRowsPanel.add(btnDonate, gbc_btnDonate);

		// add in a "get latest" button
		btnLatest = new JButton(latestVersionLabelString);
		btnLatest.addActionListener(this);
		GridBagConstraints gbc_btnLatest = new GridBagConstraints();
		gbc_btnLatest.insets = new Insets(0, 0, 5, 5);
		gbc_btnLatest.gridx = 5;
		gbc_btnLatest.gridy = 0;
		fileRowsPanel.add(btnLatest, gbc_btnLatest);

		// add in the header for the gain
		JLabel gainLabel = new JLabel(gainLabelString);
		gainLabel.setToolTipText(gainTooltipText);
		GridBagConstraints gbc_gain = new GridBagConstraints();
		gbc_gain.gridx = gainFieldColumnIndex;
		gbc_gain.gridy = 0;
		fileRowsPanel.add(gainLabel, gbc_gain);

		// add in the header for the offset
		JLabel offsetLabel = new JLabel(offsetLabelString);
		offsetLabel.setToolTipText(offsetTooltipText);
		GridBagConstraints gbc_offset = new GridBagConstraints();
		gbc_offset.gridx = offsetFieldColumnIndex;
		gbc_offset.gridy = 0;
		fileRowsPanel.add(offsetLabel, gbc_offset);

		// Add in the file rows based on the aafs
		for (int i = 1; i < aafs.size() + 1; i++) {
			aaf = aafs.get(i - 1);
			// Add in the file name text field and attach a drop handler
			int fileRow = i;
			aaf.fileTextField = new JTextField();
			aaf.fileTextField.setTransferHandler(fileRowsTransferHandler);
			aaf.fileTextField.setEditable(false);
			if (hist.inShootoutSeries && hideResults) {
				// hide the file name during a shootout.
				aaf.fileTextField.setText(generateShootoutFileTextField());
			} else {
				aaf.fileTextField.setText(aaf.fileTextFieldText);
			}
			aaf.fileTextField.setColumns(20);
			aaf.fileTextField.setMinimumSize(new Dimension(200, 26));
			aaf.fileTextField.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			GridBagConstraints gbc_fileTextField = new GridBagConstraints();
			gbc_fileTextField.insets = new Insets(0, 0, 0, 5);
			gbc_fileTextField.gridx = 0;
			gbc_fileTextField.gridy = fileRow;
			gbc_fileTextField.fill = GridBagConstraints.BOTH;
			fileRowsPanel.add(aaf.fileTextField, gbc_fileTextField);

			// store this in the object, so when we remove or re-order, we can be smart about the labels being consistent.
			aaf.labelString = isStartup ? fileLoadButtonStartupText : generateLabelString(i - 1);
			aaf.btnFileLoadButton = new JButton();
			aaf.btnFileLoadButton.setTransferHandler(fileRowsTransferHandler);

			// hide the label and disable the file chooser during a shootout.
			if (hist.inShootoutSeries && hideResults) {
				aaf.btnFileLoadButton.setText(inShootoutFileButtonText);
				aaf.btnFileLoadButton.setEnabled(false);
			} else {
				aaf.btnFileLoadButton.setText(aaf.labelString);
			}
			aaf.btnFileLoadButton.addActionListener(this);
			GridBagConstraints gbc_btnFileLoadButton = new GridBagConstraints();
			gbc_btnFileLoadButton.insets = new Insets(0, 0, 0, 5);
			gbc_btnFileLoadButton.gridx = loadButtonFieldColumn;
			gbc_btnFileLoadButton.gridy = fileRow;
			fileRowsPanel.add(aaf.btnFileLoadButton, gbc_btnFileLoadButton);

			JButton btnPlayButton = new JButton(playButtonText);
			btnPlayButton.setTransferHandler(fileRowsTransferHandler);
			btnPlayButton.addActionListener(this);
			GridBagConstraints gbc_btnPlayButton = new GridBagConstraints();
			gbc_btnPlayButton.insets = new Insets(0, 0, 0, 5);
			gbc_btnPlayButton.gridx = 3;
			gbc_btnPlayButton.gridy = fileRow;
			fileRowsPanel.add(btnPlayButton, gbc_btnPlayButton);

			JButton btnChoose = new JButton(chooseButtonText);
			btnChoose.setTransferHandler(fileRowsTransferHandler);
			btnChoose.addActionListener(this);
			GridBagConstraints gbc_btnChoose = new GridBagConstraints();
			gbc_btnChoose.insets = new Insets(0, 0, 0, 5);
			gbc_btnChoose.gridx = 4;
			gbc_btnChoose.gridy = fileRow;
			fileRowsPanel.add(btnChoose, gbc_btnChoose);

			// don't allow file removal in shootout mode.
			aaf.btnRemove = new JButton(removeButtonText);
			aaf.btnRemove.setTransferHandler(fileRowsTransferHandler);
			if (hist.inShootoutSeries && hideResults) {
				aaf.btnRemove.setEnabled(false);
			}
			aaf.btnRemove.addActionListener(this);
			GridBagConstraints gbc_btnRemove = new GridBagConstraints();
			gbc_btnRemove.insets = new Insets(0, 0, 0, 5);
			gbc_btnRemove.gridx = 5;
			gbc_btnRemove.gridy = fileRow;
			fileRowsPanel.add(aaf.btnRemove, gbc_btnRemove);

			Component horizStrut2 = Box.createHorizontalStrut(20);
			((JComponent) horizStrut2).setTransferHandler(fileRowsTransferHandler);
			horizStrut2.setPreferredSize(new Dimension(10, 0));
			GridBagConstraints gbc_horizStrut2 = new GridBagConstraints();
			gbc_horizStrut2.insets = new Insets(0, 0, 0, 5);
			gbc_horizStrut2.gridx = 6;
			gbc_horizStrut2.gridy = fileRow;
			fileRowsPanel.add(horizStrut2, gbc_horizStrut2);

			// Add in the text field for gain.
			// Hide and disable it in shootout mode.
			aaf.txtdb = new JTextField();
			aaf.txtdb.setTransferHandler(fileRowsTransferHandler);
			aaf.txtdb.setToolTipText(gainTooltipText);
			if (hist.inShootoutSeries && hideResults) {
				aaf.txtdb.setText(inShootoutGainText);
				aaf.txtdb.setEnabled(false);
			} else {
				aaf.txtdb.setText(generateGainString(aaf.gain));
			}
			aaf.txtdb.addActionListener(this);
			aaf.txtdb.addMouseWheelListener(this);
			aaf.txtdb.addKeyListener(this);
			aaf.txtdb.addFocusListener(this);
			aaf.txtdb.setMinimumSize(new Dimension(90, 26));
			aaf.txtdb.setHorizontalAlignment(JTextField.CENTER);
			GridBagConstraints gbc_txtdb = new GridBagConstraints();
			gbc_txtdb.insets = new Insets(0, 0, 0, 5);
			gbc_txtdb.gridx = gainFieldColumnIndex;
			gbc_txtdb.gridy = fileRow;
			fileRowsPanel.add(aaf.txtdb, gbc_txtdb);
			aaf.txtdb.setColumns(5);

			// Add in the text field for offset.
			// Disable it in shootout mode.
			aaf.txts = new JTextField();
			aaf.txts.setTransferHandler(fileRowsTransferHandler);
			aaf.txts.setToolTipText(offsetTooltipText);
			if (hist.inShootoutSeries && hideResults) {
				aaf.txts.setText(inShootoutOffsetText);
				aaf.txts.setEnabled(false);
			} else {
				aaf.txts.setText(generateOffsetString(aaf.offsetSecs));
			}
			aaf.txts.addActionListener(this);
			aaf.txts.addMouseWheelListener(this);
			aaf.txts.addKeyListener(this);
			aaf.txts.addFocusListener(this);
			aaf.txts.setMinimumSize(new Dimension(90, 26));
			aaf.txts.setHorizontalAlignment(JTextField.CENTER);
			aaf.txts.setColumns(6);
			GridBagConstraints gbc_txts = new GridBagConstraints();
			gbc_txts.gridx = offsetFieldColumnIndex;
			gbc_txts.gridy = fileRow;
			gbc_txts.insets = new Insets(0, 0, 0, 5);
			fileRowsPanel.add(aaf.txts, gbc_txts);
		}

		// Preferred sizes are cleared so the layout recomputes the heights. The resize at the end
		// then reads them back and forces only the width.
		fileRowsPanel.setPreferredSize(null);
		fileHeaderPanel.setPreferredSize(null);
		revalidate();
		repaint();

		// re-apply the width so the rows fit the scroll pane without waiting for a resize event.
		resizeScrollPaneStuff(filesScrollPane.getWidth(), filesScrollPane.getVerticalScrollBar().isShowing());
	}

	/**
	 * Put A, B, C, D, etc. into the GUI
	 * 
	 * @param index Which letter we want. With more than 26 files, numbers starting at 1 are used instead.
	 */
	private String generateLabelString(int index) {
		// Past 26 rows all labels switch to numbers starting at 1, so letters and numbers are
		// never mixed.
		if (aafs.size() > 26) {
			return String.valueOf(index + 1);
		}
		// Example: index 2 gives "C".
		return (char) ('A' + index) + "";
	}

	/**
	 * Generate a dBFS string representation for a linear gain.
	 */
	private String generateGainString(double g) {
		return String.format("%1$,.2f", AudioUtils.linearToDBFS(g));
	}

	/**
	 * Generate a string representation for an offset in seconds.
	 */
	private String generateOffsetString(double o) {
		// Three decimals, with grouping separators. Example: 1234.5 gives "1,234.500".
		return String.format("%1$,.3f", o);
	}

	/**
	 * Generate a string representation for a file name when the shootout is underway
	 */
	private String generateShootoutFileTextField() {
		// The number shown is the shootout in progress, one past the completed count.
		return ("(" + fileInShootoutString + " #" + (hist.shootoutsDone + 1) + ")");
	}

	/**
	 * Generate a time value from seconds.
	 */
	private String generateTimeValue(double totalSecs) {
		// Splits seconds into h:mm:ss.mmm, leaving out hours when they are zero. Example: 3725.5
		// gives "1:02:05.500" and 65.25 gives "01:05.250".
		int hours = (int) Math.floor(totalSecs / 60 / 60);
		int minutes = (int) Math.floor((totalSecs - (hours * 60 * 60)) / 60);
		int seconds = (int) Math.round(Math.floor((totalSecs
				- (hours * 60 * 60) - (minutes * 60))));
		int secondsRemainder = (int) Math.round(Math.floor(1000
				* (totalSecs - (hours * 60 * 60) - (minutes * 60) - seconds)));
		return ((hours != 0 ? String.format("%1$d:", hours) : "") + String.format(
				"%1$02d:%2$02d.%3$03d", minutes, seconds, secondsRemainder));
	}

	/**
	 * Handle status changes of the players. Restart playback when looping, otherwise update the stop button. */
	@Override
	public void changed(ObservableValue<? extends MediaPlayer.Status> ov, MediaPlayer.Status oldSt, MediaPlayer.Status newSt) {
		// Ignore a pause that we caused ourselves when switching players.
		// Otherwise, if we should be looping, try to start playing again.
		if (newSt == MediaPlayer.Status.STOPPED || newSt == MediaPlayer.Status.PAUSED) {
			// Consumes the single pause that playFile caused itself when switching files. Any
			// later pause or stop is handled normally.
			if (hist.intentionalPause) {
				hist.intentionalPause = false;
				return;
			}
			// With looping on, a stop or pause of the current file restarts it through playFile.
			if (loopOn && hist.currentPlaying != -1) {
				playFile(hist.currentPlaying);
			} else if (!anyPlayerPlaying()) {
				btnStop.setEnabled(false);
			}
		}
	}

	/** Used at end of media to stop playback (if not looping) and update the result status */
	private class EOMHandler implements Runnable {
		ABXAudioFile aaf = null;

		public EOMHandler(ABXAudioFile audioFile) {
			this.aaf = audioFile;
		}

		@Override
		public void run() {
			// stop, unless looping is on.
			if (!loopOn) {
				// Stops and then pauses the player at end of media when not looping.
				aaf.player.stop();
				aaf.player.pause();
				if (!anyPlayerPlaying()) {
					btnStop.setEnabled(false);
				}
				updateResultData(false);
			}
		}
	}

	/** See if any player is currently playing. Used to decide whether the stop button should be enabled. */
	private boolean anyPlayerPlaying() {
		for (int i = 0; i < aafs.size(); i++) {
			if (aafs.get(i).readyToPlay && aafs.get(i).player.getStatus() == MediaPlayer.Status.PLAYING) {
				return true;
			}
		}
		return false;
	}

	/** Init fake GUI stuff just so we can start media players in this application. */
	private static void initAndShowFakeGUIForJavaFXInit() {
		JFrame frame = new JFrame("FX");
		final JFXPanel fxPanel = new JFXPanel();
		frame.getContentPane().add(fxPanel);
		frame.setVisible(false);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				initFX(fxPanel);
			}
		});
	}

	/** Give the hidden JavaFX panel an empty scene. */
	private static void initFX(JFXPanel fxPanel) {
		Scene scene = new Scene(new BorderPane());
		fxPanel.setScene(scene);
	}
}
