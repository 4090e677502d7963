package ch.dunes.gui.application;

import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOProgressBarUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Modal, undecorated dialog that runs a WaitingProcess on a worker thread once the dialog opens,
 * and closes itself when the process ends.
 */
public class WaitingDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	
	private static Localizator _localizator = new Localizator(WaitingDialog.class.getClassLoader(), "ch/dunes/gui/application/EditionPane");

	private ProcessExecutionThread statusChecker;
	
	private JLabel 			headerLabel;
	private JProgressBar 	progressBar;
	private HyperTextArea 	infoArea;
	
	private WaitingProcess 	process;
	private WaitingToken	token;
	
	private Object			executionResult;
	private Throwable		executionError;
	
	
	/**
	 * Creates a new WaitingDialog for use with the <code>Dialog</code> specified as a parent.
	 * @param parent The parent Dialog
	 */
	public WaitingDialog(Dialog parent)
	{
		super(parent, true);
		init();
	}
	
	/**
	 * Creates a new WaitingDialog for use with the <code>Frame</code> specified as a parent.
	 * @param parent The parent Frame
	 */
	public WaitingDialog(Frame parent)
	{
		super(parent, true);
		init();
	}
	
	/**
	 * Creates a new WaitingDialog for use with a <code>Window</code> that is neither a Dialog nor a Frame.
	 * @param parent The parent Window
	 */
	private WaitingDialog(Window parent)
	{
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);
		init();
	}
	
	/**
	 * Initialize this object.
	 */
	private void init()
	{
		setTitle(_localizator.getResourceString("TITLE"));
		// The user cannot close the dialog while the process runs; only notifyFinished() disposes
		// it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		initialize();
		
		// Install a window listener
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e) 
			{
				// windowOpened may fire again after the dialog has opened once, so the process is
				// started only on the first call.
				if (statusChecker == null)
				{
					// Start the execution
					startup();
				}
			}
		});
	}
	
	/**
	 * Launch the process execution
	 */
	protected void startup()
	{
		// Must run after initialize(), because the token wraps progressBar and infoArea. It is
		// created before the thread starts, so execute() never sees a null token.
		token = new WaitingToken(progressBar, infoArea);
		
		// Start the execution
		statusChecker = new ProcessExecutionThread();
		statusChecker.start();
	}

    /**
     * This method initializes this
     */
    private void initialize() 
    {
    	getContentPane().setLayout(new BorderLayout());
    	getContentPane().setBackground(VCOColors.POPUP.BACKGROUND);
    	setUndecorated(true);
		
		JPanel global = new JPanel(new BorderLayout());
    	global.setBorder(BorderFactory.createLineBorder(VCOColors.POPUP.DARKBORDER, 1));
    	global.setOpaque(false);
		getContentPane().add(global, BorderLayout.CENTER);
		
		global.add(createCenterPane(), BorderLayout.CENTER);
		global.add(createProgressBarComponent(), BorderLayout.SOUTH);
		
		// Add applicaton icon if possible
		addApplicationIcon(global, BorderLayout.WEST);
    }

	/**
	 * Application is reached by reflection, and any failure there is swallowed. The fallbacks are
	 * the icon named by the system property, then a blank 48x48 tinted label. If the property is
	 * set but the icon is not found, nothing is added.
	 */
	private void addApplicationIcon(Container panel, Object constraint)
	{
		boolean iconSet = false;
		
		// Try to get the large icon of the default application
		try
		{
			Class<?> appC = Class.forName("ch.dunes.gui.application.Application");
			if(appC != null)
			{
				Method m = appC.getMethod("getDefaultApplication", (Class<?>[])null);
				// getDefaultApplication is called with appC as the receiver, which is ignored for
				// a static method.
				Object app = m.invoke(appC, (Object[]) null);
				
				m = app.getClass().getMethod("getLargeIcon", (Class[])null);
				Object i = m.invoke(app, (Object[]) null);
				
				if(i instanceof Icon)
				{
					JLabel iconLabel = new JLabel((Icon)i);
					iconLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, VCOColors.POPUP.DARKBORDER));
					panel.add(iconLabel, constraint);
					
					Color c = UIManager.getColor("ch.dunes.application.color");
					if(c != null)
					{
						iconLabel.setOpaque(true);
						iconLabel.setBackground(c);
					}
					
					iconSet = true;
				}
			}
		}
		catch (Exception e) { }
		
		if(!iconSet)
		{
			// Try to find an iconName within the properties
			String iName = System.getProperty("ch.dunes.ProcessDialog.iconName");
			if(iName != null)
			{
				ImageIcon ii = UIUtils.getIconImage(this, iName);
				if(ii != null)
				{
					JLabel iconLabel = new JLabel(ii);
					panel.add(iconLabel, constraint);
					
					Color c = UIManager.getColor("ch.dunes.application.color");
					if(c != null)
					{
						iconLabel.setOpaque(true);
						iconLabel.setBackground(c);
					}
					
					iconSet = true;
				}
			}
			else
			{
				JLabel iconLabel = new JLabel("");
				panel.add(iconLabel, constraint);
				iconLabel.setPreferredSize(new Dimension(48, 48));
				
				Color c = UIManager.getColor("ch.dunes.application.color");
				if(c != null)
				{
					iconLabel.setOpaque(true);
					iconLabel.setBackground(c);
				}
				
				iconSet = true;
			}
		}
	}
	
	private JComponent createCenterPane()
	{
		JPanel center = new JPanel(new BorderLayout());
		center.setOpaque(false);
		
		infoArea = new HyperTextArea();
		infoArea.setBorder(new EmptyBorder(0, 8, 4, 8));
		infoArea.setOpaque(false);
		// Fixes the height of the info area at 40 pixels. The BorderLayout centre still stretches
		// its width.
		infoArea.setPreferredSize(new Dimension(48, 40));
		
	    infoArea.setForeground(VCOColors.POPUP.DESCRIPTION);
	    infoArea.setFont(VCOFonts.PROCESSTEXT);
	    
		center.add(infoArea);
		
		// A single space, not an empty string, so the label keeps one line of height when packed.
		headerLabel = new JLabel(" ");
		headerLabel.setOpaque(false);
		headerLabel.setForeground(VCOColors.POPUP.TITLE);
		headerLabel.setFont(VCOFonts.PROCESSTITLE);
		headerLabel.setOpaque(false);
		headerLabel.setBorder(new EmptyBorder(8, 8, 8, 8));
		headerLabel.setUI(new VMOLabelUI());
		
		center.add(headerLabel, BorderLayout.NORTH);
		
		return center;
	}
	
	private JComponent createProgressBarComponent()
	{
		progressBar = new JProgressBar(SwingConstants.HORIZONTAL);
		progressBar.setIndeterminate(true);
		// The range 0..1000 only applies once the bar is made determinate.
		progressBar.setMaximum(1000);
		progressBar.setMinimum(0);
 
		Border out = new SoloLineBorder(1 , VCOColors.POPUP.DARKBORDER);
		Border in = new EmptyBorder(0, 0, 0, 0);
		progressBar.setBorder(new CompoundBorder(out, in));
		progressBar.setForeground(Color.ORANGE);
		progressBar.setBackground(new Color(0x132c3f));
		
		JPanel panel = new JPanel(new GridLayout(1, 1));
		panel.add(progressBar);
		panel.setOpaque(false);
		progressBar.setUI(new VCOProgressBarUI());
		
		return panel;
	}
	
	/**
	 * This method is called when the execution thread has finished.
	 */
	protected void notifyFinished()
	{
		dispose();
	}
	
	
	/** Classe qui permet de gérer le status du processus en cours */
	private class ProcessExecutionThread extends Thread
	{
		boolean running = true;
		
		ProcessExecutionThread()
		{
			super("Waiting execution");
			setPriority(Thread.NORM_PRIORITY+1);
		}
		
		public void stopChecking()
		{
			running = false;
		}
		
		public void run()
		{
			// Execute the process
			if (running)
			{
				try
				{
					// Runs off the event thread. The token updates the progress bar and info area
					// from here.
					executionResult = process.execute(token);
				}
				catch (Throwable e)
				{
					// Any Throwable is kept so that executeProcess can rethrow it on the caller's
					// thread.
					executionError = e;
				}
			}
			
			running = false;
			// Disposing the modal dialog is what releases the blocked setVisible(true) in
			// executeProcess.
			notifyFinished();
		}
	}
	
	/**
	 * A null owner falls back to the focused window. A null process is rejected before any dialog
	 * is built.
	 */
	protected static WaitingDialog createWaitingDialog(Window w, String title, String header, WaitingProcess process)
	{
		if (w == null)
			w = UIUtils.getFocusedWindow();
		
		if (process == null)
			throw new NullPointerException("Process cannot be null");

		WaitingDialog dialog = null;
		if (w instanceof Dialog)
			dialog = new WaitingDialog((Dialog) w);
		else if (w == null || w instanceof Frame)
			dialog = new WaitingDialog((Frame) w);
		else
			dialog = new WaitingDialog(w);
		
		// Replaces the localized TITLE set in init(). The dialog is undecorated, so this title has
		// no title bar to appear in.
		dialog.setTitle(title);
		dialog.headerLabel.setText(header );
		
		dialog.process = process;
		dialog.pack();
		Dimension size = dialog.getSize();
		// Adds 32 pixels of margin, with 350 as the minimum. A packed width of 300 becomes 332 and
		// is then raised to 350; a width of 400 becomes 432.
		size.width += 32;
		
		if (size.width < 350)
			size.width = 350;
		
		dialog.setSize(size);
		UIUtils.centerWindow(dialog);
		return dialog;
	}

	/**
	 * Execute a process and return the result when finished. Method returns when finished.
	 * @param owner The owner dialog
	 * @param process The process to execute
	 * @param title The title of the process
	 * @param header The header of the process
	 * @return The result, a correct <code>Object</code>
	 * @throws Throwable Any throwable got from the execution
	 */
	public static Object executeProcess(Window owner, WaitingProcess process, String title, String header) throws Throwable
	{
		WaitingDialog dialog = createWaitingDialog(owner, title, header, process);
		// Blocks until the worker thread disposes the dialog, because the dialog is modal. The
		// result fields are read only after that.
		dialog.setVisible(true);
		
		// An error takes precedence, so the result is discarded whenever the process threw.
		if (dialog.executionError != null)
			throw dialog.executionError;
		
		return dialog.executionResult;
	}
	
	/**
	 * Execute a process and return the result when finished. Method returns when finished.
	 * @param owner The owner dialog
	 * @param process The process to execute
	 * @param title The title of the process
	 * @param header The header of the process
	 * @return The result, a correct <code>Object</code>
	 * @throws Throwable Any throwable got from the execution
	 */
	public static Object executeProcess(Component owner, WaitingProcess process, String title, String header) throws Throwable
	{
		// Resolves the Window that contains the component, then delegates to the Window overload.
		Window w = UIUtils.getParentWindow(owner);
		return executeProcess(w, process, title, header);
	}
	
	/* Test code */
	
	private static void testLaunch()
	{
		WaitingProcess p = new WaitingProcess()
		{
			public Object execute(WaitingToken token) throws Exception
			{
				System.out.println("Starting...");
				try
				{
					for (int i = 0; i < 100; i++)
					{
						token.setProgress(-1, "State : " + i);
						Thread.sleep(2000);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				return "Success";
			}
		};
		
		try
		{
			Object ret = executeProcess(null, p, "Ceci est un titre", "And this is an header");
			System.out.println("Result : " + ret);
		}
		catch (Throwable e)
		{
			System.err.println("ERROR : " + e);
		}
	}

	private static void testLaunchWithError()
	{
		WaitingProcess p = new WaitingProcess()
		{
			public Object execute(WaitingToken token) throws Exception
			{
				try
				{
					for (int i = 0; i < 10; i++)
					{
						Thread.sleep(500);
						token.setProgress(i * 10, "State : " + i);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				throw new IOException("Fake error");
			}
		};
		
		try
		{
			Object ret = executeProcess(null, p, "Ceci est un titre", "And this is an header");
			System.out.println("Result : " + ret);
		}
		catch (Throwable e)
		{
			System.err.println("ERROR : " + e);
		}
	}

	public static void main(String[] args)
	{
		JFrame frame = new JFrame("Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JButton button1 = new JButton("START");
		button1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				testLaunch();
			}
		});
		
		JButton button2 = new JButton("START (error)");
		button2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				testLaunchWithError();
			}
		});
		
		JPanel panel = new JPanel(new FlowLayout());
		panel.add(button1);
		panel.add(button2);
		
		frame.getContentPane().add(panel);
		frame.setBounds(100, 100, 320, 200);
		frame.setVisible(true);
	}
}
