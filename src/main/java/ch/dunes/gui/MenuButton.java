/*
 * A RolloverButton whose right 16 px, reserved by its EmptyBorder, work as a drop-down zone.
 * paintComponent draws an arrow there and, on rollover, a two-tone separator. processMouseEvent
 * sends presses inside the zone to popupMenuButton, which shows popupMenu under that corner,
 * shifted back onto the screen when needed. Presses elsewhere get ordinary button handling and
 * fire its ActionListeners. Items and listeners added before setPopupMenu stay on the replaced
 * popup.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuListener;

/**
 * A MenuButton is a RolloverButton that raises a popup menu when pressed.
 * This button has a nice border.
 */
public class MenuButton extends RolloverButton {
	private JPopupMenu popupMenu = null;
	private JMenu mainMenu = null;
	private String buttonName = "";
	/**
	 * A single shared instance paints the arrow for every button; it holds no per-button state.
	 */
	static private Icon _arrowIcon = new MenuArrowIcon();


	/**
	 * Constructor
	 */
	public MenuButton() {
		super();
		createUI();
	}

	/**
	 * Constructor with specifying the action
	 *
	 * @param a the action performed when the button is pressed.
	 */
	public MenuButton(Action a) {
		super(a);
		createUI();
	}

	/**
	 * Constructor with specifying the text and the Icon of the button.
	 *
	 * @param text  the text header of the button.
	 * @param icon  the icon of the button.
	 */
	public MenuButton(String text, Icon icon) {
		super(text, icon);
		createUI();
	}

	/**
	 * Create the GUI.
	 */
	private void createUI() {
		Icon arrow = new MenuArrowIcon();
		// The 16 px right inset is the drop-down zone that paintComponent, isDropdownZone and
		// popupMenuButton all find through getInsets().right.
		setBorder(new EmptyBorder(4,3,3,16));
		setIcon(null);
		setOpaque(false);
		setHorizontalAlignment(SwingConstants.RIGHT);
		setHorizontalTextPosition(SwingConstants.LEADING);
		setMargin(new Insets(1,1,1,16));
		// Must run in every constructor, because the add, listener and border methods use
		// popupMenu without a null check.
		createPopup();
	}
	public void addPopupMenuListener(PopupMenuListener listener)
	{
		popupMenu.addPopupMenuListener(listener);
	}
	public void removePopupMenuListener(PopupMenuListener listener)
	{
		popupMenu.removePopupMenuListener(listener);
	}

	/**
	 * Add an button item to the menu button.
	 *
	 * @param mItem:  JMenuItem item to be added to the popup menu.
	 */
	public void add(JMenuItem mItem) {
		this.popupMenu.add(mItem);
	}

	/**
	 * Set the popup menu associated to this component.
	 *
	 * @param popup
	 */
	public void setPopupMenu(JPopupMenu popup) {
		// Expects a non-null popup, since the add, removal, listener and border methods use it
		// unchecked.
		this.popupMenu = popup;
	}

	/**
	 * Add a JComponent to the popup menu of the menu button.
	 *
	 * @param component  to be integrated in the popup menu.
	 */
	public void add(JComponent component) {
		this.popupMenu.add(component);
	}

	/**
	 * Remove all the menu items of this component.
	 *
	 */
	public void removeAllMenuItems() {
		popupMenu.removeAll();
	}

	/**
	 * Create the popupMenu
	 */
	private void createPopup() {
		popupMenu = UIUtils.getContextualMenu();
		popupMenu.setBackground(UIUtils.dunesGray50);
		this.setPopupBorder(new LineBorder(UIUtils.dunesGrayBorder));
	}
	/**
	 * Returns the number of components in this MenuButton's dropdown menu.
	 *
	 * @return the number of components.
	 */
	public int getMenuSize() {
		return popupMenu.getComponentCount();
	}

	/**
	 * Returns a default border used by dropdown menu items inside the
	 * dropdown menu.
	 *
	 * @return the Border.
	 */
	private static Border getCommonBorder()
	{
		// A line border in the control-border colour wrapped around a raised soft bevel.
		return new CompoundBorder(
			new LineBorder(UIUtils.dunesControlBorder),
			UIUtils.getSoftBevelBorder(
				BevelBorder.RAISED,
				UIUtils.dunesGray50));
	}

