/*
 * A borderless splash window that shows a wrapped message, a short status label and an
 * indeterminate progress bar while a long task runs. The static showProgress and stopProgress
 * methods drive one shared instance. showProgress fills the texts, then sizes and shows the window
 * from a new thread. That thread starts a FieldBlinker, which repaints the bar every 100 ms until
 * endProgress clears its running flag and disposes the window. The shared window is kept after
 * dispose and can be shown again.
 */
package ch.dunes.gui;

import ch.dunes.gui.plaf.DunesAltProgressBarUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ProgressWindow extends JWindow {

	private JTextArea infoArea = null;
	private JLabel infoField = null;
	
	/**
	 * Created lazily, under the class lock, by getSharedProgressWindow.
	 */
	private static ProgressWindow _shared = null;
	private long estimatedTime = 10000;
	private Color currentColor = null;
	private Color startColor = UIUtils.dunesControlBorder;
	
	private JProgressBar progress = null;	
	private Date startDate = null;	
	
	/**
	 * Loaded while fields are initialised, before createUI runs. It may be null, which createUI
	 * checks before using it.
	 */
	private ImageIcon backgroundImage = UIUtils.getIconImage(this, "/ch/dunes/gui/resources/images/ProgressBackground.gif");
	private ImageIcon fieldImage = null;
	
	/**
	 * One blinker per start and stop cycle; endProgress replaces it with a fresh one. Its running
	 * flag stops startProgress from launching a second repaint thread.
	 */
	private FieldBlinker _blinker = new FieldBlinker();
	
	private static boolean dontDisplay = false;
	
	/*************************************/
	/* PUBLIC INTERFACE                  */
	/*************************************/
	public synchronized static ProgressWindow getSharedProgressWindow() {
		if (_shared == null) {
			_shared = new ProgressWindow();
		}
		return _shared;
	}
	
	public ProgressWindow() {
		createUI();
	}

	public void setMainText(String mainText) {
		infoArea.setText(mainText);		
	}
	
	public static void showProgress(final long estimated, final String mainText, final String fieldText) {
		// The texts are set on the caller's thread. Only the display work below runs on the new
		// thread.
		getSharedProgressWindow().setValues(estimated, mainText, fieldText);
		Thread progressDisplayer = new Thread(new Runnable() {
			public void run() {
				dontDisplay = false;
				// The fixed size replaces the size chosen by pack in the constructor.
				getSharedProgressWindow().setSize(302,152);
				getSharedProgressWindow().startProgress();
				dontDisplay = true;
			}
		}, "Progress Window");
		progressDisplayer.start();
	}
	
	public static void stopProgress() {
		getSharedProgressWindow().endProgress();
	}
	
	/*************************************/
	/* INTERNAL METHODS                  */
	/*************************************/	
	private void createUI() {
		// Info Area
		infoArea = new JTextArea("");
		infoArea.setBorder(new EmptyBorder(8, 8, 8, 8));
		infoArea.setOpaque(false);
		infoArea.setFont(UIUtils.getNormalTextFont());
		infoArea.setWrapStyleWord(true);
		infoArea.setLineWrap(true);
		infoArea.setEditable(false);
		infoArea.setForeground(UIUtils.dunesControlBorder);
		infoField = new JLabel("", fieldImage, JLabel.LEFT);
		infoField.setVerticalTextPosition(JLabel.CENTER);
		infoField.setHorizontalTextPosition(JLabel.CENTER);
		infoField.setBorder(new EmptyBorder(4, 8, 4, 8));
		infoField.setFont(UIUtils.getNormalTextFont());
		infoField.setOpaque(true);
		infoField.setBackground(UIUtils.dunesControlBackground);
		
		// Image
		JPanel imageContainer = new JPanel();
		imageContainer.setBorder(new EmptyBorder(8, 8, 8, 8));
		imageContainer.setOpaque(false);
		imageContainer.setMinimumSize(new Dimension(150, 10000));
		imageContainer.setPreferredSize(new Dimension(150, 150));
		
		// Backer
		ImagePanel backer = new ImagePanel(new BorderLayout());
		if (backgroundImage != null) {
			backer.setBackImage(backgroundImage.getImage());
		}
		
		// Bottom Panel
		progress = new JProgressBar(0, 100);
		progress.setUI(new DunesAltProgressBarUI());
		progress.setBorder(new LineBorder(UIUtils.dunesControlBorder, 8));
		progress.setForeground(UIUtils.dunesSelectionColor);
		progress.setBackground(UIUtils.dunesControlBackground);
		// The bar animates on its own, so nothing ever sets its value; the blinker only repaints
		// it.
		progress.setIndeterminate(true);
		JPanel statusContainer = new JPanel(new BorderLayout());
		statusContainer.setOpaque(false);		
		statusContainer.add(infoField, BorderLayout.WEST);		
		statusContainer.add(progress);
				
		backer.add(imageContainer, BorderLayout.WEST);		
		backer.add(infoArea, BorderLayout.CENTER);		
		backer.add(statusContainer, BorderLayout.SOUTH);
		
		BevelBorder bb = new BevelBorder(BevelBorder.RAISED, new Color(152, 152, 152), new Color(102, 102, 102));
		LineBorder lb = new LineBorder(Color.black, 2);
		CompoundBorder cb = new CompoundBorder(lb, bb);
		backer.setBorder(new LineBorder(UIUtils.dunesControlBorder, 3));
		backer.setBackground(new Color(100, 102, 100));
		backer.setOpaque(false);
				
		getContentPane().add(backer, BorderLayout.CENTER);
		pack();
		// Centres the window at its packed size, since pack is overridden to recentre as well.
		UIUtils.centerWindow(this);
	}
		
	public void setValues(long estimated, String mainText, String fieldText) {
		infoArea.setText(mainText);
		estimatedTime = estimated;
		infoField.setText(fieldText);
	}
	
	public void pack() {
		super.pack();		
		UIUtils.centerWindow(this);
	}
	
	public void startProgress() {
		infoField.setForeground(UIUtils.dunesGrayText);
		show();
		repaint();
		// The start time and the blinker thread are set only when no blinker is running, so a
		// second startProgress keeps the first start time and the single thread.
		if (!_blinker.running) {
			startDate = new Date();
			_blinker.running = true;
			new Thread(_blinker).start();
		}
	}
		
	public void endProgress() {
		dontDisplay = true;
		// The blinker loop ends once its current sleep finishes, up to 100 ms after this call.
		_blinker.running = false;
		_blinker = new FieldBlinker();
		// Releases the native window. A later show rebuilds it, which is how the shared instance
		// is reused.
		dispose();
	}
	
	/**
	 * Both arguments are ignored; each tick just repaints the bar.
	 */
	public void _doThreadJob(int current, int max) {
		progress.repaint();		
	}
	
	/**
	 * Test main
	 */
	public static void main(String args[]) {
		// The estimate is 2000 ms, but the window stays up for the 20-second sleep below, until
		// stopProgress.
		ProgressWindow.showProgress(2000, "This is a sample progress panel with a large text info to test the wraping", "loading...");
		try {
			Thread.sleep(20000);
		} catch (InterruptedException ie) {}
		ProgressWindow.stopProgress();
		System.exit(0);
	}

	public class FieldBlinker implements Runnable {
		public boolean running = false;
		private int current = 0;
		private int max = 100;
		public FieldBlinker() {
		}
		public void run() {
			// The thread sets the flag itself as well, so the loop runs even when the blinker is
			// started directly.
			running = true;
			while (running) {
				try {
					// current grows without bound and max never changes; neither affects the
					// repaint.
					current++;
					_doThreadJob(current, max);
					Thread.sleep(100);					
				} catch (InterruptedException ie) {
					// Interrupting the thread ends the loop in the same way that endProgress does.
					running = false;
				}
			}
		}
	}	
}
