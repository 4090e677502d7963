/*
 * Describes one toolbar entry by title key, icon, command and tooltip key, and builds a
 * RolloverButton from the action registered under that command. An entry with neither title nor
 * icon counts as a separator.
 */
package ch.dunes.gui.application;

import ch.dunes.gui.RolloverButton;
import ch.dunes.util.Localizator;

import java.awt.Component;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Icon;

public class AppToolBarItem {

	protected String title = null;
	protected Icon icon = null;
	protected String cmd = null;
	protected String tooltip = null;

	public AppToolBarItem(String title, Icon icon) {
		super();
		this.title = title;
		this.icon = icon;
	}

	public void setActionCommand(String cmd) {
		this.cmd = cmd;
	}

	public String getActionCommand() {
		return cmd;
	}

	public Component createComponent(Application application, ApplicationFrame aFrame, Localizator localizator) {
		// Application actions win over frame actions with the same command; if neither has one,
		// null is returned and no button is made.
		Action action = application.getActionNamed(cmd);
		if(action == null) {
			action = aFrame.getActionNamed(cmd);
		}
		RolloverButton b = null;
		if(action != null) {
			b = new RolloverButton(action);
			if(title != null) {
				// Title and tooltip are resource keys resolved through the localizator. A null
				// title clears the text the action supplied, and the icon always replaces the
				// action's icon.
				b.setText(localizator.getResourceString(title));
			} else {
				b.setText(null);
			}
			b.setIcon(icon);
			if(tooltip!=null) {
			        b.setToolTipText(localizator.getResourceString(tooltip));
			}
		}
		return b;
	}

	public String getResourceString(String key, ResourceBundle resBundle) {
		String value = key;
		if(resBundle != null) {
			try {
				value = resBundle.getString(key);
			} catch(MissingResourceException mre) {
				// A missing key comes back bracketed, e.g. "save" becomes "[save]"; with no bundle
				// the key itself is returned.
				value = "[" + key + "]";
			}
		}
		return value;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public boolean isSeparator() {
		if(title == null && icon == null) { 
			return true;
		} else {
			return false;
		}
	}
}
