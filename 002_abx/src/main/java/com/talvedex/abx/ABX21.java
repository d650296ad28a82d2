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
import java.security.SecureRandom;
import java.util.ArrayList;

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
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ABX21 extends JFrame
	implements ComponentListener, ActionListener, ChangeListener, MouseWheelListener, KeyListener, FocusListener, javafx.beans.value.ChangeListener<MediaPlayer.Status> {

	// labeling etc.
	private static final String programName = "Example ABX/Shootouter";
	private static final String versionString = "2.1";
	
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
	private	String btnMaintainPositionText = "Hold pos.";
	private String btnMaintainPositionTooltipText = "If enabled, playback will continue from current position when playing different files.";
	
	private String donateLabelString = "donate";
	private String latestVersionLabelString = "get latest";
	
	private String gainLabelString = "gain (dBFS)";
	private String offsetLabelString = "offset (s)";
	
	private String gainTooltipText = "arrow keys or mousewheel to adjust in 0.1dBFS increments";
	private String offsetTooltipText = "arrow keys or mousewheel to adjust in 10ms increments";
	
	// for the JTextFields in the file rows panel to always appear in the same column.
	private int loadButtonFieldColumn = 1;
	/**
	 * Column indices are also how events from gain and offset fields are recognised, so they must
	 * match the gridx values used in refreshFileRowsPanel.
	 */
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
	
	private String resultPaneInitialString =
		"With ABX testing, a file from a group of nearly-identical files is secretly chosen\n"
		+ "and played and you try to determine which it is.\n\n"
		+ "Choose the files above, then use \"" + startABXString + "\" to play one (called \"X\") at random.\n"
		+ "Click \"" + chooseButtonText + "\" to take a guess. Repeat 15 or so times. Then click \"" + showString + "\".\n\n"
		+ "You want confidence > ~95% for the accuracy value to be considered meaningful.\n"
		+ "Comparing the same two files in repeated batches of tests until success makes\n"
		+ "the results meaningless. Avoid more than ~25 trials for a given pair (fatigue means\n"
		+ "accuracy declines).\n\n"
		+ "For some more important tips on ABX testing, and for the latest version of\n"
		+ "the software, click \"" + latestVersionLabelString + "\". If you want to support this software, please\n"
		+ "consider a donation, no matter how small, and click \"" + donateLabelString + "\". Thanks!";
	
	private String donateURL = "http://abx-software.example/donate";
	private String websiteURL = "http://abx-software.example/software/abx";
	private String contactURL = "http://abx-software.example/";
	private String exceptionString = "Strange problem... please report all of this info at " + contactURL + "\n\n";
	
	// how long to wait for a MediaPlayer to report its duration
	private int secondsToWaitForMediaPlayers = 5;
	
	// application behavior members and other variables
	private boolean hideResults = true;

	private TestHistory hist = null;			// can change...
	private ArrayList<ABXAudioFile> aafs = new ArrayList<ABXAudioFile> (4);		// can change (delete and add)
	
    private final JFileChooser fileChooser = new JFileChooser();
    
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
	
	// slider resolution; this is just used to set granularity of changes on the sliders.
	private int sliderMax = 999999;

	private int last_scrollpane_width = -1;				// sort of using these to make sure we don't do too much processing on repaints...
	private boolean last_scrollbar_visibility = false;
	
	private boolean loopOn = false;
	private boolean maintainPosition = true;
	
	// shuffler and tooltip delay
	private SecureRandom sr = null;

	private static int tooltipDelayMs = 400;
	
	// these are the real-world bounds -- with respect to actual position in media -- within which controls are relative.
	// so they're equal to or inside any one file's range. read: right edge vs. all eof's, left edge vs. all offsets.
	private double notionalBoundsL = 0;
	private double notionalBoundsR = 0;
	
	// these are the notional start and end of play area, always a subset of the bounds. numbers are real-world again.
	private double notionalStart = 0;
	private double notionalEnd = 0;

	private static final long serialVersionUID = 10L;

	/*
	 *  convenience inner class
	 */
	private static class ABXAudioFile {
		/**
		 * Rows that are not ready may have no media or player. gain is linear 0..1, and offsetSecs
		 * places the file on the shared timeline, where real time equals local time plus the
		 * offset.
		 */
		boolean readyToPlay = false;
		String URL = "";
		File dir = null;
		String fileTextFieldText = "";
		
		String labelString = null;
		
		private JButton btnFileLoadButton = null;	// may need to adjust label for shootout
		private JButton btnRemove = null;
		private JTextField fileTextField;			// may need to adjust text for shootout
		private JTextField txts;
		private JTextField txtdb;
		
		double gain = 1;
		double offsetSecs = 0;
		
		Media media = null;
		MediaPlayer player = null;
		
		int chosenInShootout = 0;
	}
	/**
	 * Indices here refer to positions in aafs, and -1 means none. The whole object is replaced on
	 * every reset.
	 */
	private static class TestHistory {
		int numCorrect = 0;
		float percCorrect = 0f;
		double pValue = 1D;

		int currentX = -1;
		int currentPlaying = -1;
		int lastPlayed = -1;
		
		boolean inABXTest = false;
		boolean inShootout = false;
		
		boolean inABXSeries = false;	// series = test series or shootout series
		boolean inShootoutSeries = false;

		boolean intentionalPause = false;
		
		int shootoutsDone = 0;
		
		ArrayList<Integer> choices = new ArrayList<Integer>(0);
		ArrayList<Integer> answers = new ArrayList<Integer>(0);
	}
	/*
	 *  component listener interface methods
	 */
	@Override
	public void componentShown(ComponentEvent ce) {}

	@Override
	public void componentHidden(ComponentEvent ce) {}

	@Override
	public void componentMoved(ComponentEvent ce) {}

	/**
	 * The cached width and scrollbar state stop the work from repeating when resizing the panels
	 * itself toggles the scrollbar.
	 */
	@Override
	public void componentResized(ComponentEvent ce) {
		// allow us to display horizontal panels gracefully. otherwise you can't see full-width components in default startup-sized window unless you click-drag again.
		// this check stops the work from being done in response to changes in other components, e.g. scrollbar visibility change
		if ((last_scrollpane_width == -1)	// -1 => startup
			|| (last_scrollbar_visibility != filesScrollPane.getVerticalScrollBar().isShowing())
			|| (filesScrollPane.getWidth() != last_scrollpane_width)) {

			last_scrollpane_width = filesScrollPane.getWidth();
			last_scrollbar_visibility = filesScrollPane.getVerticalScrollBar().isShowing();
			// in case our viewport is creaking we have to do this to keep extremely long txt boxes from stretching everything
			resizeScrollPaneStuff(last_scrollpane_width, last_scrollbar_visibility);
		}
	}
	private void resizeScrollPaneStuff(int width, boolean scrollbar_visible) {
		// The panels are pinned to the viewport width, and horizontal scrolling is disabled, so
		// long file names cannot widen the rows past the window.
		if (scrollbar_visible) {
			// shrink headerpanel, rowsheaderpanel, and rowspanel by one scrollbar width
			width -= filesScrollPane.getVerticalScrollBar().getWidth();
		}

		int cur_height = fileHeaderPanel.getPreferredSize().height;
		fileHeaderPanel.setPreferredSize(new Dimension(width, cur_height));
		cur_height = fileRowHeaderPanel.getPreferredSize().height;
		fileRowHeaderPanel.setPreferredSize(new Dimension(width, cur_height));
		cur_height = fileRowsPanel.getPreferredSize().height;
		fileRowsPanel.setPreferredSize(new Dimension(width, cur_height));
	}

	/*
	 * action listener interface method
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();

		if (src == btnAddAdditionalFile) {
			// new spaces only added when current spaces filled
			if (countPlayables() == aafs.size()) {
				// A new row is only offered when every row holds a playable file, so there is at
				// most one empty row. Cancelling the chooser leaves that row empty and the add
				// button disabled.
				ABXAudioFile aaf = new ABXAudioFile();

				aafs.add(aaf);
				refreshFileRowsPanel();

				if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					handleFileChooser(aafs.size()-1, fileChooser.getSelectedFile());
				}
				
			}
		} else if (src == btnMaintainPosition) {
			maintainPosition = !maintainPosition;
			updateMaintainPositionButton();
		} else if (src == btnLoop) {
			/*
			 * LOOP BUTTON
			 */
			loopOn = !loopOn;
			updateLoopButtonColor();

			// change cycle count of all players, whether or not we are playing.
			for (int i = 0; i < aafs.size(); i++) {
				// Only ready rows have a player. The cycle count also applies to players that are
				// not currently playing.
				if (aafs.get(i).readyToPlay) {
					aafs.get(i).player.setCycleCount(loopOn ? MediaPlayer.INDEFINITE : 1);
				}
			}
		} else if (src == btnStop) {
			/*
			 * STOP BUTTON
			 */
			stopPlayers();
			
			updateResultData(false);
		} else if (src == btnDonate) {
			// open the donation page
			URLTools.openURL(donateURL);
		} else if (src == btnLatest) {
			// open the project page
			URLTools.openURL(websiteURL);
		} else if (src == btnPlayX) {
			playX();
		} else if (src == btnShowHideResults) {
			showHidePressed();
		} else if (src == btnReset) {
			// reset whole test
			resetTest(true);
		} else if (src == btnShootout) {
			shootout();
			
		// everything below this point is part of an individual file row.
		} else {
			int fileId = findFileID(e);

			if (fileId != -1) {
				// The load button's text is the file label ("A", "B", "...", "-"), so it is found
				// by column. The play, choose and remove buttons are found by their exact text, so
				// renaming those strings changes how clicks are dispatched.
				if (isComponentInFileRow(e, loadButtonFieldColumn)) {
					// button is for loading a file

					ABXAudioFile aaf = aafs.get(fileId);
					if (aaf.dir != null) {
						this.fileChooser.setCurrentDirectory(aaf.dir);
					}

					if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
						handleFileChooser(fileId, fileChooser.getSelectedFile());
					}

				} else if (isButtonInFileRow(e, playButtonText)) {
					playButton(fileId);
				} else if (isButtonInFileRow(e, chooseButtonText)) {
					choosePressed(fileId);
				} else if (isButtonInFileRow(e, removeButtonText)) {
					// At least one row always remains. Removing a row resets the test when it or a
					// row below it is loaded, since the test's stored rows shift.
					if (aafs.size() > 1) {
						boolean wasRelevant = false;
						for (int i = fileId; i < aafs.size(); i++) {
							wasRelevant |= aafs.get(i).readyToPlay;
						}
						
						// stop playback if the removed file could have been playing
						if (wasRelevant) {
							stopPlayers();
						}
						if (aafs.get(fileId).player != null) {
							aafs.get(fileId).player.dispose();
						}

						aafs.remove(fileId);
						refreshFileRowsPanel();
						
						// restart test, reset any changed buttons, and redo slider bounds
						if (wasRelevant) {
							this.reCalcNotionals();

							resetTest(false);
						}
					}
				} else if (isComponentInFileRow(e, gainFieldColumnIndex)) {
					// since there's a possibility of entering a new gain value at
					// any time in shootout series, we should block it if we're not
					// showing results.
					if (hist.inShootoutSeries && hideResults) {
						return;
					}

					ABXAudioFile aaf = aafs.get(fileId);
					this.newGain(aaf, fileId, this.parseGain(aaf.txtdb.getText()));
				} else if (isComponentInFileRow(e, offsetFieldColumnIndex)) {
					// since there's a possibility of entering a new offset value at
					// any time in shootout series, we should block it if we're not
					// showing results.
					if (hist.inShootoutSeries && hideResults) {
						return;
					}

					ABXAudioFile aaf = aafs.get(fileId);
					this.newOffset(aaf, this.parseOffset(aaf.txts.getText()));
				}
			} else {
				System.out.println(exceptionString + e);
			}
		}
	}
	/*
	 * change listener interface method
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		Object src = e.getSource();
		
		if (src == startSlider) {
			// The start slider is kept strictly below the end slider. The setValue call fires
			// another change event, which re-enters here, passes the check, and recomputes once
			// more.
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
	private void handleSliderChange() {
		reCalcNotionalLoop(null);		// resets notionalStart and notionalEnd using notionalBounds* and slider values.
		setAllPlayRanges();
		updateSliderTextValues();
	}
	private void reCalcNotionals() {
		reCalcNotionalBounds();
		reCalcNotionalLoop(null);
		setAllPlayRanges();
		updateSliderTextValues();
	}

	
	private void handleOffsetChange(Double offsetDelta) {
		reCalcNotionalBounds();
		reCalcNotionalLoop(offsetDelta);
		setAllPlayRanges();
		updateSliderTextValues();
	}
	private void updateSliderTextValues() {
		// The labels count from the left bound, so they read 0:00 at the start of the overlap
		// rather than at any file's own start.
		lblStartS.setText(generateTimeValue(notionalStart - notionalBoundsL));
		lblEndS.setText(generateTimeValue(notionalEnd - notionalBoundsL));
	}
	
	private void reCalcNotionalBounds() {
		// see header of notionalBounds* definition for what these actually are

		if (countPlayables() == 0) {
			notionalBoundsL = 0;
			notionalBoundsR = 0;
			return;
		}
		
		notionalBoundsL = Double.NEGATIVE_INFINITY;
		notionalBoundsR = Double.POSITIVE_INFINITY;
		
		for (int i = 0; i < aafs.size(); i++) {
			ABXAudioFile aaf = aafs.get(i);
			if (! aaf.readyToPlay)
				continue;
			
			// This blocks the calling thread for up to five seconds while a newly opened file has
			// no duration yet.
			waitForDurationValue(aaf.media);
			
			notionalBoundsL = Math.max(notionalBoundsL, aaf.offsetSecs);
			// The bounds are the intersection of every playable file's span [offset,
			// duration+offset]. With A at 10s and offset 0, and B at 8s and offset 1, the bounds
			// are L=1 and R=9.
			notionalBoundsR = Math.min(notionalBoundsR, aaf.media.getDuration().toSeconds() + aaf.offsetSecs);
			// keep the right bound from falling below the left one when the offsets leave no overlap,
			// e.g. if two files with identical 5s durations have an offset of 3 and 5.
			notionalBoundsR = Math.max(notionalBoundsL, notionalBoundsR);
		}
	}
	private void reCalcNotionalLoop(Double offsetDelta) {
		// see header of notionalStart & notionalEnd definition for what these actually are

		notionalStart = ((double) startSlider.getValue() / (double) startSlider.getMaximum()) * (notionalBoundsR - notionalBoundsL) + notionalBoundsL;
		notionalEnd = ((double) endSlider.getValue() / (double) endSlider.getMaximum()) * (notionalBoundsR - notionalBoundsL) + notionalBoundsL;
	}
	
	private void setAllPlayRanges() {
		for (int i = 0; i < aafs.size(); i++) {
			ABXAudioFile aaf = aafs.get(i);
			
			if (aaf.readyToPlay) {
		    	// The real-world positions are shifted into this file's own timeline. Duration
		    	// takes milliseconds, so with a 5.0s start and a 1.0s offset the player starts at
		    	// 4000ms.
		    	aaf.player.setStartTime(new Duration((notionalStart - aaf.offsetSecs) * 1000));
		    	aaf.player.setStopTime(new Duration((notionalEnd - aaf.offsetSecs) * 1000));
			}
		}
	}
	
	private void waitForDurationValue(Media m) {
		for (int i = 0; i < 20*secondsToWaitForMediaPlayers; i++) {
			if (Double.isNaN(m.getDuration().toSeconds())) {
				// still waiting...
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					System.out.println("Got InterruptedException! Exiting...");
					System.exit(-1);
				}
			} else {
				// duration is known
				return;
			}
		}

		System.out.println("Waited " + secondsToWaitForMediaPlayers + " seconds for media player to become ready, but it did not...");
	}
	/*
	 * mouse wheel listener method
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// While shootout results are hidden, gain and offset edits are ignored so a shuffled file
		// cannot be recognised by its settings.
		if (hist.inShootoutSeries && hideResults) {
			return;
		}
		
		int fileId = findFileID(e);
		
		ABXAudioFile aaf = aafs.get(fileId);
		
		if (isComponentInFileRow(e, gainFieldColumnIndex)) {
			// getWheelRotation is negative when the wheel moves away from the user, so the negated
			// sign makes that direction raise the value. Each notch is one 0.1 dB step whatever
			// the rotation amount.
			double newGain = AudioUtils.dBFSToLinear(AudioUtils.linearToDBFS(aaf.gain) + ((-1f * Math.signum(e.getWheelRotation())) * 0.1));
			newGain(aaf, fileId, newGain);
		} else if (isComponentInFileRow(e, offsetFieldColumnIndex)) {
			newOffset(aaf, aaf.offsetSecs + ((-1f * Math.signum(e.getWheelRotation())) * 0.01));
		}
	}
	/*
	 * key listener interface methods - used to look for the up or down arrow keys to change an offset or gain
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (hist.inShootoutSeries && hideResults) {
			return;
		}

		int factor;
		
		if (e.getKeyCode() == KeyEvent.VK_UP) {
			factor = 1;
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			factor = -1;
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			factor = 0;	// this will cause re-generation of original value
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
	@Override
	public void keyReleased(KeyEvent e) {}
	@Override
	public void keyTyped(KeyEvent e) {}

	/*
	 * focuslistener interface methods -- used to select all data in gain/offset text field when focus first moves inside it, so you don't have to use your mouse.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		if (hist.inShootoutSeries && hideResults) {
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
	@Override
	public void focusLost(FocusEvent e) {
		if (hist.inShootoutSeries && hideResults) {
			return;
		}
		
		int fileId = findFileID(e);
		
		if (fileId != -1) {
			if (isComponentInFileRow(e, gainFieldColumnIndex)) {
				ABXAudioFile aaf = aafs.get(fileId);
				this.newGain(aaf, fileId, this.parseGain(aaf.txtdb.getText()));
				aaf.txtdb.select(0,0);
			} else if (isComponentInFileRow(e, offsetFieldColumnIndex)) {
				ABXAudioFile aaf = aafs.get(fileId);
				this.newOffset(aaf, this.parseOffset(aaf.txts.getText()));
				aaf.txts.select(0,0);
			}
		}
	}
	
	private void updateLoopButtonColor() {
		if (loopOn) {
			btnLoop.setBackground(Color.PINK);
		} else {
			btnLoop.setBackground(null);
		}
	}
	
	private void updateAddAdditionalButton() {
		btnAddAdditionalFile.setEnabled(countPlayables() == aafs.size());
	}
	private void updateMaintainPositionButton() {
		if (maintainPosition) {
			btnMaintainPosition.setBackground(Color.PINK);
		} else {
			btnMaintainPosition.setBackground(null);
		}
	}
	
	private void newGain(ABXAudioFile aaf, int fileId, Double newG) {
		// A null value keeps the old gain. Other values are clamped to linear 0..1, so the gain
		// never exceeds 0 dBFS.
		aaf.gain = (newG == null)? aaf.gain : Math.min(1,Math.max(0,newG));
		
		if (aaf.readyToPlay) {
			aaf.player.setVolume(aaf.gain);
		}
		
		aaf.txtdb.setText(generateGainString(aaf.gain));
		aaf.txtdb.selectAll();
	}
    private void newOffset(ABXAudioFile aaf, Double newO) {
    	// round to ms
    	newO = Math.round(newO * 1000.0d) / 1000.0d;
    	
    	// Rounding to the millisecond turns, for example, 1.23456 into 1.235.
    	double oldOffset = aaf.offsetSecs;
        aaf.offsetSecs = (newO == null)? aaf.offsetSecs : newO;
        
        // bounds and play ranges depend on all offsets
        handleOffsetChange(aaf.readyToPlay ? aaf.offsetSecs - oldOffset : null);
        
        aaf.txts.setText(generateOffsetString(aaf.offsetSecs));
        aaf.txts.selectAll();
    }
    
    /**
     * The text is read as dBFS and returned as linear gain. A null or unparsable entry returns
     * linear 0, not 0 dBFS.
     */
    private Double parseGain(String t) {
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
     * A null or unparsable entry gives an offset of 0 seconds.
     */
    private Double parseOffset (String t) {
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
	private void handleFileChooser(int fileId, File fileChosen) {
		
		// return if the file already loaded in this row was chosen again.
		if (aafs.get(fileId).readyToPlay
			&& (aafs.get(fileId).URL == null || aafs.get(fileId).URL.equals(fileChosen.getAbsolutePath()))) {
			return;
		}
		
		// During a shootout series, any replacement counts as relevant, even in an empty row,
		// because the shuffled series must restart.
		boolean wasRelevant = (hist.inShootoutSeries || aafs.get(fileId).readyToPlay);
		ABXAudioFile aaf = new ABXAudioFile();
		aaf.URL = fileChosen.getAbsolutePath();
		aaf.dir = fileChosen.getParentFile();
		aaf.fileTextFieldText = fileChosen.getName();
		
		// temp copy for later
		ABXAudioFile oldAaf = aafs.get(fileId);
		// The row gets a fresh entry, so choosing a new file resets its gain to 1 (0 dBFS) and its
		// offset to 0.
		aafs.set(fileId, aaf);
		
		// interrupting oldAaf.player only stops what *used* to be playing here, whether or not
		// the new file loads.
		if (oldAaf.readyToPlay) {
			// stopPlayers only walks aafs, which now holds the new entry, so the replaced
			// player has to be paused and released here by hand.
			oldAaf.player.pause();
			oldAaf.player.dispose();
		}

		try {
	        aaf.media = new Media(fileChosen.toURI().toString());
	        aaf.player = new MediaPlayer(aaf.media);
	        
	        stopPlayers();

			// resetTest rebuilds the rows while readyToPlay is still false, so the add button
			// state it computes is corrected by updateAddAdditionalButton at the end.
			resetTest(false);
			
	        aaf.player.statusProperty().addListener(this);
	        aaf.player.setOnEndOfMedia(new EOMHandler(aaf));

	        aaf.readyToPlay = true;
		} catch (Exception e) {					// any failure to open the media
			if (wasRelevant) {
				stopPlayers();
				resetTest(false);
			}
			
			// rebuild the rows, then show the error state message instead of the file name
			refreshFileRowsPanel();
			// fileTextField is null on the freshly created entry until the rows are rebuilt, so
			// refreshFileRowsPanel must run before this line.
			aaf.fileTextField.setText(errorLoading);
			aaf.fileTextFieldText = errorLoading;

	        System.out.println("ABX couldn't read this file: " + fileChosen.getAbsolutePath()
	        		+ " -- got an exception:\n" + e);

	        aaf.readyToPlay = false;
		}

		reCalcNotionals();
		updateAddAdditionalButton();
	}
	
	private void showHidePressed() {
		hideResults = !hideResults;
		btnShowHideResults.setText((hideResults)? showString : hideString);
		updateResultData(false);
		
		// if updating for shootout, remove loaded files from display
		if (hist.inShootoutSeries) {
			updateFileRowsForShootout();
		}
		
		// the bars are only shown for visible ABX results
		resultsBarsPanel.setVisible(! hideResults && ! hist.inShootoutSeries);
	}
	
	private void playButton (int fileId) {
		if (! aafs.get(fileId).readyToPlay) {
			return;
		}

		playFile(fileId);
		updateResultData(false);
	}

	// playFile is not to be used by anything except playX and playButton.
	private void playFile (int fileId) {
		playFile(fileId, false);
	}
	private void playFile (int fileId, boolean forceFromStart) {
		ABXAudioFile aaf = aafs.get(fileId);
		
		if (! aaf.readyToPlay) {
			return;
		}
		
		int playingId = getPlayingId();
		Duration d = null;
		
		if (maintainPosition && ! forceFromStart && playingId >= 0) {
			// This turns the playing file's local time into real-world time by adding its offset.
			// Further down, the offset of the file about to play is subtracted again. For example,
			// 3.0s into a file with offset 0.5 is real time 3.5, so a file with offset 1.0 seeks
			// to 2.5.
			d = new Duration((aafs.get(playingId).player.getCurrentTime().toSeconds() + aafs.get(playingId).offsetSecs)*1000d);

			// stop other playing player, need to do this BEFORE changing currentPlaying
			hist.currentPlaying = -1;			// this will keep the playback *loop* from coming back
			// Both flags must be set before the pause below. Otherwise the PAUSED status reaching
			// changed() would restart the old file while looping, or would clear the stop button.
			hist.intentionalPause = true;		// this will stop us from thinking we need to start playing again...
			
			// This pause is not followed by stopPlayers, so its PAUSED event is the one that
			// consumes intentionalPause.
			aafs.get(playingId).player.pause();
		} else {
			stopPlayers();
		}
		
		hist.currentPlaying = fileId;
		hist.lastPlayed = fileId;

		aaf.player.setVolume(aaf.gain);
		aaf.player.setCycleCount(loopOn ? MediaPlayer.INDEFINITE : 1);

		// seek to the held position (shifted by this file's offset), or to the start
		if (d == null) {
			aaf.player.seek(new Duration(0D));
		} else {
			aaf.player.seek(new Duration((d.toSeconds() - aaf.offsetSecs)*1000d));
		}
		aaf.player.play();

    	// playFile can be reached from changed() on the JavaFX thread, so the Swing button is
    	// updated on the event dispatch thread.
    	SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
				btnStop.setEnabled(true);
            }
        });
	}
	
	/**
	 * Between trials, the button starts a new X. During a trial, it replays the same X, following
	 * the hold-position rule.
	 */
	private void playX(){
		// stop all other playing before we may reset history data
		stopPlayers();
		
		int playableCount = countPlayables();
		
		if (playableCount < 2) {
			updateResultData(false);
			return;
		}

		// if we're not in an ABX test (either beginning a new test or beginning a new series)
		// first have to reset if we're in a shootout
		// then try to pick out the next X to play.
		if (! hist.inABXTest) {
			// series only end on a reset, so if we were already in a series, leave results alone.
			if (! hist.inABXSeries) {
				// this is the first in series, so start hidden for the next trial
				hideResults = true;
			}
			
			btnShowHideResults.setText((hideResults)? showString : hideString);

			if (hist.inShootoutSeries) {
				// leaving shootout, so reset everything
				hist = new TestHistory();

				btnShootout.setBackground(null);
				btnShootout.setText(startShootoutString);

				updateFileRowsForShootout();
			} 
			
			hist.inABXTest = true;
			hist.inABXSeries = true;

			btnPlayX.setText(playXAgainString);
			btnPlayX.setBackground(Color.PINK);
			
			// pick X at random among the playable files
			int playableIndex = sr.nextInt(playableCount);
			// The random draw picks the k-th playable file. The counter only advances on ready
			// rows, so the match always lands on one. For example, with rows [ready, empty, ready]
			// and a draw of 1, X is row 2.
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
			
			hist.currentPlaying = hist.currentX;
			hist.lastPlayed = hist.currentX;
			
			playFile(hist.currentX, true);
			// answers grows when a trial starts and choices grows when it is answered. So answers
			// can be one longer while a trial is open, and each index pair refers to positions in
			// aafs.
			hist.answers.add(hist.currentX);
			
		} else {
			playFile(hist.currentX);
		}

		updateResultData(false);
	}

	private void shootout(){
		if (countPlayables() < 2) {
			return;
		}

		// already in a shootout
		if (hist.inShootout) {
			// A round is already waiting for "choose". It ends there, and the next "Next Shootout"
			// starts another.
			return;
		}
		
		stopPlayers();
		updateResultData(false);
		
		// only reset everything if we were in an ABX test before we got here.
		if (hist.inABXSeries ) {
			// Counts are cleared only when coming from an ABX series. Otherwise an existing
			// shootout series continues with its tallies.
			hist = new TestHistory();
			
			btnPlayX.setBackground(null);
			btnPlayX.setText(startABXString);
			for (int i = 0; i < aafs.size(); i++) {
				aafs.get(i).chosenInShootout = 0;
			}
		}	// otherwise it's already reset and we can just start up an existing shootout series again
		
		// the first shootout of a series starts hidden.
		if (! hist.inShootoutSeries) {
			hideResults = true;
		}
		btnShowHideResults.setText((hideResults)? showString : hideString);

		// everything else gets set regardless
		hist.inShootout = true;
		hist.inShootoutSeries = true;

		btnShootout.setText(inShootoutString);
		btnShootout.setBackground(Color.PINK);
		
		// delete unused files
		for (int i = 0; i < aafs.size(); i++) {
			if (! aafs.get(i).readyToPlay) {
				// i is stepped back because removal shifts the next entry into the current index.
				aafs.remove(i);
				i--;
			}
		}
		
		// randomly permute the rows so files can't be recognized by position
		shuffleFileRows();
		// have to do this now that the order has changed.
		refreshFileRowsPanel();
		updateFileRowsForShootout();
		updateResultData(false);
	}
	
	/**
	 * Clicks are ignored unless a trial or shootout round is open and the row holds a playable
	 * file.
	 */
	private void choosePressed(int fileId) {
		// this should correspond to a test being in progress
		if (! hist.inABXTest && ! hist.inShootout) {
			return;
		}
		
		if (! aafs.get(fileId).readyToPlay) {
			return;
		}

		stopPlayers();
		
		if (hist.inABXTest){
			hist.inABXTest = false;
			btnPlayX.setText(playNextXString);

			hist.choices.add(fileId);
			
			if (hist.currentX == fileId) {
				hist.numCorrect++;
			}
			
			hist.currentX = -1;
			hist.percCorrect = ((float) hist.numCorrect / hist.choices.size()) * 100f;
			// The chance level is one over the number of playable files, e.g. 0.5 with two files.
			// percCorrect for 12 of 16 is 75.0.
			hist.pValue = BinomialDistribution.computePValue(hist.numCorrect, hist.choices.size(), 1d / countPlayables());
		} else {
			hist.inShootout = false;
			btnShootout.setText(nextShootoutString);
			aafs.get(fileId).chosenInShootout++;
			
			hist.shootoutsDone++;
		}
		
		updateResultData(false);
	}
	/**
	 * The player is checked for null rather than readyToPlay, so players whose file failed to load
	 * are still paused.
	 */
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
	 * A new TestHistory discards the trials, X and shootout state. isResetButton also puts the
	 * instruction text back.
	 */
	private void resetTest(boolean isResetButton) {

		stopPlayers();

		hist = new TestHistory();

		hideResults = true;
		btnShowHideResults.setText((hideResults)? showString : hideString);
		
		btnPlayX.setText(startABXString);
		btnPlayX.setBackground(null);

		btnShootout.setText(startShootoutString);
		btnShootout.setBackground(null);
		
		for (int i = 0; i < aafs.size(); i++) {
			aafs.get(i).chosenInShootout = 0;
		}
		
		updateResultData(isResetButton);
		refreshFileRowsPanel();		// for label text updates
	}


	/*
	 * update displays
	 */
	private void updateResultData(boolean shouldPutInitialTextBack) {
		String s = null;
		
		if (hideResults) {
			if (hist.inShootoutSeries) {
				// The count of completed shootouts is the only data shown while a shootout is
				// hidden.
				s = "\n\n\t\t\tCompleted shootouts: " + hist.shootoutsDone
					+ "\n\n\t\t\t(play files above, then click \"" + chooseButtonText + "\" on one)";
			} else {
				s = "\n\n\t\t\tCompleted trials: " + hist.choices.size() + "\n\n\t\t\t(other data hidden)";
			}
			
			resultsBarsPanel.setVisible(false);
		} else {
			
			if (hist.inShootoutSeries) {
				s = "Completed shootouts: " + hist.shootoutsDone + "\n"
						+ "\n"
						+ "Individual test results from among " + countPlayables() + " possible files:\n\n"
						+ generateShootoutHistoryString("\n")
				;
			} else if (hist.inABXSeries) {
				// The confidence shown is 0 until the first trial has been answered.
				s = "Completed trials: " + hist.choices.size() + "\n"
						+ "Number correct: " + hist.numCorrect + ((hist.choices.size() > 0)? " (" + hist.percCorrect + "%)" : "") + "\n"
						+ "Confidence that your results are better than chance: " + ((hist.choices.size() == 0)? 0D : (1D - hist.pValue)) + "\n"
						+ "\n"
						+ "Last played: " + ((hist.lastPlayed != -1)? aafs.get(hist.lastPlayed).labelString : "none") + "\n"
						+ "\n"
						+ "Individual test results [choice/actual] from among " + countPlayables() + " possible files:\n"
						+ generateTestHistoryString("\n")
				;
			} else {
				s = "\n\n\t\t\tNo completed trials -- nothing to display.";
			}

			if (! hist.inShootoutSeries) {
				accuracyBar.setValue(Math.round(hist.percCorrect));
				// Confidence is 1 minus the p-value, so a p-value of 0.04 shows 96.
				confidenceBar.setValue(Math.round((float) (1-hist.pValue) * 100));
				
				resultsBarsPanel.setVisible(true);
			}
		}
		
		if (shouldPutInitialTextBack) {
			txtpnResults.setText(resultPaneInitialString);
		} else {
			txtpnResults.setText(s);
		}
		
		txtpnResults.setCaretPosition(0);			// scroll back to top
	}


	// replaces loaded file metadata and clobbers labels as well
	private void updateFileRowsForShootout () {
		ABXAudioFile aaf = null;
		
		for (int i = 0; i < aafs.size(); i++) {
			aaf = aafs.get(i);
			
			// While shootout results are hidden, the names, gain and offset are masked and the
			// load and remove buttons are disabled. Showing the results restores them.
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
	

	/*
	 * utility methods -- reduce code duplication
	 */
	private int countPlayables() {
		int count = 0;
		
		for (int i = 0; i < aafs.size(); i++) {
			count += (aafs.get(i).readyToPlay)? 1 : 0;
		}
		
		return count;
	}
	private int getPlayingId () {
		for (int i = 0; i < aafs.size(); i++) {
			// The first playing row wins. Rows that are not ready are skipped because their player
			// may be null.
			if (aafs.get(i).readyToPlay && aafs.get(i).player.getStatus() == MediaPlayer.Status.PLAYING) {
				return i;
			}
		}
		
		return -1;
	}
	private int findFileID(AWTEvent e) {
		try {
			// The row index is the component's gridy minus one, because grid row 0 holds the
			// shared buttons and the gain and offset labels, and file i sits on row i+1. Any
			// failure returns -1, and callers must check for it before indexing aafs.
			return ((GridBagLayout)(((JComponent)e.getSource()).getParent().getLayout())).getConstraints((JComponent) e.getSource()).gridy -1;
		} catch (Exception ex) {
			// should never happen.
			System.out.println(exceptionString + ex);
			return -1;
		}
	}
	
	// this one is if you care about the column and you don't know/care about the row
	private boolean isComponentInFileRow(AWTEvent e, int columnIndex) {
		try {
			if (((GridBagLayout)(((JComponent)e.getSource()).getParent().getLayout())).getConstraints((JComponent) e.getSource()).gridx != columnIndex) {
				return false;
			}
		} catch (Exception ex) {
			System.out.println(exceptionString + ex);
			return false;
		}

		return true;
	}
	private void shuffleFileRows() {
		ArrayList<ABXAudioFile> newList = new ArrayList<ABXAudioFile> (aafs.size());
		
		for (int i = 0, j = aafs.size(); i < j; i++) {
			// Each step removes a random remaining entry, which gives a uniform permutation. The
			// bound j is captured first because aafs shrinks on every iteration.
			newList.add(aafs.remove(sr.nextInt(aafs.size())));
		}
		
		aafs = newList;
	}
	private boolean isButtonInFileRow(AWTEvent e, String buttonText) {
		try {
			if (! (e.getSource() instanceof JButton)) {
				return false;
			}
			
			// Matching on the exact button text means any row button with this label matches.
			if (! ((JButton)e.getSource()).getText().equals(buttonText)) {
				return false;
			}
		} catch (Exception ex) {
			System.out.println(exceptionString + ex);
			return false;
		}

		return true;
	}
	
	private String generateTestHistoryString (String sep) {
		StringBuffer sb = new StringBuffer(5 * hist.answers.size());
		
		for (int i = 0; i < hist.answers.size(); i++) {
			// Entries without a matching choice, such as an X still being guessed, are skipped.
			if (hist.choices.size() > i && hist.choices.get(i) != null) {
				sb.append("Test #" + (i+1) + "\t"
						+ "[ " + generateLabelString(hist.choices.get(i)) + " / " + generateLabelString(hist.answers.get(i)) + " ]"
						+ sep)
				;
			}
		}
		
		return (sb.length() == 0)? noTestsYetString + sep : sb.toString();
	}
	
	private String generateShootoutHistoryString (String sep) {
		StringBuffer sb = new StringBuffer(40 * aafs.size());		
		ABXAudioFile aaf = null;
		
		for (int i = 0; i < aafs.size(); i++) {
			aaf = aafs.get(i);
			
			// The percentage keeps two decimals. For 3 picks out of 8, round(3/8*10000)/100 gives
			// "37.50".
			if (aaf.readyToPlay) {
				sb.append("\"" + generateLabelString(i) + "\" chosen:" + "\t" + aaf.chosenInShootout + " time" + ((aaf.chosenInShootout != 1)? "s" : "")
						+ ((hist.shootoutsDone > 0)? "\t(" + String.format("%1$.2f", Math.round((float) aaf.chosenInShootout / hist.shootoutsDone * 10000f) / 100f) + "%)" : "")
						+ "\t(file: " + aaf.URL + ")"
						+ sep)
				;
			}
		}
		
		return (sb.length() == 0)? noTestsYetString + sep : sb.toString();
	}

	/*
	 * GUI components initialization
	 */

	public ABX21() {
		// populate objects that won't get replaced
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
		filesScrollPane.setPreferredSize(new Dimension(200,200));
		splitPane.setTopComponent(filesScrollPane);
		
		fileHeaderPanel = new JPanel();
		fileHeaderPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		// this way we put a set of rows in one column (scrolling/resizing etc. will be easier)
		GridBagLayout gbl_fileHeaderPanel = new GridBagLayout();
			gbl_fileHeaderPanel.rowHeights = new int[] {0, 25, 0};
			gbl_fileHeaderPanel.rowWeights = new double[]{0.0, 0.0, 10000.0};
		fileHeaderPanel.setLayout(gbl_fileHeaderPanel);
		filesScrollPane.setViewportView(fileHeaderPanel);
		
		// add listener to resize if we get horizontally cropped and don't get scrollbar or
		// if the user has made the window wider manually.
		filesScrollPane.addComponentListener(this);
		
		fileRowHeaderPanel = new JPanel();
		
		GridBagLayout gbl_fileRowHeaderPanel = new GridBagLayout();
			gbl_fileRowHeaderPanel.columnWidths = new int[]{100, 100, 100, 100};
		fileRowHeaderPanel.setLayout(gbl_fileRowHeaderPanel);
		
		fileRowsPanel = new JPanel();
		// fileRowsPanel holds the file rows
		GridBagLayout gbl_fileRowsPanel = new GridBagLayout();
		// eventual rowHeights update will happen in refreshFileRowsPanel
		gbl_fileRowsPanel.rowHeights = new int[] {0, 25, 0};
		gbl_fileRowsPanel.rowWeights = new double[]{0.0, 0.0, 10000.0};
		fileRowsPanel.setLayout(gbl_fileRowsPanel);
		fileRowsPanel.setMinimumSize(new Dimension(200,200));
		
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
		
		JPanel mainPanel = new JPanel();		// wrapper for controls and results
		mainPanel.setPreferredSize(new Dimension(770, 255));
		
		splitPane.setBottomComponent(mainPanel);
		mainPanel.setLayout(new BorderLayout(0, 0));
		
		JPanel controlPanel = new JPanel();
		mainPanel.add(controlPanel, BorderLayout.NORTH);
		GridBagLayout gbl_controlPanel = new GridBagLayout();
		gbl_controlPanel.rowHeights = new int[]{25, 15, 15};
		gbl_controlPanel.columnWeights = new double[]{1.0, 1.0, 1.0, 1.0};
		gbl_controlPanel.rowWeights = new double[]{0.0, 0.0, 0.0};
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

		// rows 1 and 2
		JLabel startSliderLabel = new JLabel(sliderStartText);
		startSliderLabel.setToolTipText(sliderTooltipText);
		GridBagConstraints gbc_startSliderLabel = new GridBagConstraints();
			gbc_startSliderLabel.anchor = GridBagConstraints.EAST;
			gbc_startSliderLabel.fill = GridBagConstraints.VERTICAL;
			gbc_startSliderLabel.insets = new Insets(0, 0, 5, 5);
			gbc_startSliderLabel.gridx = 0;
			gbc_startSliderLabel.gridy = 1;
		controlPanel.add(startSliderLabel, gbc_startSliderLabel);
		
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
		txtpnResults.setEditable(false);
		txtpnResults.setText(resultPaneInitialString);
		resultsPanel.add(txtpnResults);
		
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

	/*
	 * entry point
	 */
	public static void main(String[] args) {
		// initialize the JavaFX toolkit through a hidden JFXPanel
    	SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
            	// A JFXPanel starts the JavaFX toolkit, which Media and MediaPlayer need before
            	// any file is opened.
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
			// If Nimbus is not available, use default
		}

		// create object and populate important runtime objects
		ABX21 abx = new ABX21();
		// sr is only assigned after construction, so nothing that shuffles or picks X may run
		// inside the constructor.
		abx.sr = new SecureRandom();
		abx.aafs.add(new ABXAudioFile());
		abx.aafs.add(new ABXAudioFile());

		// The startup rebuild gives every row the placeholder label instead of a letter.
		abx.refreshFileRowsPanel(true);
		
		abx.resultsBarsPanel.setVisible(false);
		abx.fileChooser.setCurrentDirectory(new File("/"));
		
		// position at center
		abx.setLocationRelativeTo(null);
		
		// size the window to the preferred sizes of its contents
		abx.pack();
		
		// The proportional divider location needs real sizes, so it comes after pack.
		abx.splitPane.setDividerLocation(.30d);

		ToolTipManager.sharedInstance().setInitialDelay(tooltipDelayMs);

		// set visible
		abx.setVisible(true);
	}
	
	/*
	 * this is the rebuild function. the only parts of the GUI that need to be recreated
	 * are the rows in the JPanel describing the files we're comparing.
	 */
	private void refreshFileRowsPanel() {
		refreshFileRowsPanel(false);
	}
	private void refreshFileRowsPanel(boolean isStartup) {
		// technically, only the rows we're removing have to be updated,
		// but for now we're just going to update everything.
		fileRowsPanel.removeAll();

		ABXAudioFile aaf = null;
		
		GridBagLayout gbl_fileRowsPanel = (GridBagLayout) fileRowsPanel.getLayout();
		
		gbl_fileRowsPanel.columnWeights = new double[] {1000.0, 1.0, 0.0, 1.0, 1.0, 1.0, 0.0, 1.0, 1.0};
		
		// There is one grid row per file, plus header row 0, plus a final filler row whose weight
		// absorbs the spare height.
		gbl_fileRowsPanel.rowHeights = new int[aafs.size()+2];
		gbl_fileRowsPanel.rowWeights = new double[aafs.size()+2];
		

		// header row and file rows get fixed heights, the last row takes the extra space
		for (int i = 0; i < aafs.size()+2; i++) {
			if (i < aafs.size()+1) {
				gbl_fileRowsPanel.rowHeights[i] = 25;
				gbl_fileRowsPanel.rowWeights[i] = 0D;
			} else {
				gbl_fileRowsPanel.rowHeights[i] = 0;
				gbl_fileRowsPanel.rowWeights[i] = 1000D;
			}
		}
		
		fileRowsPanel.setLayout(gbl_fileRowsPanel);

		// buttons container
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

		btnMaintainPosition = new JButton(btnMaintainPositionText);
		btnMaintainPosition.setToolTipText(btnMaintainPositionTooltipText);
		btnMaintainPosition.addActionListener(this);
		updateMaintainPositionButton();
		addAndMaintainPanel.add(btnMaintainPosition);
		
		btnLoop = new JButton(btnLoopText);
		updateLoopButtonColor();
		btnLoop.addActionListener(this);
		GridBagConstraints gbc_btnLoop = new GridBagConstraints();
			gbc_btnLoop.insets = new Insets(0, 0, 5, 5);
			gbc_btnLoop.gridx = 1;
			gbc_btnLoop.gridy = 0;
		fileRowsPanel.add(btnLoop, gbc_btnLoop);

		btnStop = new JButton(btnStopText);
		btnStop.addActionListener(this);
		btnStop.setEnabled(this.anyPlayerPlaying());
		GridBagConstraints gbc_btnStop = new GridBagConstraints();
			gbc_btnStop.insets = new Insets(0, 0, 5, 5);
			gbc_btnStop.gridx = 3;
			gbc_btnStop.gridy = 0;
		fileRowsPanel.add(btnStop, gbc_btnStop);
		
		// donate button
		btnDonate = new JButton(donateLabelString);
		btnDonate.addActionListener(this);
		GridBagConstraints gbc_btnDonate = new GridBagConstraints();
			gbc_btnDonate.insets = new Insets(0, 0, 5, 5);
			gbc_btnDonate.gridx = 4;
			gbc_btnDonate.gridy = 0;
		fileRowsPanel.add(btnDonate, gbc_btnDonate);
		
		// latest version button
		btnLatest = new JButton(latestVersionLabelString);
		btnLatest.addActionListener(this);
		GridBagConstraints gbc_btnLatest = new GridBagConstraints();
			gbc_btnLatest.insets = new Insets(0, 0, 5, 5);
			gbc_btnLatest.gridx = 5;
			gbc_btnLatest.gridy = 0;
		fileRowsPanel.add(btnLatest, gbc_btnLatest);
		
		// gain and offset labels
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
		
		// one row per file, starting at grid row 1
		for (int i = 1; i < aafs.size()+1; i++) {
			aaf = aafs.get(i-1);
			
			// Every widget of every row is recreated here, so references held in ABXAudioFile
			// change on each rebuild and listeners are added again.
			aaf.fileTextField = new JTextField();
			aaf.fileTextField.setEditable(false);
			if (hist.inShootoutSeries && hideResults) {
				aaf.fileTextField.setText(generateShootoutFileTextField());
			} else {
				aaf.fileTextField.setText(aaf.fileTextFieldText);
			}
			
			aaf.fileTextField.setColumns(20);
			aaf.fileTextField.setMinimumSize(new Dimension(200,26));
			aaf.fileTextField.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			
			GridBagConstraints gbc_fileTextField = new GridBagConstraints();
				gbc_fileTextField.insets = new Insets(0, 0, 0, 5);
				gbc_fileTextField.gridx = 0;
				gbc_fileTextField.gridy = i;
				gbc_fileTextField.fill = GridBagConstraints.BOTH;
			
			fileRowsPanel.add(aaf.fileTextField, gbc_fileTextField);
			
			// Row labels come from the current list position, so removing or shuffling rows
			// relabels them.
			aaf.labelString = (isStartup)? this.fileLoadButtonStartupText : generateLabelString(i-1);
			// file data initialization happens in file-chooser code, not here.
			aaf.btnFileLoadButton = new JButton();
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
			gbc_btnFileLoadButton.gridy = i;

			fileRowsPanel.add(aaf.btnFileLoadButton, gbc_btnFileLoadButton);
			
			// playButton
			JButton btnPlayButton = new JButton(playButtonText);
			btnPlayButton.addActionListener(this);
			GridBagConstraints gbc_btnPlayButton = new GridBagConstraints();
				gbc_btnPlayButton.insets = new Insets(0, 0, 0, 5);
				// This leaves column 2 empty. Play, choose and remove take columns 3 to 5 and the
				// strut takes 6, which keeps gain and offset at 7 and 8.
				gbc_btnPlayButton.gridx = loadButtonFieldColumn+2;
				gbc_btnPlayButton.gridy = i;
			fileRowsPanel.add(btnPlayButton, gbc_btnPlayButton);

			// choose button
			JButton btnChoose = new JButton(chooseButtonText);
			btnChoose.addActionListener(this);
			GridBagConstraints gbc_btnChoose = new GridBagConstraints();
				gbc_btnChoose.insets = new Insets(0, 0, 0, 5);
				gbc_btnChoose.gridx = loadButtonFieldColumn+3;
				gbc_btnChoose.gridy = i;
			fileRowsPanel.add(btnChoose, gbc_btnChoose);

			// remove button
			aaf.btnRemove = new JButton(removeButtonText);
			if (hist.inShootoutSeries && hideResults) {
				aaf.btnRemove.setEnabled(false);
			}
			aaf.btnRemove.addActionListener(this);
			GridBagConstraints gbc_btnRemove = new GridBagConstraints();
				gbc_btnRemove.insets = new Insets(0, 0, 0, 5);
				gbc_btnRemove.gridx = loadButtonFieldColumn+4;
				gbc_btnRemove.gridy = i;
			fileRowsPanel.add(aaf.btnRemove, gbc_btnRemove);
			
			// spacer
			Component horizStrut2 = Box.createHorizontalStrut(20);
			horizStrut2.setPreferredSize(new Dimension(10, 0));
			GridBagConstraints gbc_horizStrut2 = new GridBagConstraints();
				gbc_horizStrut2.insets = new Insets(0, 0, 0, 5);
				gbc_horizStrut2.gridx = loadButtonFieldColumn+5;
				gbc_horizStrut2.gridy = i;
			fileRowsPanel.add(horizStrut2, gbc_horizStrut2);
			
			// gainField and offsetField
			aaf.txtdb = new JTextField();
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
			aaf.txtdb.setMinimumSize(new Dimension(90,26));
			aaf.txtdb.setHorizontalAlignment(JTextField.CENTER);
			GridBagConstraints gbc_txtdb = new GridBagConstraints();
				gbc_txtdb.insets = new Insets(0,0,0,5);
				gbc_txtdb.gridx = gainFieldColumnIndex;
				gbc_txtdb.gridy = i;
			fileRowsPanel.add(aaf.txtdb, gbc_txtdb);
			aaf.txtdb.setColumns(5);
			
			aaf.txts = new JTextField();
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
			aaf.txts.setMinimumSize(new Dimension(90,26));
			aaf.txts.setHorizontalAlignment(JTextField.CENTER);
			aaf.txts.setColumns(6);
			GridBagConstraints gbc_txts = new GridBagConstraints();
				gbc_txts.gridx = offsetFieldColumnIndex;
				gbc_txts.gridy = i;
				gbc_txts.insets = new Insets(0, 0, 0, 5);
			fileRowsPanel.add(aaf.txts, gbc_txts);
		}
		
		// drop back to default so we can get "normal" preferred sizes
		fileRowsPanel.setPreferredSize(null);
		// Clearing the preferred sizes lets the new rows report their natural height before
		// resizeScrollPaneStuff forces the width again.
		fileHeaderPanel.setPreferredSize(null);

		revalidate();
		repaint();
		
		// in case our viewport is creaking We have to do this to keep extremely long txt boxes from stretching everything
		resizeScrollPaneStuff(filesScrollPane.getWidth(), filesScrollPane.getVerticalScrollBar().isShowing());
	}
		
	/*
	 * generator functions necessary to pull code from multiple places
	 */
	private String generateLabelString (int index) {
		if (aafs.size() > 26) {
			return String.valueOf(index+1);
		}
		
		// Rows are lettered A to Z. Once there are more than 26 rows, every row is numbered from 1
		// instead, so index 2 is "C" or "3".
		return "" + (char)('A' + index);
	}
	private String generateGainString (double g) {
		return String.format("%1$,.2f", (AudioUtils.linearToDBFS(g)));
	}
	private String generateOffsetString (double o) {
		return String.format("%1$,.3f", o);
	}

	private String generateShootoutFileTextField() {
		return "(" + fileInShootoutString + " #" + (hist.shootoutsDone + 1) + ")";
	}
	private String generateTimeValue (double secs) {
		// For example, 3725.5s gives 1 hour, 2 minutes and 5.5 seconds, shown as "1:02:5.500".
		// Seconds are truncated to the millisecond and are not zero-padded.
		int hours = (int)Math.floor(secs/60/60);
		int minutes = (int)Math.floor((secs - hours*60*60)/60d);
		double seconds = Math.floor(1000D *(secs - hours*60*60 - minutes*60)) / 1000d;
		
		return ((hours != 0)? String.format("%1$d:", hours) : "")
				+ String.format("%1$02d:%2$.3f", minutes, seconds)
		;
	}
	
    @Override
    public void changed(ObservableValue<? extends MediaPlayer.Status> ov, MediaPlayer.Status oldSt, MediaPlayer.Status newSt) {
    	// listener for any event that stops or pauses a player; restarts the current file when looping
    	
    	if (newSt == MediaPlayer.Status.STOPPED || newSt == MediaPlayer.Status.PAUSED) {
    		// The flag is consumed by one PAUSED or STOPPED event only, so it must be set just
    		// before a single deliberate pause.
    		if (hist.intentionalPause) {
    			hist.intentionalPause = false;
    			return;
    		}
    		
    		if (loopOn && hist.currentPlaying != -1) {
    			// With looping on, a pause that was not intentional restarts the current file.
    			playFile(hist.currentPlaying);
    		} else if (! anyPlayerPlaying()) {
    	    	btnStop.setEnabled(false);
    		}
    	}
    }

    private class EOMHandler implements Runnable {
    	ABXAudioFile aaf = null;
    	public EOMHandler (ABXAudioFile audioFile) {
    		aaf = audioFile;
    	}
    	
		@Override
		public void run() {
			// nothing to do when looping; the player cycles on its own.
			if (! ABX21.this.loopOn) {
				// stop rewinds the player to its start time. When looping, nothing is done because
				// the cycle count is INDEFINITE.
				aaf.player.stop();
				aaf.player.pause();
		    	if (! ABX21.this.anyPlayerPlaying()) {
		    		ABX21.this.btnStop.setEnabled(false);
		    	}
		    	
		    	ABX21.this.updateResultData(false);
			}
		}
    }
    
	// doesn't verify if a player is ready to play, just if one of the locally referenced
	// players is playing
	private boolean anyPlayerPlaying () {
		for (int i = 0; i < aafs.size(); i++) {
			if (aafs.get(i).readyToPlay && aafs.get(i).player.getStatus() == MediaPlayer.Status.PLAYING) {
				return true;
			}
		}
		
		return false;
	}
	
	// JavaFX init functions
	private static void initAndShowFakeGUIForJavaFXInit() {
	    final JFrame frame = new JFrame("FX"); // frame here just for initing JavaFX, not visible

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

    /**
     * This runs on the JavaFX thread and only gives the hidden panel a scene.
     */
    private static void initFX(JFXPanel fxPanel) {
        // This method is invoked on JavaFX thread
        Scene scene = new Scene(new BorderPane());
        fxPanel.setScene(scene);
    }
}
