package ch.dunes.vso.gui;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.webview.WebView;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Helper class for obfuscated operations.
 */
public class ObfuscationHelper {

	/**
	 * Gets whether a vco-model is obfuscated or not.
	 * 
	 * @param verifier
	 * @return true if it is obfuscated, false otherwise
	 */
	public static boolean isObfuscated(IOperationsVerifier verifier) {
		// Returns true only when the allowed-operations string contains no 'v' in either case. For
		// example, "rw" gives true and "RV" gives false. A null verifier or a null string gives
		// false.
		if (verifier != null) {
			String allowedOperations = verifier.getAllowedOperations();
			if (allowedOperations != null)
				return allowedOperations.toLowerCase().indexOf('v') == -1;
		}

		return false;
	}

	/**
	 * Gets whether a vco-view is obfuscated or not.
	 * 
	 * @param webView
	 * @return true if view is obfuscated
	 */
	public static boolean isWebViewObfuscate(WebView webView) {
		// TODO: detection
		return false;
	};

	/**
	 * Create an obfuscated icon base on a plain icon.
	 * 
	 * @param baseIcon
	 * @return The icon with the obfuscated decoration
	 */
	public static Icon createObfuscatedIcon(Icon baseIcon) {
		return new ObfuscatedCompositeIcon(baseIcon);
	}

	/**
	 * A helper class which composites an icon with the lockdecorator
	 */
	public static class ObfuscatedCompositeIcon implements Icon {

		/**
		 * May be null if the resource cannot be loaded; the icon then paints only the base icon.
		 */
		public static ImageIcon s_lockIcon = UIUtils.getIconImage(ObfuscationHelper.class, VCOIcons.STATES.LOCKED);

		Icon baseIcon;

		public ObfuscatedCompositeIcon(Icon baseIcon) {
			this.baseIcon = baseIcon;
		}

		/**
		 * The size is taken from the base icon alone; the lock overlay never enlarges it.
		 */
		@Override
		public int getIconHeight() {
			return baseIcon.getIconHeight();
		}

		@Override
		public int getIconWidth() {
			return baseIcon.getIconWidth();

		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			baseIcon.paintIcon(c, g, x, y);
			if (s_lockIcon != null) {
				// The lock is drawn after the base icon so it sits on top, right-aligned at the
				// top edge. A lock wider than the base icon starts left of x.
				x = x + getIconWidth() - s_lockIcon.getIconWidth();
				s_lockIcon.paintIcon(c, g, x, y);
			}
		}
	}
}
