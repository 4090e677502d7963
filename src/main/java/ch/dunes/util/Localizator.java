/*
 * Loads one resource bundle lazily, on the first lookup, and formats its strings with
 * MessageFormat when arguments are given.
 */
package ch.dunes.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the localized strings of one resource bundle. The bundle name may be
 * written with '.' or '/' separators. A missing bundle or key never throws:
 * the key itself is returned.
 */
public class Localizator implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _bundleName;
	/**
	 * Transient, so after deserialization this is null and getBundle falls back to the loader of
	 * Localizator itself.
	 */
	private transient ClassLoader _classLoader;
	private transient ResourceBundle _bundle;
	/**
	 * False after deserialization too, so a deserialized instance loads its bundle again on first
	 * use.
	 */
	private transient boolean _loaded;

	public Localizator(ClassLoader classLoader, String bundleName) {
		_classLoader = classLoader;
		_bundleName = bundleName == null ? null : bundleName.replace('/', '.');
	}

	public Localizator(Localizator local) {
		// The copy shares the class loader and bundle name but loads its own bundle.
		this(local._classLoader, local._bundleName);
	}

	private synchronized ResourceBundle getBundle() {
		if (!_loaded) {
			// Set before the lookup, so a missing bundle is tried only once and not again on every
			// call.
			_loaded = true;
			if (_bundleName != null) {
				ClassLoader cl = _classLoader != null ? _classLoader : Localizator.class.getClassLoader();
				try {
					_bundle = ResourceBundle.getBundle(_bundleName, Locale.getDefault(), cl);
				} catch (MissingResourceException e) {
					_bundle = null;
				}
			}
		}
		return _bundle;
	}

	public String getBundleName() {
		return _bundleName;
	}

	public boolean hasKey(String key) {
		ResourceBundle bundle = getBundle();
		return key != null && bundle != null && bundle.containsKey(key);
	}

	public String getResourceString(String key) {
		if (key == null) {
			return null;
		}
		ResourceBundle bundle = getBundle();
		if (bundle != null && bundle.containsKey(key)) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException e) {
				return key;
			} catch (ClassCastException e) {
				return key;
			}
		}
		return key;
	}

	public String getResourceString(String key, Object[] args) {
		String pattern = getResourceString(key);
		// Without arguments the pattern is returned unformatted, so its quotes and braces stay as
		// written.
		if (args == null || args.length == 0 || pattern == null) {
			return pattern;
		}
		try {
			return MessageFormat.format(pattern, args);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	public String toString() {
		return "Localizator[" + _bundleName + "]";
	}
}
