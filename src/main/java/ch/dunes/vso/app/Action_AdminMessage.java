/*
 * Admin messages between clients, handled by one instance created when the class loads that holds
 * a message area shared by every received message. Sending opens a modal dialog prefilled with the
 * last sent text or a default text and lets the user pick a mode. On send, the mode index and text
 * go to the server object, and the text is then stored as the next default. Receiving appends a
 * time-stamped line to the shared area and shows that area in a new modal dialog, so each dialog
 * lists every message received since the class was loaded.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.util.TimeHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Dialog to enter admin message.
 */
public class Action_AdminMessage {
	
	/**
	 * Both static entry points delegate to this one instance, which lets received messages
	 * accumulate in a single area.
	 */
	private static Action_AdminMessage singleton = new Action_AdminMessage();
	
	/**
	 * Reused by every received-message dialog; each new dialog adds this same component, and Swing
	 * removes a component from its previous container when it is added to another.
	 */
	private HyperTextArea messageArea;
	
	private Action_AdminMessage() {
		messageArea = new HyperTextArea();
	}
	
	/**
	 * Sends an admin message for VSOClients.
	 * @param applicationFrame the parent frame
	 */
	public static void sendAdminMessage(VSOApplicationFrame applicationFrame) {
		singleton._sendAdminMessage(applicationFrame);
	}
	
	/**
	 * Receives an admin message and shows a dialog.
	 * @param applicationFrame the parent frame
	 * @param mode the mode
	 * @param message the message
	 */
	public static void receiveAdminMessage(VSOApplicationFrame applicationFrame, int mode, String message) {
		singleton._receiveAdminMessage(applicationFrame, mode, message);
	}
	
	private void _receiveAdminMessage(final VSOApplicationFrame applicationFrame, int mode, String message) {

		// The current time in bold, then the message and the trailing <l> tag, appended after all
		// earlier messages.
		String toAppend = "<b>" + TimeHelper.formatDate(System.currentTimeMillis()) + "</b> " + message + "<l>";
		messageArea.append(toAppend);
		
		// Modal, so the setVisible call at the end blocks the caller until OK disposes the dialog.
		final JDialog frame = new JDialog(applicationFrame, applicationFrame.getResourceString("RECEIVE_ADMIN_MESSAGE_FRAME"), true);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(messageArea);
		frame.setSize(400, 240);
		UIUtils.centerWindow(frame);
		// Focus and blinking start only once the window is actually shown.
		frame.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				frame.requestFocus();
				ComponentBlinker.doBlinking(messageArea, applicationFrame.getResourceString("NEW_MESSAGE"));
			}
		});
		
		JPanel modePanel = new JPanel(new BorderLayout());
		JButton okButton = UIUtils.getActionButton(new AbstractAction(applicationFrame.getResourceString("OK_BUTTON")) {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});
		modePanel.add(okButton, BorderLayout.EAST);
		modePanel.setBorder(new CompoundBorder(
				new SoloLineBorder(1, UIUtils.dunesGrayBorder),
				new EmptyBorder(4, 4, 4, 4)));
		frame.getContentPane().add(modePanel, BorderLayout.SOUTH);
		
		frame.setVisible(true);
	}

   	private void _sendAdminMessage(VSOApplicationFrame applicationFrame) {
		
   		// setup dialog
		String[] actions = {applicationFrame.getResourceString("CANCEL_ACTION"), applicationFrame.getResourceString("SEND_ACTION")};
		// Parallel to actions: Cancel yields -1 and Send yields 1 as the dialog's result.
		int values[] = {-1, 1};
		String title = applicationFrame.getResourceString("SEND_ADMIN_MESSAGE_DIALOG");
		JPanel insidePanel = new JPanel(new BorderLayout());
		JTextArea textArea = new JTextArea("");
		textArea.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new LineBorder(UIUtils.dunesGrayBorder)));
		textArea.setBackground(Color.white);
		textArea.setUI(new VMOTextAreaUI());
		textArea.setFont(VCOFonts.FIELD);
		textArea.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		
		// message mode
		JComboBox cbMode = new JComboBox(new String[]
		                                            	{ applicationFrame.getResourceString("MODE_INFO"),
		                                            	   applicationFrame.getResourceString("MODE_URGENT") });
		// Item order fixes the mode that is sent: getSelectedIndex below gives 0 for info and 1
		// for urgent.
		cbMode.setUI(new VCOComboBoxUI());
		cbMode.setRenderer(new VCOComboBoxRenderer());
		cbMode.setEditor(new VCOComboBoxEditor());
		// The grey line border is applied on every platform except macOS.
		if (!UIUtils.isMacOs()) {
			cbMode.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		}
		insidePanel.add(textArea);
		
		JPanel modePanel = new JPanel(new BorderLayout());
		JLabel label = new JLabel(applicationFrame.getResourceString("MODE_LABEL") + " - ");
		label.setFont(VCOFonts.FIELDLABEL);
		label.setForeground(VCOColors.FIELDLABEL);
		label.setUI(new VMOLabelUI());
		modePanel.add(label, BorderLayout.WEST);
		modePanel.add(cbMode);
		modePanel.setBorder(new CompoundBorder(
				new SoloLineBorder(1, UIUtils.dunesGrayBorder),
				new EmptyBorder(4, 4, 4, 4)));
		insidePanel.add(modePanel, BorderLayout.SOUTH);
		
		// set last message
		String val = applicationFrame.getApplication().getPreference("LAST_ADMIN_MESSAGE");
		// A missing or empty stored preference falls back to the default message text.
		if (val != null && val.length() > 0) {
			textArea.setText(val);
		} else {
			textArea.setText(applicationFrame.getResourceString("DEFAULT_ADMIN_MESSAGE"));
		}
		// Selecting everything lets typing replace the prefilled text in one step.
		textArea.selectAll();
		
		// show dialog
		DunesDialog2 dialog = new DunesDialog2(applicationFrame, true, actions, values);
		dialog.setInitialFocusOwner(textArea);
		dialog.setTitle(title);
		dialog.setContentComponent(insidePanel);
		dialog.setSize(400, 240);
		dialog.setHeaderText(applicationFrame.getResourceString("ENTER_MESSAGE"));
		UIUtils.centerWindow(dialog);
		dialog.setVisible(true);
		
		// finally send message
		int ret = dialog.resultValue;
		// The result is read after setVisible returns; any value other than -1, not only 1, leads
		// to a send.
		if (ret != -1) {
			String text = textArea.getText();
			int mode = cbMode.getSelectedIndex();
			try {
				applicationFrame.getServerDunesObject().sendAdminMessage(mode, text);
			} catch (Exception e) {
				applicationFrame.errorHandle(e);
			}
			
			// Stored even when sending threw, because the catch only reports the error; the next
			// send dialog then opens with this text.
			applicationFrame.getApplication().setPreference("LAST_ADMIN_MESSAGE", text);
		}
	}
}
