/*
 * Decides which Java classes scripts may reach by matching full class names against an allow list
 * read with one pattern per line. A pattern ending in * matches any name that starts with the text
 * before the star. Any other pattern must equal the name exactly, and names that match nothing
 * stay hidden.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.ClassShutter;

/**
 * This class aim at testing complete java class name against "wildcard" pattern. All pattern listed in the constructor will allow the
 * class, and the others will be prohibited
 */
public class PatternClassShutter implements ClassShutter {

	private Vector<String> patternToSkip = new Vector<String>();

	public PatternClassShutter(Vector<String> patternToSkip) {
		this.patternToSkip = patternToSkip;
	}

	@Override
	public boolean visibleToScripts(String fullClassName) {
		for (String pattern : patternToSkip) {
			if (pattern.endsWith("*")) {
				// Compares only the prefix, so "java.util.*" admits "java.util.List" and also
				// "java.util.concurrent.Future"; a lone "*" admits every class.
				if (fullClassName.regionMatches(0, pattern, 0, pattern.length() - 1)) {
					return true;
				}
			} else {
				if (fullClassName.equals(pattern)) {
					return true;
				}
			}
		}
		return false;
	}

	public static PatternClassShutter initWithInputStream(InputStream in) throws IOException {
		if (in == null) {
			throw new NullPointerException("input stream cannot be null");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(in, out, 128);
		// Splitting on either \n or \r turns each CRLF line end into an extra empty entry, which
		// the length check below drops; bytes are decoded with the platform default charset.
		String[] patterns = new String(out.toByteArray()).split("\n|\r");
		Vector<String> v = new Vector<String>();
		for (String string : patterns) {
			string = string.trim();
			string.replace("\n|\r", "");
			if (string.length() > 0) {
				v.add(string);
			}
		}
		return new PatternClassShutter(v);
	}

	public List<String> getPatterns() {
		return patternToSkip;
	}

}
