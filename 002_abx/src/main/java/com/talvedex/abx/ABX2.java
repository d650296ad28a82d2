/*
 * Runs blind listening comparisons between audio files in a Swing window, with JavaFX media
 * players doing the playback. An ABX trial secretly picks one playable file as X, the user guesses
 * which row it was, and accuracy and a binomial p-value build up over trials. A shootout shuffles
 * the rows, hides what is in them, and counts how often each file is picked. Gain, offset and two
 * range sliders define one shared timeline that is mapped onto every player's start and stop
 * times. The frame is the listener for its own components, and a row's components are identified
 * by their grid row and column. The aafs list, hist and the hideResults and loopOn flags are the
 * state that every handler reads and rewrites.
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
import javafx.scene.media.MediaPlayer.Status;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The frame implements every listener itself, so each component registered with "this" calls back
 * into one of the methods below. The JavaFX ChangeListener<Status> part is registered on each
 * player's status property, which sends player status changes to changed().
 */
public class ABX2 extends JFrame implements ComponentListener, ActionListener, ChangeListener, MouseWheelListener,
	KeyListener, FocusListener, javafx.beans.value.ChangeListener<Status>
{
	
	private static final long serialVersionUID = 10L;

	/**
	 * Holds the state of one file row: the chosen path, the row's Swing components, the linear
	 * gain, the timeline offset, the JavaFX media objects and the row's shootout tally. The
	 * components are recreated on every call to refreshFileRowsPanel. readyToPlay becomes true
	 * only after handleFileChooser has built the Media and MediaPlayer without an exception.
	 */
	private static class ABXAudioFile
	{
		boolean readyToPlay = false;
		/**
		 * Holds an absolute filesystem path, not a URI. handleFileChooser compares it with a newly
		 * chosen path to decide whether a reload is needed.
		 */
		String URL = "";
		File dir = null;
		/**
		 * This is the text that goes back into the file field when shootout hiding ends. It is
		 * either the file name or the load-error text.
		 */
		String fileTextFieldText = "";
		/**
		 * Reassigned from the row's current position on every rebuild, so it changes after a
		 * removal or a shuffle.
		 */
		String labelString = null;
		
		private JTextField fileTextField;
		private JButton btnFileLoadButton = null;
		private JButton btnRemove = null;
		private JTextField txtdb;
		/**
		 * A linear factor that is passed unchanged to MediaPlayer.setVolume and shown to the user
		 * as dBFS. newGain keeps it within 0.0 to 1.0.
		 */
		double gain = 1.0;
		private JTextField txts;
		/**
		 * Where this file's own time zero sits on the shared timeline. Since setAllPlayRanges
		 * subtracts it, an offset of 0.5 means shared time 0.5 s plays the file's first sample.
		 */
		double offsetSecs = 0.0;

		Media media = null;
		MediaPlayer player = null;
		
		/**
		 * A count of shootouts in which this row was chosen. The count travels with the row object
		 * through shuffles, and it is zeroed by resetTest and when a shootout replaces an ABX
		 * series.
		 */
		int chosenInShootout = 0;
	}
	
	/**
	 * Holds the state of one series of tests. Resets and switches between ABX and shootout replace
	 * the whole object, so every field starts again from the defaults below.
	 */
	private static class TestHistory
	{
		// ABX test data
		int numCorrect = 0;
		/**
		 * Holds a percentage from 0 to 100, recomputed after every guess.
		 */
		float percCorrect = 0F;
		/**
		 * Stays 1.0 until the first guess. Confidence is shown as 1 - pValue.
		 */
		double pValue = 1.0;
		
		// current testing state data
		int currentX = -1;
		/**
		 * The row now playing, or -1. stopPlayers clears it, and changed() reads it to restart a
		 * looping file.
		 */
		int currentPlaying = -1; 
		/**
		 * Unlike currentPlaying, this is not cleared by stopPlayers, so the results can still name
		 * the last row heard.
		 */
		int lastPlayed = -1;
		
		// start, stop conditions
		boolean inABXTest = false;
		/**
		 * inABXTest and inShootout mean that a pick is open and not yet answered. The Series flags
		 * stay set between picks until a reset or a mode switch.
		 */
		boolean inShootout = false;
		boolean inABXSeries = false;
		boolean inShootoutSeries = false;
		
		// shootout data
		int shootoutsDone = 0;
		
		// guesses made and the X actually played, one entry per trial
		ArrayList<Integer> choices = new ArrayList<Integer>(0);
		/**
		 * answers gets its entry when X is drawn and choices gets one at the guess, so during an
		 * open trial answers is one entry longer. generateTestHistoryString pairs the two lists by
		 * index.
		 */
		ArrayList<Integer> answers = new ArrayList<Integer>(0);
	}
	
	private static final String programName = "Talvedex ABX/Shootouter";
	private static final String versionString = "2.0";
	
	private String accuracyString = "Accuracy:";
	private String confidenceString = "Confidence:";
	
	/**
	 * isButtonInFileRow recognises the play, choose and remove buttons by these exact texts. A row
	 * label or another button given the same text would be routed as that button.
	 */
	private String	// labels/etc.
		errorLoading = "(Could not read file)",
		playButtonText = "play",
		chooseButtonText = "choose",
		removeButtonText = "remove",
		btnStopText = "stop",
		btnLoopText = "loop",
		btnAddAdditionalText = "Add additional file...",
		donateLabelString = "donate",
		latestVersionLabelString = "get latest",
		gainLabelString = "gain (dBFS)",
		offsetLabelString = "offset (s)",
		gainTooltipText = "arrow keys or mousewheel to adjust in 0.1dBFS increments",
		offsetTooltipText = "arrow keys or mousewheel to adjust in 10ms increments"
		;
	
	/**
	 * These must match the gridx values used in refreshFileRowsPanel, because isComponentInFileRow
	 * compares a component's column against them. The play button is in column 3, choose in 4,
	 * remove in 5 and the spacer in 6.
	 */
	private int	// grid columns of the per-file components
		loadButtonFieldColumn = 1,
		gainFieldColumnIndex = 7,
		offsetFieldColumnIndex = 8
		;
	
	/**
	 * Several of these texts are both shown on buttons and embedded in the introductory help text
	 * below.
	 */
	private String	// strings that are used in a few places
		startABXString = "Start AB*X",
		playNextXString = "Play Next X",
		playXAgainString = "Play X Again",
		showString = "Show Results",
		hideString = "Hide Results",
		noTestsYetString = "(none yet)",
		resetString = "Reset",
		startShootoutString = "Start Shootout",
		inShootoutString = "(In Shootout)",
		fileInShootoutString = "Shuffled for Shootout",
		nextShootoutString = "Next Shootout",
		inShootoutFileButtonText = "-"
		;
	
	private String // slider data
		sliderStartText = "play start position:",
		sliderEndText = "play end position:"
		;
	
	/**
	 * While a shootout hides the rows, the gain and offset fields show these values and are
	 * disabled.
	 */
	private String	// placeholder texts
		nullSliderLabelText = "-",
		inShootoutGainText = "",
		inShootoutOffsetText = ""
		;
	
	/**
	 * Instance field initializers run in declaration order, so every string this text embeds must
	 * stay declared above it. exceptionString likewise needs contactURL to come first.
	 */
	private String
		resultPaneInitialString = "" +
				"With ABX testing, a file from a group of nearly-identical files is secretly chosen\n" +
				"and played and you try to determine which it is.\n\n" +
				"Choose the files above, then use \"" + startABXString + "\" to play one (called \"X\") at random.\n" +
				"Click \"" + chooseButtonText + "\" to take a guess. Repeat 15 or so times. Then click \"" + showString + "\".\n\n" +
				"You want confidence > ~95% for the accuracy value to be considered meaningful.\n" +
				"Comparing the same two files in repeated batches of tests until success makes\n" +
				"the results meaningless. Avoid more than ~25 trials for a given pair (fatigue means\n" +
				"accuracy declines).\n\n" +
				"For some more important tips on ABX testing, and for the latest version of\n" +
				"the software, click \"" + latestVersionLabelString +"\". If you want to support this software, please\n" +
				"consider a donation, no matter how small, and click \"" + donateLabelString + "\". Thanks!",
		
		// links and error messages
		donateURL = "http://abx-tool.example/donate",
		websiteURL = "http://abx-tool.example/software/abx", 
		contactURL = "http://abx-tool.example/",
		exceptionString = "Strange problem... please report all of this info at " + contactURL + "\n\n";
	
	/**
	 * waitForDurationValue polls every 50 ms, so 5 seconds allows up to 100 polls per file.
	 */
	private int secondsToWaitForMediaPlayers = 5;
	
	/**
	 * While this is true, the results pane shows only a count. During a shootout series it also
	 * hides file names, labels, gain and offset in the rows.
	 */
	private boolean hideResults = true;
	private TestHistory hist = null;
	/**
	 * The element at index i is shown in grid row i+1 of fileRowsPanel, because row 0 holds the
	 * header buttons.
	 */
	private ArrayList<ABXAudioFile> aafs = new ArrayList<ABXAudioFile>(4);
	private final JFileChooser fileChooser = new JFileChooser();
	
	private JPanel fileRowsPanel = null;
	private JPanel fileRowHeaderPanel = null;
	private JPanel fileHeaderPanel = null;
	private JSplitPane splitPane = null; 
	private JScrollPane filesScrollPane = null;
	private JPanel resultsBarsPanel = null;
	private JButton btnAddAdditionalFile = null;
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
	
	/**
	 * This is the resolution of both sliders. A slider position is read as the fraction value /
	 * sliderMax of the shared span.
	 */
	private int sliderMax = 999999;
		
	/**
	 * -1 means no width has been recorded yet, which forces the first resize event to apply sizes.
	 */
	private int last_scrollpane_width = -1;	// resize code wants tracking
	private boolean last_scrollbar_visibility = false;
	private boolean loopOn = false;
	/**
	 * Assigned in main after construction. playX and shuffleFileRows call it, so it must be set
	 * before any test starts.
	 */
	private SecureRandom sr = null;
	
	// JavaFX-specific globals
	private double
		notionalBoundsL = 0.0,
		notionalBoundsR = 0.0,
		notionalStart = 0.0,
		notionalEnd = 0.0
		;

	
	@Override
	public void componentShown(ComponentEvent ce) { }
	@Override
	public void componentHidden(ComponentEvent ce) { }
	@Override
	public void componentMoved(ComponentEvent ce) { }

	
	/**
	 * Only filesScrollPane is registered for this event. Sizes are reapplied only when its width
	 * or the visibility of its scrollbar has changed, because setting preferred sizes itself
	 * triggers relayouts.
	 */
	@Override
	public void componentResized(ComponentEvent ce) {
		if (last_scrollpane_width == -1 ||
			(last_scrollbar_visibility != filesScrollPane.getVerticalScrollBar().isShowing() || filesScrollPane.getWidth() != last_scrollpane_width))
		{			
			last_scrollpane_width = filesScrollPane.getWidth();
			last_scrollbar_visibility = filesScrollPane.getVerticalScrollBar().isShowing();
			resizeScrollPaneStuff(last_scrollpane_width, last_scrollbar_visibility);
		}
	}

	/* Makes the file panels as wide as the visible part of the scrollpane,
	 * leaving room for the vertical scrollbar when it is showing
	 */ 
	private void resizeScrollPaneStuff(int width, boolean scrollbar_visible) {
		int cur_height;
		if (scrollbar_visible) {
			// Subtracting the scrollbar's width keeps the rows from spilling under the scrollbar,
			// which would otherwise need horizontal scrolling that is turned off.
			width -= filesScrollPane.getVerticalScrollBar().getWidth();
		}
		// don't change the height here, the interior rows component will manage it			
		cur_height = fileHeaderPanel.getPreferredSize().height;
		fileHeaderPanel.setPreferredSize(new Dimension(width, cur_height));
		cur_height = fileRowHeaderPanel.getPreferredSize().height;
		fileRowHeaderPanel.setPreferredSize(new Dimension(width, cur_height));

		cur_height = fileRowsPanel.getPreferredSize().height;
		fileRowsPanel.setPreferredSize(new Dimension(width, cur_height));
	}
	
	
	/**
	 * Global buttons are matched by identity with the current field values. refreshFileRowsPanel
	 * replaces those fields with new buttons on every rebuild. Events from per-row components fall
	 * through to the final branch, where the row is found from grid position.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == btnAddAdditionalFile)
		{
			// A new row can be added only when every existing row holds a playable file, so there
			// is never more than one empty row. The row is added and drawn before the dialog
			// opens. Cancelling the dialog leaves it empty, and the rebuild then disables this
			// button.
			if (countPlayables() == aafs.size())
			{
				aafs.add(new ABXAudioFile());
				refreshFileRowsPanel();
				if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				{
					handleFileChooser(aafs.size()-1, fileChooser.getSelectedFile());
				}
			}
		}
		else if (src == btnLoop)
		{
			// The new cycle count is pushed to every loaded player at once, so a file that is
			// already playing switches between looping and single play mid-play.
			loopOn = !loopOn;
			updateLoopButtonColor();
			for (int i=0; i<aafs.size(); i++)
			{
				if (aafs.get(i).readyToPlay)
					aafs.get(i).player.setCycleCount( loopOn ? MediaPlayer.INDEFINITE : 1 );
			}
		}
		else if (src == btnStop)
		{
			// Only the playback state changes here; the test history is kept and only the result
			// text is redrawn.
			stopPlayers();
			updateResultData(false);
		}
		else if (src == btnDonate)
		{
			URLTools.openURL(donateURL);
		}
		else if (src == btnLatest)
		{
			URLTools.openURL(websiteURL);
		}
		else if (src == btnPlayX)
		{
			playX();
		}

		else if (src == btnShowHideResults)
		{
			showHidePressed();
		}
		else if (src == btnReset)
		{
			resetTest(true);
		}
		else if (src == btnShootout)
		{
			shootout();
		}
		else // handle all the individual file-specific buttons...
		{
			// findFileID returns the grid row minus one, which is the index in aafs. It returns -1
			// when the source is not laid out by the GridBag file panel.
			int fileId = findFileID(e);
			if ( fileId != -1 )
			{
				// The load button is found by its column because its text is the row label, or "-"
				// in a shootout, and not a fixed word. The play, choose and remove buttons below
				// are found by their text.
				if ( isComponentInFileRow(e, loadButtonFieldColumn) )
				{
					ABXAudioFile aaf = aafs.get(fileId);
					if ( aaf.dir != null )
						fileChooser.setCurrentDirectory(aaf.dir);
					if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
						handleFileChooser(fileId, fileChooser.getSelectedFile());
				}
				else if ( isButtonInFileRow(e, playButtonText) )
					playButton(fileId);
				else if ( isButtonInFileRow(e, chooseButtonText) )
					choosePressed(fileId);
				else if ( isButtonInFileRow(e, removeButtonText) )
				{
					// At least one row always remains. Removing a row with a playable file in it or
					// below it shifts the test's stored rows, so playback stops and the test resets.
					// The rebuild relabels the rows after it.
					if (aafs.size() > 1)
					{
						// The flag is set if any playable row sits at or below the removed one,
						// because those are the rows whose stored indexes in hist move.
						boolean wasRelevant = false;
						for (int i = fileId; i < aafs.size(); i++)
							wasRelevant |= aafs.get(i).readyToPlay;
						if (wasRelevant)
							stopPlayers();
						// A player can exist without readyToPlay being true if loading failed
						// after the player was built, so the check is on the player and not on the
						// flag.
						if (aafs.get(fileId).player != null)
							aafs.get(fileId).player.dispose();
						// Removing the element shifts later rows up by one. The rebuild that
						// follows gives them new grid rows and labels.
						aafs.remove(fileId);
						refreshFileRowsPanel();
						
						if (wasRelevant)
						{
							// The shared bounds depend on which files are playable, so they are
							// recomputed before the test is reset.
							reCalcNotionals();
							resetTest(false);
						}
					}
				}
				else if ( isComponentInFileRow(e, gainFieldColumnIndex) )
				{
					// During a hidden shootout these fields are disabled and blank. Returning
					// early also ignores any Enter event that still arrives.
					if ( hist.inShootoutSeries && hideResults )
						return;
					ABXAudioFile aaf = aafs.get(fileId);
					// Pressing Enter in the gain field parses the typed dBFS text into a linear
					// value and stores it.
					newGain(aaf, fileId, parseGain( aaf.txtdb.getText() ));
				}
				else if ( isComponentInFileRow(e, offsetFieldColumnIndex) )
				{
					if ( hist.inShootoutSeries && hideResults )
						return;
					ABXAudioFile aaf = aafs.get(fileId);
					newOffset(aaf, parseOffset( aaf.txts.getText() ));
				}
			}
			else
				System.out.println(exceptionString + e);
		}
	}
	
	/**
	 * The start slider is always kept strictly below the end slider. For example, with end at
	 * 500000 and start dragged to 600000, start becomes 499999. The corrective setValue fires this
	 * method again, so handleSliderChange runs for the nested call as well as this one.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		Object src = e.getSource();
		if (src == startSlider)
		{
			if (startSlider.getValue() >= endSlider.getValue())
				startSlider.setValue(endSlider.getValue()-1);
			handleSliderChange();
		}
		else if (src == endSlider)
		{
			if (endSlider.getValue() <= startSlider.getValue())
				endSlider.setValue(startSlider.getValue()+1);
			handleSliderChange();
		}
	}

	/**
	 * STOPPED comes from both stopPlayers and EOMHandler. stopPlayers clears currentPlaying before
	 * it stops anything, so an explicit stop is not turned into a loop restart.
	 */
	@Override
	// JavaFX MediaPlayer status callback: restarts the current file when looping, otherwise disables stop once nothing plays
	public void changed(ObservableValue<? extends Status> ov, Status oldSt, Status newSt)
	{
		if (newSt == Status.STOPPED)
		{
			if ( loopOn && hist.currentPlaying != -1 )
				playFile(hist.currentPlaying);
			else if (!anyPlayerPlaying())
				btnStop.setEnabled(false);
		}
	}
	
	/**
	 * Moving a slider doesn't change which files overlap, so only the window inside the bounds is
	 * recomputed, not the bounds themselves.
	 */
	private void handleSliderChange()
	{
		reCalcNotionalLoop(null);
		setAllPlayRanges();
		updateSliderTextValues();
	}
	
	/**
	 * This is the full recomputation, needed whenever the set of playable files changes. Bounds
	 * must come first because the loop window is scaled from them.
	 */
	private void reCalcNotionals()
	{
		reCalcNotionalBounds();
		reCalcNotionalLoop(null);
		setAllPlayRanges();
		updateSliderTextValues();
	}
	
	// changes the notional bounds, refreshes slider text values, and the players' start/end 
	private void handleOffsetChange(Double offsetDelta)
	{
		reCalcNotionalBounds();
		reCalcNotionalLoop(offsetDelta);
		setAllPlayRanges();
		updateSliderTextValues();
	}

	/**
	 * Both labels are relative to the left bound, so 0 means the earliest shared moment present in
	 * every playable file.
	 */
	private void updateSliderTextValues()
	{
		lblStartS.setText( generateTimeValue( notionalStart - notionalBoundsL ) );
		lblEndS.setText( generateTimeValue( notionalEnd - notionalBoundsL ) );
	}

	/**
	 * Computes the span of shared time that every playable file covers after its offset is
	 * applied. With no playable files, both ends are zero.
	 */
	private void reCalcNotionalBounds()
	{
		if ( countPlayables() == 0 )
		{
			notionalBoundsL = 0;
			notionalBoundsR = 0;
			return;
		}
		// Starting at the infinities lets the first playable file set both ends. For example, A
		// (10 s, offset 0) and B (8 s, offset 1.5) give a left end of max(0, 1.5) = 1.5 and a
		// right end of min(10, 9.5) = 9.5.
		notionalBoundsL = Double.NEGATIVE_INFINITY;
		notionalBoundsR = Double.POSITIVE_INFINITY;
		for (int i=0; i<aafs.size(); i++)
		{
			ABXAudioFile aaf = aafs.get(i);
			if ( aaf.readyToPlay )
			{
				waitForDurationValue(aaf.media);
				notionalBoundsL = Math.max(notionalBoundsL, aaf.offsetSecs);
				notionalBoundsR = Math.min(notionalBoundsR, aaf.media.getDuration().toSeconds() + aaf.offsetSecs);
				// If the offsets push the files apart so they don't overlap, the right end is
				// clamped to the left end and the span becomes zero length instead of negative.
				notionalBoundsR = Math.max(notionalBoundsL, notionalBoundsR);
			}
		}
	}
	
	// assumes notional bound values are correct
	private void reCalcNotionalLoop(Double offsetDelta)
	{
		// Scales each slider fraction onto the bounds. With bounds 1.5 to 9.5 and the start slider
		// at 249999 of 999999, about a quarter of the 8 s span, notionalStart comes out at about
		// 3.5 s.
		notionalStart = ((double)startSlider.getValue() / startSlider.getMaximum()) * (notionalBoundsR - notionalBoundsL) + notionalBoundsL;
		notionalEnd = ((double)endSlider.getValue() / endSlider.getMaximum()) * (notionalBoundsR - notionalBoundsL) + notionalBoundsL;
	}
	
	// assumes notional bound and loop values are correct
	private void setAllPlayRanges()
	{
		for (int i=0; i<aafs.size(); i++)
		{
			ABXAudioFile aaf = aafs.get(i);
			if ( aaf.readyToPlay )
			{
				// File time is shared time minus the file's offset. For a shared start of 3.5 s,
				// file A (offset 0) starts at 3500 ms and file B (offset 1.5) at 2000 ms, so both
				// begin at the same musical moment.
				aaf.player.setStartTime(new Duration((notionalStart - aaf.offsetSecs)*1000));
				aaf.player.setStopTime(new Duration((notionalEnd - aaf.offsetSecs)*1000));
			}
		}
	}
	
	/**
	 * The JavaFX duration reads as NaN until the media has been read, so this blocks the calling
	 * thread and polls every 50 ms until a number appears or the limit passes.
	 */
	private void waitForDurationValue(Media m)
	{
		for (int i = 0; i < 20 * secondsToWaitForMediaPlayers; i++)
		{
			if (!Double.isNaN(m.getDuration().toSeconds()))
				return;
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException ie)
			{
				System.out.println("Got InterruptedException! Exiting...");
				// An interrupt while waiting ends the whole process instead of continuing with an
				// unknown duration.
				System.exit(-1);
			}
		}
		// After the limit it only prints this message and returns, so the caller goes on with
		// whatever duration the media reports.
		System.out.println( "Waited " + secondsToWaitForMediaPlayers + " seconds for media player to become ready, but it did not..." );
	}
	
	/**
	 * Each wheel event moves the value by exactly one step whatever its rotation amount, because
	 * only the sign is used. Rotating away from the user, which gives a negative rotation, raises
	 * the value.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if ( hist.inShootoutSeries && hideResults )
			return;
		int fileId = findFileID(e);
		ABXAudioFile aaf = aafs.get(fileId);
		if ( isComponentInFileRow(e, gainFieldColumnIndex) )
		{
			// The step is taken in the dB domain: the value is converted to dBFS, 0.1 is added or
			// subtracted, and it is converted back to linear. Each notch is therefore an equal
			// loudness change at any level.
			double newGain = AudioUtils.dBFSToLinear( AudioUtils.linearToDBFS(aaf.gain) + (-1.0f)*Math.signum(e.getWheelRotation())*0.1 );
			newGain(aaf, fileId, newGain);
		}
		else if ( isComponentInFileRow(e, offsetFieldColumnIndex) )
			newOffset(aaf, aaf.offsetSecs + (-1.0f)*Math.signum(e.getWheelRotation())*0.01 );
	}
	
	/**
	 * Up and Right add one step and Down and Left subtract one. Escape applies a zero step, which
	 * reapplies the stored value and so rewrites the field, discarding any typed text.
	 */
	@Override
	public void keyPressed(KeyEvent e)
	{
		if ( hist.inShootoutSeries && hideResults )
			return;
		int factor;
		if ( e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_RIGHT )
			factor = 1;
		else if ( e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_LEFT )
			factor = -1;
		else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE )
			factor = 0;
		else
			return;
		int fileId = findFileID(e);
		ABXAudioFile aaf = aafs.get(fileId);
		if ( isComponentInFileRow(e, gainFieldColumnIndex) )
		{
			double newGain = AudioUtils.dBFSToLinear( AudioUtils.linearToDBFS(aaf.gain) + factor*0.1 );
			newGain(aaf, fileId, newGain);
		}
		else if ( isComponentInFileRow(e, offsetFieldColumnIndex) )
			newOffset(aaf, aaf.offsetSecs + factor*0.01 );
	}

	@Override
	public void keyReleased(KeyEvent e) { }
	@Override
	public void keyTyped(KeyEvent e) { }
	
	/**
	 * Selecting all on entry means the first typed character replaces the whole old value.
	 */
	@Override
	public void focusGained(FocusEvent e)
	{
		if ( hist.inShootoutSeries && hideResults )
			return;
		int fileId = findFileID(e);
		if ( fileId != -1 )
		{
			if ( isComponentInFileRow(e, gainFieldColumnIndex) )
			{
				ABXAudioFile aaf = aafs.get(fileId);
				aaf.txtdb.selectAll();
			}
			else if ( isComponentInFileRow(e, offsetFieldColumnIndex) )
			{
				ABXAudioFile aaf = aafs.get(fileId);
				aaf.txts.selectAll();
			}
		}
	}
	
	/**
	 * Leaving the field commits the typed text exactly as Enter does, then clears the selection
	 * that newGain or newOffset leaves behind.
	 */
	@Override
	public void focusLost(FocusEvent e)
	{
		if ( hist.inShootoutSeries && hideResults )
			return;
		int fileId = findFileID(e);
		if ( fileId != -1 )
		{
			if ( isComponentInFileRow(e, gainFieldColumnIndex) )
			{
				ABXAudioFile aaf = aafs.get(fileId);
				newGain(aaf, fileId, parseGain( aaf.txtdb.getText() ));
				aaf.txtdb.select(0, 0);
			}
			else if ( isComponentInFileRow(e, offsetFieldColumnIndex) )
			{
				ABXAudioFile aaf = aafs.get(fileId);
				newOffset(aaf, parseOffset( aaf.txts.getText() ));
				aaf.txts.select(0, 0);
			}
		}
	}


	/**
	 * A null background falls back to the look-and-feel's default colour.
	 */
	private void updateLoopButtonColor()
	{
		btnLoop.setBackground( loopOn ? Color.PINK : null );
	}
	
	/**
	 * This mirrors the rule in actionPerformed: adding is possible only while no row is empty or
	 * failed.
	 */
	private void updateAddAdditionalButton()
	{
		btnAddAdditionalFile.setEnabled( countPlayables() == aafs.size() );
	}
	
	/**
	 * A null value keeps the previous gain. Other values are clamped to 0.0–1.0, the range
	 * MediaPlayer volume accepts. The field is then rewritten from the stored gain, so a typed
	 * value above the maximum shows as the clamped level.
	 */
	private void newGain(ABXAudioFile aaf, int fileId, Double newG)
	{
		aaf.gain = newG == null ? aaf.gain : Math.min(1.0, Math.max(0.0, newG));
		if (aaf.readyToPlay)
		{
			aaf.player.setVolume(aaf.gain);
		}
		aaf.txtdb.setText( generateGainString(aaf.gain) );
		aaf.txtdb.selectAll();
	}
	
	/**
	 * The offset is rounded to whole milliseconds, so 0.12345 becomes 0.123. The bounds and every
	 * player's range are then recomputed, since one file's offset can move both shared ends.
	 */
	private void newOffset(ABXAudioFile aaf, Double newO)
	{
		newO = (double)Math.round(newO * 1000d)/1000d;		// round to whole milliseconds
		double oldOffset = aaf.offsetSecs; 
		aaf.offsetSecs = newO == null ? aaf.offsetSecs : newO.doubleValue();
		// A change is passed on as a delta only for a playable file; for other rows it is passed
		// as null.
		handleOffsetChange( aaf.readyToPlay ? aaf.offsetSecs - oldOffset : null );		
		aaf.txts.setText( generateOffsetString(aaf.offsetSecs) );
		aaf.txts.selectAll();
	}
			
	/**
	 * Reads the text as dBFS, keeps only the characters StringUtils leaves, and returns a linear
	 * factor. Null text or a failed parse returns 0.0.
	 */
	private Double parseGain(String t)
	{
		if (t == null)
			return 0.0;
		t = StringUtils.stripNonNumberCharacters(t, false);
		try
		{
			return AudioUtils.dBFSToLinear( Double.parseDouble(t) );
		}
		catch (Exception e)
		{
			return 0.0;
		}
	}

	/**
	 * Reads the text as seconds in the same way as parseGain, with no unit conversion.
	 */
	private Double parseOffset(String t)
	{
		if (t == null)
			return 0.0;
		t = StringUtils.stripNonNumberCharacters(t, false);
		try
		{
			return Double.parseDouble(t);
		}
		catch (Exception e)
		{
			return 0.0;
		}
	}
	
	// loads the chosen file into the given row; files that can't be decoded are marked as not playable
	private void handleFileChooser(int fileId, File fileChosen)
	{
		// A reload happens only when the row isn't playable yet or the chosen path differs.
		// Picking the same file again for a playable row does nothing.
		if (!aafs.get(fileId).readyToPlay
				|| ( aafs.get(fileId).URL != null && !aafs.get(fileId).URL.equals( fileChosen.getAbsolutePath() ) ) )
		{
			// If a shootout series is underway, any change to a row invalidates it, even when the
			// row was empty before.
			boolean wasRelevant = hist.inShootoutSeries || aafs.get(fileId).readyToPlay;
			// A fresh row object means a new file starts with default gain and offset instead of
			// inheriting them.
			ABXAudioFile aaf = new ABXAudioFile();
			aaf.URL = fileChosen.getAbsolutePath();
			aaf.dir = fileChosen.getParentFile();
			aaf.fileTextFieldText = fileChosen.getName();
			ABXAudioFile oldAaf = aafs.get(fileId);
			aafs.set(fileId, aaf);
			// the replaced row is no longer in aafs, so stopPlayers can't reach its player; it is
			// stopped and released here
			if (oldAaf.readyToPlay)
			{
				oldAaf.player.stop();
				oldAaf.player.dispose();
			}
			try
			{
				aaf.media = new Media(fileChosen.toURI().toString());
				aaf.player = new MediaPlayer(aaf.media);
				stopPlayers();
				resetTest(false);
				// Each player reports its status changes to changed() and its end of playback to
				// its own EOMHandler.
				aaf.player.statusProperty().addListener(this);
				aaf.player.setOnEndOfMedia(new EOMHandler(aaf));
				aaf.readyToPlay = true;
			}
			catch (Exception e)
			{
				if (wasRelevant)
				{
					stopPlayers();
					resetTest(false);
				}
				// The new row object has no components until a rebuild, so the rebuild must come
				// before the error text is set.
				refreshFileRowsPanel();
				aaf.fileTextField.setText(errorLoading);
				aaf.fileTextFieldText = errorLoading;
				System.out.println("ABX couldn't read this file: " + fileChosen.getAbsolutePath() + " -- got an exception:\n" + e);
				aaf.readyToPlay = false;					
			}
			// The success path above rebuilds the rows inside resetTest before readyToPlay is set,
			// so the bounds and the add button are updated again here with the final state.
			reCalcNotionals();
			updateAddAdditionalButton();
		}
	}
	
	/**
	 * Toggles result visibility. In a shootout series this also reveals or hides the row
	 * identities. The accuracy bars appear only outside shootouts.
	 */
	private void showHidePressed()
	{
		hideResults = !hideResults;
		btnShowHideResults.setText(hideResults ? showString : hideString);
		updateResultData(false);
		if (hist.inShootoutSeries)
			updateFileRowsForShootout();
		resultsBarsPanel.setVisible( !( hideResults || hist.inShootoutSeries ) );
	}
		
	/**
	 * Other players are stopped first so that only one file is heard at a time.
	 */
	private void playButton(int fileId)
	{
		if ( !aafs.get(fileId).readyToPlay )
			return;
		stopPlayers();
		playFile(fileId);
		updateResultData(false);
	}
	
	/**
	 * Volume and cycle count are reapplied on every play, so gain or loop changes made while the
	 * player was idle take effect.
	 */
	private void playFile(int fileId)
	{
		ABXAudioFile aaf = aafs.get(fileId); 
		if ( !aaf.readyToPlay )
			return;
		hist.currentPlaying = fileId;
		hist.lastPlayed = fileId;
		aaf.player.setVolume(aaf.gain);
		aaf.player.setCycleCount( loopOn ? MediaPlayer.INDEFINITE : 1 );		
		aaf.player.play();
		// playFile can be reached from changed(), a JavaFX callback, so the Swing button update is
		// queued onto the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				btnStop.setEnabled(true);
			}
		});
	}
	
	// Starts a new trial by picking a random playable file as X, or replays the current X.
	// Needs at least two playable files.
	private void playX()
	{
		stopPlayers();
		int playableCount = countPlayables();
		if ( playableCount < 2 )
		{
			updateResultData(false);
			return;
		}
		// A new X is drawn only when no trial is open. Otherwise the same X is replayed, so
		// repeated presses of "Play X Again" don't move to a new trial.
		if (!hist.inABXTest)
		{
			// Results are forced hidden only at the start of a new series, so results the user has
			// chosen to show stay visible from trial to trial.
			if (!hist.inABXSeries)
				hideResults = true;
			btnShowHideResults.setText(hideResults ? showString : hideString);
			// Starting ABX during a shootout series throws away the shootout history and restores
			// the rows' identities.
			if (hist.inShootoutSeries)
			{
				hist = new TestHistory();
				btnShootout.setBackground(null);
				btnShootout.setText(startShootoutString);
				updateFileRowsForShootout();
			}
			hist.inABXTest = true;
			hist.inABXSeries = true;
			btnPlayX.setText(playXAgainString);
			btnPlayX.setBackground(Color.PINK);
			// Draws k among the playable rows, then walks aafs to the k-th playable one. For rows
			// A (ready), B (failed) and C (ready) with k = 1, the counter reaches 1 only at C, so
			// X is C.
			int playableIndex = sr.nextInt(playableCount);
			int curPlayableIndex = -1;
			for (int i=0; i<aafs.size(); i++)
			{
				if (aafs.get(i).readyToPlay)
					curPlayableIndex++;
				if (curPlayableIndex == playableIndex)
				{
					hist.currentX = i;
					break;
				}
			}
			hist.currentPlaying = hist.currentX;
			hist.lastPlayed = hist.currentX;
			playFile(hist.currentX);
			// The true answer is recorded now, and the matching guess is added to choices in
			// choosePressed.
			hist.answers.add(hist.currentX);
		}
		else
			playFile(hist.currentX);
		updateResultData(false);
	}
	
	/**
	 * Starts one shootout round. The first round hides results; later rounds come through "Next
	 * Shootout" and reshuffle the same rows.
	 */
	private void shootout()
	{
		if (countPlayables() < 2)
			return;
		// A round that is still open must be answered before another one starts.
		if (hist.inShootout)
			return;
		stopPlayers();
		updateResultData(false);
		// A shootout replaces any ABX series, discarding its trials and zeroing every row's pick
		// count.
		if ( hist.inABXSeries )
		{
			hist = new TestHistory();
			btnPlayX.setBackground(null);
			btnPlayX.setText(startABXString);
			for (int i=0; i<aafs.size(); i++)
				aafs.get(i).chosenInShootout = 0;
		}
		if (!hist.inShootoutSeries)
			hideResults = true;
		btnShowHideResults.setText(hideResults ? showString : hideString);
		hist.inShootout = true;
		hist.inShootoutSeries = true;
		btnShootout.setText(inShootoutString);
		btnShootout.setBackground(Color.PINK);
		// drop rows without a playable file
		for (int i=aafs.size()-1; i>=0; i--)
			if (!aafs.get(i).readyToPlay)
				aafs.remove(i);
		// Shuffling after dropping unplayable rows means a file's position says nothing about
		// which file it is. The rebuild then relabels the rows A, B, C in their new order.
		shuffleFileRows();
		refreshFileRowsPanel();
		updateFileRowsForShootout();
		updateResultData(false);
	}
	
	/**
	 * Records a guess for the open ABX trial or the open shootout round. Presses while nothing is
	 * open, or on an unplayable row, are ignored.
	 */
	private void choosePressed(int fileId)
	{
		if ( !( hist.inABXTest || hist.inShootout ) )
			return;
		if ( !aafs.get(fileId).readyToPlay )
			return;
		stopPlayers();
		if (hist.inABXTest)
		{
			hist.inABXTest = false;
			btnPlayX.setText(playNextXString);
			hist.choices.add(fileId);
			if (hist.currentX == fileId)
				hist.numCorrect++;
			hist.currentX = -1;
			// For example, 12 correct out of 16 trials gives 75.0.
			hist.percCorrect = (float)hist.numCorrect / hist.choices.size() * 100F;
			// The chance of a correct guess is 1/playable count, so with two files each trial is a
			// coin toss at 0.5.
			hist.pValue = BinomialDistribution.computePValue( hist.numCorrect, hist.choices.size(), 1.0d / countPlayables() );			
		}
		else
		{
			hist.inShootout = false;
			btnShootout.setText(nextShootoutString);
			// The pick is credited to the row object itself, so the tally survives the reshuffle
			// in the next round.
			aafs.get(fileId).chosenInShootout++;
			hist.shootoutsDone++;
		}
		updateResultData(false);
	}
	
	/**
	 * Stops every player that exists, including ones on rows that failed to load.
	 */
	private void stopPlayers()
	{
		// Clearing this before stopping prevents changed() from treating the resulting STOPPED as
		// a loop restart.
		hist.currentPlaying = -1;
		for (int i=0; i<aafs.size(); i++)
			if (aafs.get(i).player != null)
				aafs.get(i).player.stop();
		btnStop.setEnabled(false);
	}
	
	/**
	 * Discards all test state and redraws the rows. Only the Reset button restores the
	 * introductory help text; other callers show the empty results summary.
	 */
	private void resetTest(boolean isResetButton)
	{
		stopPlayers();
		hist = new TestHistory();
		hideResults = true;
		btnShowHideResults.setText(hideResults ? showString : hideString);
		btnPlayX.setText(startABXString);
		btnPlayX.setBackground(null);
		btnShootout.setText(startShootoutString);
		btnShootout.setBackground(null);
		for (int i=0; i<aafs.size(); i++)
			aafs.get(i).chosenInShootout = 0;
		updateResultData(isResetButton);
		refreshFileRowsPanel();
	}
		
	/**
	 * Builds the results text from hist. When results are hidden, only the number of trials or
	 * shootouts is shown. When they are shown, the full history is listed and, outside shootouts,
	 * the accuracy and confidence bars are updated.
	 */
	private void updateResultData( boolean shouldPutInitialTextBack )
	{		
		String s = null;
		if (hideResults)
		{
			// While results are hidden the bars are also hidden, so accuracy can't be read off
			// them.
			if (hist.inShootoutSeries)
				s = "\n\n\t\t\tCompleted shootouts: " + hist.shootoutsDone + "\n\n\t\t\t(play files above, then click \"" + chooseButtonText + "\" on one)";
			else
				s = "\n\n\t\t\tCompleted trials: " + hist.choices.size() + "\n\n\t\t\t(other data hidden)"; 
			resultsBarsPanel.setVisible(false);
		}
		else
		{
			if (hist.inShootoutSeries)
				s = "Completed shootouts: " + hist.shootoutsDone + "\n\n" + "Individual test results from among " + countPlayables() + " possible files:\n\n"
					+ generateShootoutHistoryString("\n");
			else if (hist.inABXSeries)
				s = "Completed trials: " + hist.choices.size()
					+ "\nNumber correct: " + hist.numCorrect + (hist.choices.size() > 0 ? " (" + hist.percCorrect + "%)" : "")
					+ "\nConfidence that your results are better than chance: " + (hist.choices.size() == 0 ? 0 : (1-hist.pValue)) + "\n"
					  + "\nLast played: " + (hist.lastPlayed != -1 ? aafs.get(hist.lastPlayed).labelString : "none") + "\n"
					  + "\nIndividual test results [choice/actual] from among " + countPlayables() + " possible files:\n"
					  + generateTestHistoryString("\n");
			else
				s = "\n\n\t\t\tNo completed trials -- nothing to display.";
			if (!hist.inShootoutSeries)
			{
				accuracyBar.setValue(Math.round(hist.percCorrect));
				// For example, a pValue of 0.038 gives 0.962, and the bar shows 96.
				confidenceBar.setValue(Math.round((float)(1-hist.pValue) * 100f));
				resultsBarsPanel.setVisible(true);
			}
		}
		
		// The text is replaced even when it is unchanged, and the caret is moved to the top so a
		// long history opens at its first line.
		if (shouldPutInitialTextBack)
			txtpnResults.setText(resultPaneInitialString);
		else
			txtpnResults.setText(s);
		
		txtpnResults.setCaretPosition(0);
	}
	
	// hides or restores the identifying file row contents during a shootout
	private void updateFileRowsForShootout()
	{
		ABXAudioFile aaf;
		for (int i=0; i<aafs.size(); i++)
		{
			aaf = aafs.get(i);
			if ( hist.inShootoutSeries && hideResults )
			{
				aaf.fileTextField.setText( generateShootoutFileTextField() );
				aaf.btnFileLoadButton.setText( inShootoutFileButtonText );
				aaf.btnFileLoadButton.setEnabled( false );
				aaf.btnRemove.setEnabled( false );
				aaf.txtdb.setText( inShootoutGainText );
				aaf.txtdb.setEnabled( false );
				aaf.txts.setText( inShootoutOffsetText );
				aaf.txts.setEnabled(false);				
			}
			else
			{
				aaf.fileTextField.setText( aaf.fileTextFieldText );
				aaf.btnFileLoadButton.setText( aaf.labelString );
				aaf.btnFileLoadButton.setEnabled( true );
				aaf.btnRemove.setEnabled( true );
				aaf.txtdb.setText( generateGainString(aaf.gain) );
				aaf.txtdb.setEnabled(true);
				aaf.txts.setText( generateOffsetString(aaf.offsetSecs) );
				aaf.txts.setEnabled(true);				
			}
		}
	}
	
	private int countPlayables()
	{
		int count = 0;
		for (int i=0; i<aafs.size(); i++)
			count += aafs.get(i).readyToPlay ? 1 : 0;
		return count; 
	}
	
	// returns the index in aafs of the file row that holds the event's source component
	private int findFileID(AWTEvent e)
	{
		try
		{
			// Reads the source's GridBag constraints in its parent. The header buttons sit in grid
			// row 0 and give -1, and any other source, such as one not in a GridBag parent, lands
			// in the catch and also gives -1.
			return ((GridBagLayout)(((JComponent)e.getSource()).getParent().getLayout()) ).getConstraints((JComponent)e.getSource()).gridy - 1;
		}
		catch (Exception ex)
		{
			System.out.println( exceptionString + ex );
			return -1;
		}
	}

	// checks the grid column of the event's source component
	private boolean isComponentInFileRow(AWTEvent e, int columnIndex)
	{
		try
		{
			return ((GridBagLayout)(((JComponent)e.getSource()).getParent().getLayout()) ).getConstraints((JComponent)e.getSource()).gridx == columnIndex;
		}
		catch (Exception ex)
		{
			System.out.println( exceptionString + ex );
			return false;
		}
	}
	
	/**
	 * Repeatedly removes a random element from the rows that remain, which gives a uniformly
	 * random order. With 3 rows it picks among 3, then among 2, then takes the last.
	 */
	private void shuffleFileRows()
	{
		ArrayList<ABXAudioFile> newList = new ArrayList<ABXAudioFile>(aafs.size());
		for (int i=0, j=aafs.size(); i<j; i++)
			newList.add(aafs.remove(sr.nextInt(aafs.size())));
		aafs = newList;
	}
	
	/**
	 * Matches buttons by their current text, so a load button showing "-" during a shootout can't
	 * be mistaken for play, choose or remove.
	 */
	private boolean isButtonInFileRow(AWTEvent e, String buttonText)
	{
		try
		{
			if (!( e.getSource() instanceof JButton ) )
				return false;
			// The text is compared exactly, including case.
			return ((JButton)e.getSource()).getText().equals( buttonText );
		}
		catch (Exception ex)
		{
			System.out.println( exceptionString + ex );
			return false;
		}
	}
	
	/**
	 * Lists [choice / actual] for each finished trial. An open trial, whose answer has no matching
	 * choice yet, is skipped. Labels are generated from the current row positions.
	 */
	private String generateTestHistoryString(String sep)
	{
		StringBuffer sb = new StringBuffer(5 * hist.answers.size());
		for (int i=0; i<hist.answers.size(); i++)
			if ( hist.choices.size() > i && hist.choices.get(i) != null )
				sb.append("Test #" + (i+1) + "\t[ " + generateLabelString(hist.choices.get(i)) + " / " +
						generateLabelString(hist.answers.get(i)) + " ]" + sep);
		return sb.length() == 0 ? noTestsYetString + sep : sb.toString();
	}

	/**
	 * Lists each playable row's pick count, its share of completed shootouts and its path.
	 */
	private String generateShootoutHistoryString(String sep)
	{
		StringBuffer sb = new StringBuffer(40 * aafs.size());
		ABXAudioFile aaf = null;
		for (int i = 0; i<aafs.size(); i++)
		{
			aaf = aafs.get(i);
			// The share is rounded to two decimals. For example, 2 picks in 3 shootouts gives
			// 0.6667 × 10000 = 6666.67, which rounds to 6667 and is shown as 66.67%.
			if (aaf.readyToPlay)
				sb.append("File \"" + generateLabelString(i) + "\" chosen:\t" + aaf.chosenInShootout + " time" + (aaf.chosenInShootout == 1 ? "" : "s") +
						(hist.shootoutsDone > 0 ? 
						"\t(" + String.format("%1$.2f", Math.round(((float)aaf.chosenInShootout / hist.shootoutsDone) * 10000F) / 100F) + "%)"
						: "") + "\t(file: "+ aaf.URL +")" + sep );
		}
		return sb.length() == 0 ? noTestsYetString + sep : sb.toString();
	}
	
	/**
	 * Builds the fixed window layout: the file area on top, and below it the controls, results
	 * text and bars. The file rows, together with the loop, stop and add buttons, are created
	 * later by refreshFileRowsPanel, so nothing that touches those buttons may run before the
	 * first rebuild.
	 */
	public ABX2()
	{
		// hist must exist before any rebuild or result update, because both read its flags.
		hist = new TestHistory();
		
		setTitle(programName + " " + versionString);
		setSize(new Dimension(600, 400));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
		
		splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		getContentPane().add(splitPane);
		
		filesScrollPane = new JScrollPane();
		filesScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		filesScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		filesScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		filesScrollPane.setPreferredSize(new Dimension( 200, 200));
		splitPane.setTopComponent(filesScrollPane);
		
		fileHeaderPanel = new JPanel();
		fileHeaderPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		GridBagLayout gbl_fileHeaderPanel = new GridBagLayout();
		// The third row has no component but carries a huge weight, so it takes up all spare
		// height and keeps the rows pinned to the top.
		gbl_fileHeaderPanel.rowHeights = new int[]{0, 25, 0};
		gbl_fileHeaderPanel.rowWeights = new double[]{0.0, 0.0, 10000};
		fileHeaderPanel.setLayout( gbl_fileHeaderPanel );

		filesScrollPane.setViewportView(fileHeaderPanel);
		// The listener is placed on the scroll pane, not the frame, so width changes of the
		// viewport reach componentResized.
		filesScrollPane.addComponentListener(this);

		fileRowHeaderPanel = new JPanel();
		GridBagLayout gbl_fileRowHeaderPanel = new GridBagLayout();
		gbl_fileRowHeaderPanel.columnWidths = new int[]{100, 100, 100, 100};
		fileRowHeaderPanel.setLayout( gbl_fileRowHeaderPanel );
				
		fileRowsPanel = new JPanel();
		GridBagLayout gbl_fileRowsPanel = new GridBagLayout();
		gbl_fileRowsPanel.rowHeights = new int[]{0, 25, 0};
		gbl_fileRowsPanel.rowWeights = new double[]{0.0, 0.0, 10000};

		fileRowsPanel.setLayout( gbl_fileRowsPanel );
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
		
		JPanel mainPanel = new JPanel();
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
		
		JLabel startSliderLabel = new JLabel(sliderStartText);
		GridBagConstraints gbc_startSliderLabel = new GridBagConstraints();
		gbc_startSliderLabel.anchor = GridBagConstraints.EAST;
		gbc_startSliderLabel.fill = GridBagConstraints.VERTICAL;
		gbc_startSliderLabel.insets = new Insets(0, 0, 5, 5);
		gbc_startSliderLabel.gridx = 0;
		gbc_startSliderLabel.gridy = 1;
		controlPanel.add(startSliderLabel, gbc_startSliderLabel);
		
		// With start at 0 and end at sliderMax, the initial window is the whole shared span.
		startSlider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, 0);
		startSlider.addChangeListener(this);
		GridBagConstraints gbc_startSlider = new GridBagConstraints();
		gbc_startSlider.gridwidth = 2;
		gbc_startSlider.fill = GridBagConstraints.BOTH;
		gbc_startSlider.insets = new Insets(0, 0, 5, 5);
		gbc_startSlider.gridx = 1;
		gbc_startSlider.gridy = 1;
		controlPanel.add(startSlider, gbc_startSlider);
		
		lblStartS = new JLabel(nullSliderLabelText);
		GridBagConstraints gbc_lblStartS = new GridBagConstraints();
		gbc_lblStartS.insets = new Insets(0, 0, 5, 0);
		gbc_lblStartS.gridx = 3;
		gbc_lblStartS.gridy = 1;
		controlPanel.add(lblStartS, gbc_lblStartS);
		
		JLabel endSliderLabel = new JLabel(sliderEndText);
		GridBagConstraints gbc_endSliderLabel = new GridBagConstraints();
		gbc_endSliderLabel.anchor = GridBagConstraints.EAST;
		gbc_endSliderLabel.insets = new Insets(0, 0, 0, 5);
		gbc_endSliderLabel.fill = GridBagConstraints.VERTICAL;
		gbc_endSliderLabel.gridx = 0;
		gbc_endSliderLabel.gridy = 2;
		controlPanel.add(endSliderLabel, gbc_endSliderLabel);
		
		// The end slider starts at its maximum, so at first playback runs to the right end of the
		// shared span.
		endSlider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, sliderMax);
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
		
		// main hides this panel at startup. updateResultData and showHidePressed control its
		// visibility afterwards.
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
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		// Creating a JFXPanel starts the JavaFX runtime that Media and MediaPlayer need, so this
		// is queued before any file can be loaded.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				initAndShowFakeGUIForJavaFXInit();
			}
		});
		try
		{
			// Uses Nimbus when it is installed. Any failure leaves the default look and feel. This
			// runs before the frame is built so that its components take the chosen look.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
			{
				if ("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		}
		catch (Exception e) { } // Nevermind...
		// The order matters: sr must be set and at least two rows added before the first rebuild
		// creates the row components and the header buttons.
		ABX2 abx2 = new ABX2();
		abx2.sr = new SecureRandom();
		abx2.aafs.add(new ABXAudioFile());
		abx2.aafs.add(new ABXAudioFile());
		abx2.refreshFileRowsPanel();
		abx2.resultsBarsPanel.setVisible(false);
		// The first dialog opens at the filesystem root. Later dialogs for a row open in the
		// folder of that row's last file.
		abx2.fileChooser.setCurrentDirectory(new File("/"));
		abx2.setLocationRelativeTo(null);	// center on screen
		abx2.pack();
		// The proportional divider location is set after pack, once the split pane has a real
		// height.
		abx2.splitPane.setDividerLocation(0.3d);
		abx2.setVisible(true);
	}
    
	// Rebuilds the header row and one row of components per file
	private void refreshFileRowsPanel()
	{
		// Every rebuild creates fresh components and stores them in the fields and row objects.
		// Listeners are attached only to these new components, so older references become stale.
		fileRowsPanel.removeAll();
		ABXAudioFile aaf = null;
		
		// This controls spacing and placement of components in playlist 
		GridBagLayout gbl_fileRowsPanel = (GridBagLayout)fileRowsPanel.getLayout();
		// Nine weights cover columns 0–8. Column 0, the file name, takes nearly all spare width.
		gbl_fileRowsPanel.columnWeights = new double[]{1000, 1, 0.0, 1, 1, 1, 0.0, 1, 1};
		// There is one row for the header, one per file, and one trailing zero-height row. With 2
		// files the arrays have length 4: rows 0–2 are 25 pixels high and row 3 takes the slack
		// with weight 1000.
		gbl_fileRowsPanel.rowHeights = new int[aafs.size() + 2];
		gbl_fileRowsPanel.rowWeights = new double[aafs.size() + 2];
		for (int i=0; i<aafs.size() + 2; i++)
			if (i < aafs.size() + 1)
			{
				gbl_fileRowsPanel.rowHeights[i] = 25;
				gbl_fileRowsPanel.rowWeights[i] = 0.0;
			}
			else
			{
				gbl_fileRowsPanel.rowHeights[i] = 0;
				gbl_fileRowsPanel.rowWeights[i] = 1000.0;
			}
		fileRowsPanel.setLayout( gbl_fileRowsPanel );
		
		// header row of buttons
		btnAddAdditionalFile = new JButton(btnAddAdditionalText);
		btnAddAdditionalFile.addActionListener(this);
		// This runs after the button is created just above, and it reads the current rows to
		// decide whether adding is allowed.
		updateAddAdditionalButton();
		GridBagConstraints gbc_btnAddAdditionalFile = new GridBagConstraints();
		gbc_btnAddAdditionalFile.insets = new Insets(0, 0, 5, 5);
		gbc_btnAddAdditionalFile.gridx = 0;
		gbc_btnAddAdditionalFile.gridy = 0;
		fileRowsPanel.add(btnAddAdditionalFile, gbc_btnAddAdditionalFile);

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
		// The stop button is recreated, so its enabled state is taken from the players' real
		// status.
		btnStop.setEnabled( anyPlayerPlaying() );
		GridBagConstraints gbc_btnStop = new GridBagConstraints();
		gbc_btnStop.insets = new Insets(0, 0, 5, 5);
		gbc_btnStop.gridx = 3;
		gbc_btnStop.gridy = 0;
		fileRowsPanel.add(btnStop, gbc_btnStop);
		
		btnDonate = new JButton(donateLabelString);
		btnDonate.addActionListener(this);
		GridBagConstraints gbc_btnDonate = new GridBagConstraints();
		gbc_btnDonate.insets = new Insets(0, 0, 5, 5);
		gbc_btnDonate.gridx = 4;
		gbc_btnDonate.gridy = 0;
		fileRowsPanel.add(btnDonate, gbc_btnDonate);
		
		btnLatest = new JButton(latestVersionLabelString);
		btnLatest.addActionListener(this);
		GridBagConstraints gbc_btnLatest = new GridBagConstraints();
		gbc_btnLatest.insets = new Insets(0, 0, 5, 5);
		gbc_btnLatest.gridx = 5;
		gbc_btnLatest.gridy = 0;
		fileRowsPanel.add(btnLatest, gbc_btnLatest);
		
		// gain/offset column headers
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
						
		// Here i is the grid row and i-1 is the index in aafs, matching the "- 1" in findFileID.
		for ( int i=1; i<aafs.size()+1; i++ ) 
		{
			aaf = aafs.get(i-1);
			aaf.fileTextField = new JTextField();
			aaf.fileTextField.setEditable(false);
			if (hist.inShootoutSeries && hideResults)
				aaf.fileTextField.setText( generateShootoutFileTextField() );
			else
				aaf.fileTextField.setText( aaf.fileTextFieldText );
			aaf.fileTextField.setColumns(20);
			aaf.fileTextField.setMinimumSize(new Dimension(200, 26));
			aaf.fileTextField.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			GridBagConstraints gbc_fileTextField = new GridBagConstraints();
			gbc_fileTextField.insets = new Insets(0, 0, 0, 5);
			gbc_fileTextField.gridx = 0;
			gbc_fileTextField.gridy = i;
			gbc_fileTextField.fill = GridBagConstraints.BOTH;
			fileRowsPanel.add(aaf.fileTextField, gbc_fileTextField);
			
			// Labels are recomputed from position on every rebuild, so rows are relabelled after a
			// removal or a shuffle.
			aaf.labelString = generateLabelString(i-1);			
			aaf.btnFileLoadButton = new JButton();
			// A hidden shootout shows "-" on a disabled load button, so the label can't reveal
			// which file is in the row.
			if (hist.inShootoutSeries && hideResults)
			{
				aaf.btnFileLoadButton.setText( inShootoutFileButtonText );
				aaf.btnFileLoadButton.setEnabled(false);
			}
			else
				aaf.btnFileLoadButton.setText( aaf.labelString );
			aaf.btnFileLoadButton.addActionListener(this);
			GridBagConstraints gbc_btnFileLoadButton = new GridBagConstraints();
			gbc_btnFileLoadButton.insets = new Insets(0, 0, 0, 5);
			gbc_btnFileLoadButton.gridx = loadButtonFieldColumn;
			gbc_btnFileLoadButton.gridy = i;
			
			fileRowsPanel.add(aaf.btnFileLoadButton, gbc_btnFileLoadButton);
			
			JButton btnPlayButton = new JButton(playButtonText);
			btnPlayButton.addActionListener(this);
			GridBagConstraints gbc_btnPlayButton = new GridBagConstraints();
			gbc_btnPlayButton.insets = new Insets(0, 0, 0, 5);
			gbc_btnPlayButton.gridx = 3;
			gbc_btnPlayButton.gridy = i;
			fileRowsPanel.add(btnPlayButton, gbc_btnPlayButton);
			
			JButton btnChoose = new JButton(chooseButtonText);
			btnChoose.addActionListener(this);
			GridBagConstraints gbc_btnChoose = new GridBagConstraints();
			gbc_btnChoose.insets = new Insets(0, 0, 0, 5);
			gbc_btnChoose.gridx = 4;
			gbc_btnChoose.gridy = i;
			fileRowsPanel.add(btnChoose, gbc_btnChoose);
			
			aaf.btnRemove = new JButton(removeButtonText);
			if (hist.inShootoutSeries && hideResults)
				aaf.btnRemove.setEnabled(false);
			aaf.btnRemove.addActionListener(this);
			GridBagConstraints gbc_btnRemove = new GridBagConstraints();
			gbc_btnRemove.insets = new Insets(0, 0, 0, 5);
			gbc_btnRemove.gridx = 5;
			gbc_btnRemove.gridy = i;
			fileRowsPanel.add(aaf.btnRemove, gbc_btnRemove);
			
			// The spacer in column 6 separates the row buttons from the gain and offset fields.
			Component horizStrut2 = Box.createHorizontalStrut(20);
			horizStrut2.setPreferredSize(new Dimension(10, 0));
			GridBagConstraints gbc_horizStrut2 = new GridBagConstraints();
			gbc_horizStrut2.insets = new Insets(0, 0, 0, 5);
			gbc_horizStrut2.gridx = 6;
			gbc_horizStrut2.gridy = i;
			fileRowsPanel.add(horizStrut2, gbc_horizStrut2);

			aaf.txtdb = new JTextField();
			aaf.txtdb.setToolTipText(gainTooltipText);
			if (hist.inShootoutSeries && hideResults)
			{
				aaf.txtdb.setText( inShootoutGainText );
				aaf.txtdb.setEnabled( false );
			}
			else
				aaf.txtdb.setText( generateGainString(aaf.gain) );
			// Both number fields listen for Enter, the wheel, the arrow keys and focus changes,
			// and each of these leads to newGain or newOffset.
			aaf.txtdb.addActionListener(this);
			aaf.txtdb.addMouseWheelListener(this);
			aaf.txtdb.addKeyListener(this);
			aaf.txtdb.addFocusListener(this);
			aaf.txtdb.setMinimumSize(new Dimension(90, 26));
			aaf.txtdb.setHorizontalAlignment(SwingConstants.CENTER);
			GridBagConstraints gbc_txtdb = new GridBagConstraints();
			gbc_txtdb.insets = new Insets(0, 0, 0, 5);
			gbc_txtdb.gridx = gainFieldColumnIndex;
			gbc_txtdb.gridy = i;
			fileRowsPanel.add(aaf.txtdb, gbc_txtdb);
			aaf.txtdb.setColumns(5);

			aaf.txts = new JTextField();
			aaf.txts.setToolTipText(offsetTooltipText);
			if (hist.inShootoutSeries && hideResults)
			{
				aaf.txts.setText( inShootoutOffsetText );
				aaf.txts.setEnabled(false);				
			}
			else
				aaf.txts.setText( generateOffsetString(aaf.offsetSecs) );
			aaf.txts.addActionListener(this);
			aaf.txts.addMouseWheelListener(this);
			aaf.txts.addKeyListener(this);
			aaf.txts.addFocusListener(this);
			aaf.txts.setMinimumSize(new Dimension(90, 26));
			aaf.txts.setHorizontalAlignment(SwingConstants.CENTER);
			aaf.txts.setColumns(6);
			GridBagConstraints gbc_txts = new GridBagConstraints();
			gbc_txts.gridx = offsetFieldColumnIndex;
			gbc_txts.gridy = i;
			gbc_txts.insets = new Insets(0, 0, 0, 5);
			fileRowsPanel.add(aaf.txts, gbc_txts);		
		}
			
		// re-lock in default dimensions
		fileRowsPanel.setPreferredSize(null);
		fileHeaderPanel.setPreferredSize(null);
			
		// Refresh the display...
		revalidate();
		repaint();		// had to add to make textfield boxes show up
		
		resizeScrollPaneStuff(filesScrollPane.getWidth(), filesScrollPane.getVerticalScrollBar().isShowing());
	}
	
	/**
	 * For example, with 3 rows index 2 gives "C", but with 27 rows the same index gives "3".
	 */
	private String generateLabelString(int index)
	{
		// Letters A to Z are used while there are at most 26 rows. With more rows, every row
		// switches to its 1-based number.
		if (aafs.size() > 26)
			return String.valueOf(index + 1);
		else
			return String.valueOf((char)('A'+index));
	}
	
	/**
	 * Shows the linear gain in dBFS with two decimals and locale grouping.
	 */
	private String generateGainString( double g )
	{
		return String.format("%1$,.2f",AudioUtils.linearToDBFS(g));	
	}
	
	/**
	 * Three decimals show the offset in whole milliseconds, matching the rounding in newOffset.
	 */
	private String generateOffsetString( double o )
	{
		return String.format("%1$,.3f", o);		
	}
	
	/**
	 * Numbers the round in progress, which is one past the completed count.
	 */
	private String generateShootoutFileTextField()
	{
		return "(" + fileInShootoutString + " #" + (hist.shootoutsDone + 1) + ")";
	}
	
	// formats seconds as [h:]mm:ss.sss
	private String generateTimeValue(double secs)
	{
		// For example, 754.25 s gives 0 hours and 12 minutes, leaving 34.25 s, and formats as
		// "12:34.250" with the hour part left out.
		int hours = (int)Math.floor(secs / 60 / 60);
		int minutes = (int)Math.floor( (secs - hours*60*60) / 60);
		double seconds = Math.floor( ((secs - hours*60*60 - minutes*60)) * 1000) / 1000;
		return (hours != 0 ? String.format("%1$d:", hours) : "") + String.format("%1$02d:%2$.3f", minutes, seconds);
	}
	
	/**
	 * Runs when a player reaches the end of its media. The handler holds the row object, not an
	 * index, so it stays tied to its file through shuffles and removals.
	 */
	private class EOMHandler implements Runnable
	{
		ABXAudioFile aaf = null;
		public EOMHandler(ABXAudioFile a)
		{
			aaf = a;
		}
		
		public void run()
		{
			// With looping on it does nothing. Otherwise it stops the player explicitly, disables
			// the stop button once nothing is playing, and redraws the results.
			if (!loopOn)
			{
				aaf.player.stop();
				if (!anyPlayerPlaying())
					btnStop.setEnabled(false);
				updateResultData(false);
			}
		}
	}
	
	/**
	 * Only playable rows are checked, since other rows may have no player at all.
	 */
	private boolean anyPlayerPlaying()
	{
		for (int i=0; i<aafs.size(); i++)
			if ( aafs.get(i).readyToPlay )
				if (aafs.get(i).player.getStatus() == Status.PLAYING)
					return true;
		return false;
	}

	// Initializes the JavaFX toolkit, which the media players need, using a hidden frame.
	private static void initAndShowFakeGUIForJavaFXInit()
	{
		// The frame is never shown; it only holds the panel whose creation starts JavaFX.
		JFrame frame = new JFrame("FX");
		final JFXPanel fxPanel = new JFXPanel();
		frame.getContentPane().add(fxPanel);
		frame.setVisible(false);
		// initFX touches JavaFX objects, so it is queued onto the JavaFX thread instead of running
		// on the Swing thread.
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				initFX(fxPanel);
			}
		});
	}

	/**
	 * Gives the hidden panel an empty scene; nothing else is drawn in it.
	 */
	private static void initFX(JFXPanel fxPanel)
	{
		Scene scene = new Scene(new BorderPane());
		fxPanel.setScene(scene);
	}	
}