	/**
	 * Paint the arrow on the menu button and, on rollover, the separator
	 * line of the drop-down zone.
	 *
	 * @param g
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// x is the separator column, 2 px right of the inset edge, matching isDropdownZone: a
		// width of 100 with a right inset of 16 gives 86, and the arrow is drawn at 90.
		int x = getWidth() - getInsets().right + 2;
		// Height 20 with a top inset of 4 gives y = 8; while the button is pressed the arrow drops
		// one pixel.
		int y = getInsets().top + getHeight()/2 - 6;
		if (getModel().isArmed())
			y++;

		_arrowIcon.paintIcon(this, g, x+4, y);

		if (isRolloverEnabled() && this.getModel().isRollover())
		{
			float lBright = 0.0f;
			float dBright = 0.0f;
			// The light and dark offsets swap when the button is selected or pressed, so the two
			// lines of the separator trade shades between the resting and pressed looks.
			if (! isSelected() && ! getModel().isArmed())
			{
				lBright = -0.2f;
				dBright = 0.2f;
			}
			else
			{
				lBright = 0.2f;
				dBright = -0.2f;
			}
			g.setColor(ColorHelper.colorAddingBrightness(UIUtils.dunesGray50,lBright));
			g.drawLine(x,0,x,getHeight());
			g.setColor(ColorHelper.colorAddingBrightness(UIUtils.dunesGray50,dBright));
			g.drawLine(x+1,0,x+1,getHeight());
		}
	}

	/**
	 * Create the popup menu, the sub menus and the associated menu items.
	 *
	 * @param mButton  the menu button on which the menu must be associated.
	 */
	private static void fillPopup(MenuButton mButton) {
		//create the sub menu and file them with the menuItems
		JMenu menuA = new JMenu("Menu A");
		// Demo content for main: three sub-menus, with two items under Menu A. Only Menu A and its
		// popup use the compound common border.
		menuA.setToolTipText("Menu A");
		menuA.setBorder(MenuButton.getCommonBorder());
		menuA.setBackground(UIUtils.dunesGray50);
		menuA.getPopupMenu().setBackground(UIUtils.dunesGray50);
		menuA.getPopupMenu().setBorder(MenuButton.getCommonBorder());

		//add the menu A to the MenuButton
		mButton.add(menuA);
		//create Menu B
		JMenu menuB = new JMenu("Menu B");
		menuB.setToolTipText("Menu B");
		menuB.setBorder(UIUtils.getSoftBevelBorder(
			BevelBorder.RAISED,
			UIUtils.dunesGray50));
		menuB.setBackground(UIUtils.dunesGray50);
		mButton.add(menuB);
		//create Menu C
		JMenu menuC = new JMenu("Menu C");
		menuC.setToolTipText("Menu C");
		menuC.setBorder(UIUtils.getSoftBevelBorder(
			BevelBorder.RAISED,
			UIUtils.dunesGray50));
		menuC.setBackground(UIUtils.dunesGray50);
		mButton.add(menuC);

		//create Menu A-1
		JMenuItem menuA_1 = new JMenuItem("Menu A-1");
		menuA_1.setToolTipText("Menu A-1");
		menuA_1.setBorder(UIUtils.getSoftBevelBorder(
			BevelBorder.RAISED,
			UIUtils.dunesGray50));
		menuA_1.setBackground(UIUtils.dunesGray50);
		menuA.add(menuA_1);
		//create Menu A-2
		JMenuItem menuA_2 = new JMenuItem("Menu A-2");
		menuA_2.setToolTipText("Menu A-2");
		menuA_2.setBorder(UIUtils.getSoftBevelBorder(
			BevelBorder.RAISED,
			UIUtils.dunesGray50));
		menuA_2.setBackground(UIUtils.dunesGray50);
		menuA.add(menuA_2);
	}

	/**
	 * Returns true if the specified position is within the drop-down
	 * zone.
	 *
	 * @param x the horizontal position
	 * @param y the vertical positiion
	 * @return true if the point is within the drop-down zone
	 */
	protected boolean isDropdownZone(int x, int y) {
		// Only x is tested: the zone starts at the separator column, e.g. x >= 86 for a 100 px
		// wide button with a 16 px right inset.
		return  x >= getWidth() - getInsets().right + 2;
	}

	/**
	 * Intercept mouse presses in the drop-down zone to raise the popup menu;
	 * all other mouse events are processed as for a normal button.
	 *
	 * @param event the mouse event to process
	 */
	protected void processMouseEvent(MouseEvent event) {
		boolean  doSuper = true;
		// Presses in the zone are consumed here and never reach super, so they neither arm the
		// button nor fire its ActionListeners.
		if (event.getID() == MouseEvent.MOUSE_PRESSED) {
			if(isDropdownZone(event.getX(), event.getY())) {
				popupMenuButton();
				doSuper = false;
			}
		}
		else if (event.getID() == MouseEvent.MOUSE_PRESSED) {
			if(isDropdownZone(event.getX(), event.getY())) {
				popupMenuButton();
				doSuper = false;
			}
		}

		// Every other event gets normal button handling.
		if (doSuper)
			super.processMouseEvent(event);
	}

