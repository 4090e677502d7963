/*
 * Shows a fixed "Uneditable" label with a small round info button on its left, as an Editor whose
 * value never changes. Whatever setEditorValue receives is kept only so that a click on the button
 * can show its text in a popup StickerWindow. getEditorValue always returns null, and the edit,
 * setup and selection calls do nothing. Action listeners are kept in their own list and are told
 * only through explicit fireActionPerformed calls, never by the info button.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.StickerWindow;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.type.TypeQualifierValue;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicButtonUI;

@SuppressWarnings("serial")
public class UneditableEditor extends JPanel implements Editor {
	private JButton infoButton;
	/**
	 * Last value given to setEditorValue; only showInfo reads it, and shows a placeholder text
	 * when it is null.
	 */
	private Object infoElement;
	
	public UneditableEditor() {
		super(new BorderLayout());
		JLabel label = new JLabel();
		label.setText("Uneditable");
		label.setUI(new VMOLabelUI());
		label.setFont(VCOFonts.FIELD_DISABLED);
		label.setForeground(VCOColors.FIELDTEXT_DISABLED);
		add(label);
		
		setOpaque(false);
		
		infoButton = new JButton("i");
		infoButton.setRolloverEnabled(true);
		infoButton.setUI(new RoundedButtonUI(1));
		infoButton.setBorder(null);
		infoButton.setOpaque(false);
		infoButton.setToolTipText("info");
		infoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showInfo();
			}
		});
		
		add(infoButton, BorderLayout.WEST);
	}

	public void setEditorValue(Object val) {
		infoElement = val;
	}

	public Object getEditorValue() {
		return null;
	}

	public void endEdition() {
	}

	/**
	 * Returns this same panel on every call; a selected row turns opaque so the selection colour
	 * gets painted, otherwise it stays transparent and the container's background shows through.
	 */
	public JComponent getComponent(boolean editableMode, boolean isSelected) {
		if (isSelected) {
			setOpaque(true);
			setBackground(UIUtils.dunesBlueSelection);
		} else {
			setOpaque(false);
		}
		return this;
	}

	public int clickCount() {
		return 0;
	}

	public void setEditable(boolean f) {
	}
	
	protected EventListenerList listenerList = new EventListenerList();
	protected String actionCommand;

	public void setActionCommand(final String val) {
		actionCommand = val;
	}
	
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}
	
	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/**
	 * Walks the listener array backwards in class/listener pairs, so the most recently added
	 * ActionListener hears first; all of them receive one shared event carrying the current
	 * actionCommand.
	 */
	public void fireActionPerformed() {
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(ae);
			}
		}
	}

	public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
	}

	public void revalidateEditor() {
	}

	public void selectAll() {
	}
	
	
	protected void showInfo() {
		StickerWindow win = new StickerWindow(this, true);
		// Starts one editor height right of and below the panel's top-left corner, then converts
		// to screen coordinates, so the popup opens just off the editor.
		Point p = new Point(getHeight(), getHeight());
		SwingUtilities.convertPointToScreen(p, this);
		win.getContentPane().setBackground(UIUtils.dunesControlBackground);
		String txt = "<<null>>";
		if (infoElement != null)
			txt = infoElement.toString();
		int nbChar = 120;
		// txt.length() / nbChar is integer division, so breaks start only at 240 characters. For a
		// 250-character text nbStep is 2, and the loop inserts three newlines at offsets 0, 120
		// and 240 of the growing buffer; texts of 120 to 239 characters stay on one line.
		double nbStep = Math.floor(txt.length() / nbChar);
		if (nbStep > 1) {
			StringBuffer buffer = new StringBuffer(txt);
			for (int i=0; i < (int)nbStep + 1; i++) {
				buffer.insert(i * nbChar, '\n');
			}
			txt = buffer.toString();
		}
		win.show(p.x, p.y, "String content", txt);
		// Repaints the editor once the popup is closed.
		win.addWindowListener(new WindowAdapter() {  
			public void windowClosing(WindowEvent e) {
				UneditableEditor.this.repaint();
			}
		});
	}
	
	
	/**
	 * Paints a button as a filled grey circle, outlined on rollover, with a drawn glyph chosen by
	 * type: 1 gives the i used by the info button, 2 gives a cross.
	 */
	private class RoundedButtonUI extends BasicButtonUI {
		private Rectangle viewRect = new Rectangle();
		private int type = 0;
		private Color baseColor = new Color(175, 175, 175);
		private Color backColor = ColorHelper.colorAddingBrightness(baseColor, -0.1f);
		private Color highColor = ColorHelper.colorAddingBrightness(baseColor, 0.20f);
		
		public RoundedButtonUI(int t) {
			type = t;
		}
		
		public void paint(Graphics g, JComponent c) {
			AbstractButton b = (AbstractButton) c;
			ButtonModel model = b.getModel();
			// Boolean.getBoolean is true only when that system property is set to "true", ignoring
			// case.
			if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) 
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			Insets i = c.getInsets();
			// Leaves a 2-pixel margin inside the insets, plus 3 more pixels on the right and
			// bottom; with zero insets on an 18-pixel button the oval starts at 2 and is 18 - 2 -
			// 3 = 13 pixels wide.
			viewRect.x = i.left + 2;
			viewRect.y = i.top + 2;
			viewRect.width = c.getWidth() - (i.right + viewRect.x) - 3;
			viewRect.height = c.getHeight() - (i.bottom + viewRect.y) - 3;
			
			if (model.isEnabled()) {
				if (model.isPressed()) {
					g.setColor(highColor);
					g.fillOval(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
				} else {
					g.setColor(backColor);
					g.fillOval(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
				}
				
				if (model.isRollover()) {
					((Graphics2D)g).setStroke(new BasicStroke(1.5f));
					g.setColor(highColor);
					g.drawOval(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
					((Graphics2D)g).setStroke(new BasicStroke(1.f));
				}
				
				if (type == 1) {
					if (model.isPressed()) {
						g.setColor(baseColor);
					} else {
						g.setColor(highColor);
					}
					
					// Draws a thick dot, a stem of s pixels below it and one-pixel serifs at the
					// stem's top and bottom, forming an i.
					int s = 3;
					int x = viewRect.x + (UIUtils.isMacOs() ? 7 : 6);
					int y = viewRect.y + (UIUtils.isMacOs() ? 2 : 2);
					((Graphics2D)g).setStroke(new BasicStroke(2.5f));
					((Graphics2D)g).drawLine(x, y, x, y+1);
					((Graphics2D)g).setStroke(new BasicStroke(2.f));
					((Graphics2D)g).drawLine(x, y+4, x, y+4+s);
					
					((Graphics2D)g).setStroke(new BasicStroke(1.f));
					((Graphics2D)g).drawLine(x-1, y+4, x+1, y+4);
					((Graphics2D)g).drawLine(x-1, y+5+s, x+1, y+5+s);
				}
				
				if (type == 2) {
					if (model.isPressed()) {
						g.setColor(baseColor);
					} else {
						g.setColor(highColor);
					}
					
					// Two 2-pixel diagonals, from (x, y) to (x+s, y+s) and across, form a cross;
					// size and offsets differ on macOS.
					int s = UIUtils.isMacOs() ? 4 : 5;
					int x = viewRect.x + (UIUtils.isMacOs() ? 5 : 4);
					int y = viewRect.y + (UIUtils.isMacOs() ? 4 : 3);
					((Graphics2D)g).setStroke(new BasicStroke(2.f));
					((Graphics2D)g).drawLine(x, y, x+s, y+s);
					g.drawLine(x, y+s, x+s, y);
					
					((Graphics2D)g).setStroke(new BasicStroke(1.f));
				}
			}
			
			// Resets the hint so the same Graphics draws later content with default settings.
			if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) 
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
		}
		
		public Dimension getPreferredSize(JComponent c) {
			return new Dimension(18, 18);
		}
	}
}
