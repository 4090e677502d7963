/*
 * Static helpers that install one of several Swing look and feels, give a component a border that
 * follows its focus, and draw label text with one underlined character. Each look-and-feel setter
 * catches any failure, prints it to standard error and returns. On macOS the VSO setter sets only
 * menu-bar and grow-box system properties, while the VMO setter installs its look and feel on
 * every platform and adds those properties on macOS.
 */
package ch.dunes.vso.plaf;

import ch.dunes.gui.UIUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class VSOUIUtils extends UIUtils {
	private static final long serialVersionUID = -747321578129683531L;

	/**
	 * Both 2-pixel borders are single static instances shared by every component passed to
	 * registerFocusedBorder.
	 */
	private static Border noFocusBorder = new LineBorder(dunesGrayBorder, 2);

	private static Border focusBorder = new LineBorder(dunesSelectionColor, 2);
	
	public static final Color vsoColor = new Color(0xffa800);
	
	public static final Dimension TABLE_HEADER_PREFERRED_SIZE = new Dimension(0, 22);

	public static void setVMALookAndFeel() {
		try {
			UIManager.setLookAndFeel("ch.dunes.vso.plaf.VMALookAndFeel");
		} catch (Exception exc) {
			System.err.println("Could not load LookAndFeel: VMA plaf");
			exc.printStackTrace();
		}
	}

	public static void registerFocusedBorder(final JComponent cmp) {

		// Any existing border is replaced at once. Each call adds another listener, so registering
		// the same component twice makes two listeners set the same border.
		cmp.setBorder(noFocusBorder);
		cmp.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				cmp.setBorder(focusBorder);
			}

			public void focusLost(FocusEvent e) {
				cmp.setBorder(noFocusBorder);
			}

		});

	}

	public static void setVSOLookAndFeel() {
		try {
			// Mac OS UI
			if (UIUtils.isMacOs()) {
				// "10.6.8" splits into 10, 6 and 8, and minor 6 >= 5 selects
				// apple.laf.useScreenMenuBar, while 10.4 gets the older property. A major above 10
				// never reads version[1]. A bare "10" throws ArrayIndexOutOfBoundsException, which
				// is reported as a failed look and feel.
				String[] version = System.getProperty("os.version").split("\\.");
				if (Integer.valueOf(version[0]).intValue() > 10 || Integer.valueOf(version[0]).intValue() == 10 && Integer.valueOf(version[1]).intValue() >= 5) {
					System.setProperty("apple.laf.useScreenMenuBar", "true");
				} else {
					System.setProperty("com.apple.macos.useScreenMenuBar",
							"true");
				}
				System.setProperty("com.apple.mrj.application.growbox.intrudes",
						"false");
			} else {
				// Tooltips wait 1 s before showing, stay for 30 s and reshow after 1 s, for the
				// whole application.
				UIManager.setLookAndFeel("ch.dunes.vso.plaf.VSOLookAndFeel");
				ToolTipManager.sharedInstance().setInitialDelay(1000);
				ToolTipManager.sharedInstance().setDismissDelay(30000);
				ToolTipManager.sharedInstance().setReshowDelay(1000);
				ToolTipManager.sharedInstance()
						.setLightWeightPopupEnabled(true);
			}
		} catch (Exception exc) {
			System.err.println("Could not load LookAndFeel: VSO plaf");
			exc.printStackTrace();
		}
	}

	public static void setVMOLookAndFeel() {
		try {
			// A failure here skips the tooltip and macOS settings that follow, since they come
			// after it in the same try block.
			UIManager.setLookAndFeel("ch.dunes.gui.plaf.VMOLookAndFeel");
			ToolTipManager.sharedInstance().setInitialDelay(1000);
			ToolTipManager.sharedInstance().setDismissDelay(30000);
			ToolTipManager.sharedInstance().setReshowDelay(1000);
			ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);
      // Mac OS UI
      if (UIUtils.isMacOs()) {
        String[] version = System.getProperty("os.version").split("\\.");
        if (Integer.valueOf(version[0]).intValue() > 10 || Integer.valueOf(version[0]).intValue() == 10 && Integer.valueOf(version[1]).intValue() >= 5) {
          System.setProperty("apple.laf.useScreenMenuBar", "true");
        } else {
          System.setProperty("com.apple.macos.useScreenMenuBar",
              "true");
        }
        System.setProperty("com.apple.mrj.application.growbox.intrudes",
            "false");
      }
		} catch (Exception exc) {
			System.err.println("Could not load VMO Look and feel.");
			exc.printStackTrace();
		}
	}

	public static void drawStringUnderlineCharAt(JLabel l, Graphics g,
			String text, int underlinedIndex, int x, int y) {
		String versionText = System.getProperty("java.specification.version");
		// The specification version is parsed as a float: "1.5" uses the reflective call below,
		// while "1.6", "1.8" or "9" only print a message and draw nothing. A version string that
		// is not a number throws NumberFormatException to the caller.
		Float version = new Float(versionText);
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		if (version.floatValue() >= 1.6) {
			System.out.println("ch.dunes.vso.plaf.VSOUIUtils.drawStringUnderlineCharAt: JLabel String Underline Not Implemented in 1.6");
		} else {
			Class<?>[] parameterTypes = { JComponent.class, Graphics.class,
					String.class, int.class, int.class, int.class };
			try {
				// The class is loaded through the system class loader, and its static method is
				// invoked with the label as the JComponent argument. If any lookup or call step
				// fails, the error is printed and nothing is drawn.
				Class<?> klass = loader
						.loadClass("com.sun.java.swing.SwingUtilities2");
				Method method = klass.getMethod("drawStringUnderlineCharAt",
						parameterTypes);
				method.invoke(null, l, g, text, underlinedIndex, x, y);
			} catch (SecurityException e) {
				System.err.println("Could not underline text: "
						+ e.getMessage());
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				System.err.println("Could not underline text: "
						+ e.getMessage());
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				System.err.println("Could not underline text: "
						+ e.getMessage());
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				System.err.println("Could not underline text: "
						+ e.getMessage());
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				System.err.println("Could not underline text: "
						+ e.getMessage());
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				System.err.println("Could not underline text: "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public static void setNativeLookAndFeel() {
		try {
			// Uses whatever class name UIManager reports for the running platform's native look
			// and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
			System.err.println("Could not load LookAndFeel: System plaf");
			exc.printStackTrace();
		}
	}

}
