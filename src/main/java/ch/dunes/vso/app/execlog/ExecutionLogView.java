/*
 * Panel that shows the execution log entries of one element as formatted text, with buttons to
 * copy, mark and clear that log. setElement or setReference picks the factory and id, and refresh
 * reads the entries with getExecutionLog and renders each one as a timestamp, a one-letter
 * severity tag and escaped text. Button clicks reach clearLog, markLog and copyToClipboard through
 * actionPerformed; clearing and marking change the log held by the factory and then refresh, while
 * copying builds a plain-text form of the same lines. With no factory selected, the text area is
 * emptied and the buttons do nothing.
 */
package ch.dunes.vso.app.execlog;

import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.model.IModelObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.policy.PolicyCommandPanel;
import ch.dunes.vso.gui.VMATableHeader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Displays execution logs
 *
 */
@SuppressWarnings("serial")
public class ExecutionLogView
	extends JPanel
	implements ActionListener{
	
	/* ---------------------------------------------------------------------
	 * Object attributes
	 */
	
	/**
	 * Text area displaying execution log
	 */
	private HyperTextArea textArea;
	
	/* ---------------------------------------------------------------------
	 * Class attributes
	 */
	
	/**
	 * Localizator
	 */
	private static Localizator _localizator = new Localizator(PolicyCommandPanel.class.getClassLoader(), "ch/dunes/vso/app/execlog/ExecutionLogView");
	/**
	 * Date formatter
	 */
	private static DateFormat _date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/* ---------------------------------------------------------------------
	 * Current node
	 */
	
	private VSOFactoryClient currentFactory;
	/**
	 * Id whose log is read from currentFactory; it is null after setElement(null), and
	 * setReference may also leave it null.
	 */
	private String currentId;
	
	/* ---------------------------------------------------------------------
	 * Constructor
	 */
	
	public ExecutionLogView(){
		// The scrolling log fills CENTER and the header with its buttons goes NORTH.
		super(new BorderLayout());
		initialize();
	}
	
	/* ---------------------------------------------------------------------
	 * Object creation
	 */
	
	/**
	 * Init log view
	 */
	private void initialize(){
		this.setOpaque(false);
		
		// create text area with hyperlink support
		textArea = new HyperTextArea();
		textArea.setSelectionColor(VCOColors.TEXTAREA.SELECTION);
		textArea.setSelectedTextColor(VCOColors.TEXTAREA.TEXT_SELECTED);
		textArea.setEditable(false);
		textArea.setFocusable(true);
		textArea.setOpaque(false);
		// add scrollpane to it
		JScrollPane scroll = new JScrollPane(textArea);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		
		this.add(scroll, BorderLayout.CENTER);

		// access panel
		JPanel accessPanel = new JPanel(new BorderLayout());
		accessPanel.setOpaque(false);
		
		// The later setFont call wins, so the header uses the table header font, not the normal
		// text font.
		VMATableHeader cell = new VMATableHeader();
		cell.setFont(UIUtils.getNormalTextFont());
		cell.setText(_localizator.getResourceString("LOGS"));
		// Width 0 does no harm because BorderLayout.SOUTH stretches the cell to full width; only
		// the 18 px height counts.
		cell.setPreferredSize(new Dimension(0, 18));
		cell.setFont(VCOFonts.TABLEHEADER);
		accessPanel.add(cell, BorderLayout.SOUTH);
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setOpaque(false);
		// Each action command string must match one that actionPerformed checks, or the click is
		// ignored.
		JButton copyButton = UIUtils.getActionButton(_localizator.getResourceString("COPY_TO_PASTEBOARD"), "cmd.copy", "", this);
		buttonPanel.add(copyButton);
		JButton markButton = UIUtils.getActionButton(_localizator.getResourceString("MARK_LOG"), "cmd.mark", "", this);
		buttonPanel.add(markButton);
		JButton clearButton = UIUtils.getActionButton(_localizator.getResourceString("CLEAR_LOG"), "cmd.clear", "", this);
		buttonPanel.add(clearButton);

		accessPanel.add(buttonPanel, BorderLayout.EAST);
		
		this.add(accessPanel, BorderLayout.NORTH);
	}
	
	/* ---------------------------------------------------------------------
	 * Public API
	 */
	
	/**
	 * Clears log
	 */
	public void clearLog(){
		if (currentFactory != null){
			currentFactory.clearExecutionLog(currentId);
			refresh();
		}
	}
	
	/**
	 * Mark log
	 */
	public void markLog(){
		if (currentFactory != null){
			// The marker entry has the current time and severity -1, which matches no case in
			// refresh, so it shows as a "[?]" line of asterisks.
			ScriptingExecutionLog log = new ScriptingExecutionLog(currentId, System.currentTimeMillis(), -1, "*******************************************");
			currentFactory.pushExecutionLog(log);
			refresh();
		}
	}
	
	/**
	 * Copy to clipboard
	 */
	public void copyToClipboard(){
		if (currentFactory != null){
			// generate logs
			StringBuffer inside = new StringBuffer();
			if (currentFactory != null){
				String id = currentId;
				// A null result is treated as an empty log, so the clipboard then gets an empty
				// string.
				Collection _logs = currentFactory.getExecutionLog(id);
				Collection logs = null;
				// convert to vector to easy iteration
				if (_logs != null){
					logs = new Vector(_logs); 
				}else{
					logs = new Vector();
				}
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				// cal.getTime() returns a time instant, so the calendar's UTC zone has no effect
				// on the output; the time is printed in the default zone set on the shared static
				// formatter.
				_date.setTimeZone(TimeZone.getDefault());
				
				if (logs != null){
					Iterator iter = logs.iterator();
					while (iter.hasNext()){
						ScriptingExecutionLog pel = (ScriptingExecutionLog) iter.next();
						cal.setTimeInMillis(pel.getTimestamp());
						// An info entry with text "done" is copied as "[<time>] [I] done" followed
						// by a newline.
						inside.append("[" + _date.format(cal.getTime()) + "] ");
				
						// The clipboard text keeps the same entity escaping as the view, so "a<b"
						// is copied as "a&lt;b".
						String text = specialEncode(pel.getText());
						
						// Debug, info, warning and error map to D, I, W and E; any other value,
						// such as the -1 used by markLog, maps to "?".
						switch(pel.getSeverity()){
						case ScriptingExecutionLog.SEVERITY_DEBUG :
							inside.append("[D] ");
							inside.append(text + "\n");
							break;
						case ScriptingExecutionLog.SEVERITY_INFO :
							inside.append("[I] ");
							inside.append(text + "\n");
							break;
						case ScriptingExecutionLog.SEVERITY_WARNING :
							inside.append("[W] ");
							inside.append(text + "\n");
							break;
						case ScriptingExecutionLog.SEVERITY_ERROR :
							inside.append("[E] ");
							inside.append(text + "\n");
							break;
						default :
							inside.append("[?] ");
							inside.append(text + "\n");
							break;
						}
					}
				}
			}
			Transferable data = new StringSelection(inside.toString());
			// The clipboard owner is null, so this panel gets no notice when other content
			// replaces the copied text.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, null);
		}
	}
	
	/**
	 * Force refresh of view
	 */
	protected void refresh(){
		// convert logs to string
		
		StringBuffer inside = new StringBuffer();
		
		// With no factory, inside stays empty and setText below clears the area.
		if (currentFactory != null){
			String id = currentId;
			Collection _logs = currentFactory.getExecutionLog(id);
			Collection logs = null;
			// convert to vector to easy iteration
			if (_logs != null){
				logs = new Vector(_logs); 
			}else{
				logs = new Vector();
			}
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			_date.setTimeZone(TimeZone.getDefault());
			
			if (logs != null){
				Iterator iter = logs.iterator();
				while (iter.hasNext()){
					ScriptingExecutionLog pel = (ScriptingExecutionLog) iter.next();
					cal.setTimeInMillis(pel.getTimestamp());
					// Same line layout as the clipboard copy, but tags and the timestamp are
					// wrapped in bold, and the message style depends on severity.
					inside.append("<b>[" + _date.format(cal.getTime()) + "]</b> ");
			
					String text = specialEncode(pel.getText());
					
					switch(pel.getSeverity()){
					case ScriptingExecutionLog.SEVERITY_DEBUG :
						inside.append("<b>[D]</b> ");
						inside.append("<i>" + text + "</i>\n");
						break;
					case ScriptingExecutionLog.SEVERITY_INFO :
						inside.append("<b>[I]</b> ");
						inside.append("" + text + "\n");
						break;
					case ScriptingExecutionLog.SEVERITY_WARNING :
						inside.append("<b>[W]</b> ");
						inside.append("<b>" + text + "</b>\n");
						break;
					case ScriptingExecutionLog.SEVERITY_ERROR :
						inside.append("<b>[E]</b> ");
						inside.append("<E>" + text + "</E>\n");
						break;
					default :
						inside.append("<b>[?]</b> ");
						inside.append("" + text + "\n");
						break;
					}
				}
			}
		}
		// The whole content is replaced on each call, so every refresh rebuilds all entries.
		textArea.setText(inside.toString());
	}
	
	/**
	 * Encodes reserved html characters
	 */
	private String specialEncode(String text){
		// Null text passes through unchanged and is then appended as the word "null". For example,
		// "a<b&c" becomes "a&lt;b&amp;c"; quotes are not escaped.
		if (text != null){
			// replace reserved caracters, ampersand first so entities are not encoded twice
			text = text.replaceAll("&", "&amp;");
			// Because "&" has already been replaced, the ampersands in the entities added here and
			// on the next line are not encoded a second time.
			text = text.replaceAll(">", "&gt;");
			text = text.replaceAll("<", "&lt;");
		}
		return text;
	}
	
	/**
	 * Asks to display execution result for given object
	 * 
	 * @param object The model object whose execution results should be displayed. Pass null to clear panel.
	 */
	public void setElement(IModelObject object){
		if (object != null){
			// The object's factory must be a VSOFactoryClient, otherwise this cast throws
			// ClassCastException.
			currentFactory = (VSOFactoryClient) object.getFactory();
			currentId = object.getId();
		}else{
			currentFactory = null;
			currentId = null;
		}
		refresh();
	}
	
	/**
	 * No null checks are made; a null factory gives an empty view, and the buttons then do
	 * nothing.
	 */
	public void setReference(VSOFactoryClient factory, String id){
		currentFactory = factory;
		currentId = id;
		refresh();
	}

	/* ---------------------------------------------------------------------
	 * ActionListener interface implementation
	 */
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands other than the three button commands are ignored.
		String cmd = e.getActionCommand();
		// clear
		if (cmd.equals("cmd.clear")){
			clearLog();
		}else if (cmd.equals("cmd.mark")){
			markLog();
		}else if (cmd.equals("cmd.copy")){
			copyToClipboard();
		}
	}
}