	/**
	 * Set the border of the popup menu.
	 */
	public void setPopupBorder(Border b)
	{
		popupMenu.setBorder(b);
	}

	/**
	 * Raise the popup menu associated to this button under this component.
	 * The positioning of the menu is corrected if it does not fit on the screen.
	 */
	private void popupMenuButton()
	{
		// show nothing if the button is not enabled
		if (!isEnabled())
			return;

		Rectangle size = getBounds();
		Insets insets = getInsets();
		// Coordinates are relative to the button and mark the bottom-left corner of the drop-down
		// zone, e.g. (84, 17) for a 100×20 button with right inset 16 and bottom inset 3.
		Point  menuPopupLocation = new Point(size.width-insets.right,0+size.height-insets.bottom);
		//adjust the popup to the size of the menu item
		popupMenu.revalidate();
		popupMenu.setSize(popupMenu.getPreferredSize());
		//adjust the popup location to fit the screen size
		Point  bottomRightPoint =
			new Point(menuPopupLocation.x+popupMenu.getWidth(),
				  menuPopupLocation.y+popupMenu.getHeight());
		// Converts the menu's prospective bottom-right corner to screen coordinates so it can be
		// compared with the screen size.
		SwingUtilities.convertPointToScreen(bottomRightPoint,this);
		// If that corner reaches the right or bottom screen edge, the menu is moved left or up by
		// its own current width or height.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		//if the popup menu does not fit the screen then compute a new Point
		//to raise the popup;
		if (bottomRightPoint.x >= screenSize.width)
			menuPopupLocation.x -= popupMenu.getWidth();
		if (bottomRightPoint.y >= screenSize.height)
			menuPopupLocation.y -= popupMenu.getHeight();

		popupMenu.show(this,menuPopupLocation.x,menuPopupLocation.y);
		popupMenu.grabFocus();
	}

	public static void main(String args[]) {
		UIUtils.setDunesLookAndFeel();

		JFrame frame = new JFrame();
		frame.setBounds(100,100,300,300);
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

		MenuButton mb = new MenuButton();

		mb.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("Normal action");
			}

		});

		// Fills the popup with demo menus; the "Normal action" listener fires only for clicks left
		// of the drop-down zone.
		fillPopup(mb);
		mb.setText("Menu test");
		mb.setPreferredSize(new Dimension(100,20));
		mb.setRolloverEnabled(true);

		frame.getContentPane().setLayout(new BorderLayout());

		JPanel jp = new JPanel(new BorderLayout());
		JTextField jtf = new JTextField();
		jp.add(mb,BorderLayout.WEST);
		jp.add(jtf,BorderLayout.CENTER);
		frame.getContentPane().add(jp,BorderLayout.NORTH);
		frame.setVisible(true);
	}
	/**
	 * This class implements the Icon Interface and paints a 6x3 arrow.
	 */
	public static class MenuArrowIcon implements Icon, java.io.Serializable {
		/**
		 * True paints a 6×3 downward triangle. False paints a triangle 4 px wide and 8 px tall
		 * whose tip points left, while the reported size stays 6×3.
		 */
		public boolean isLeft = true;
		public MenuArrowIcon() {
			this(true);
		}

		public MenuArrowIcon(boolean isLeft) {
			this.isLeft = isLeft;
		}
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color oldC = g.getColor();

			// A disabled component gets an arrow blended half and half from its foreground and
			// background.
			if (c.isEnabled())
				g.setColor(c.getForeground());
			else
				g.setColor(ColorHelper.blendColor(c.getForeground(), c.getBackground(),0.5));

			g.translate(x,y);
			if (isLeft) {
				g.drawLine( 0, 0, 5, 0 );
				g.drawLine( 1, 1, 4, 1 );
				g.drawLine( 2, 2, 3, 2 );
			}
			else {
				g.drawLine( 4, 0, 4, 7 );
				g.drawLine( 3, 1, 3, 6 );
				g.drawLine( 2, 2, 2, 5 );
				g.drawLine( 1, 3, 1, 4 );
			}

			// Translation and colour are restored, leaving the caller's Graphics as it was.
			g.translate(-x,-y);
			g.setColor(oldC);

		}

		public int getIconWidth() {
			return 6;
		}

		public int getIconHeight() {
			return 3;
		}
	}
}
