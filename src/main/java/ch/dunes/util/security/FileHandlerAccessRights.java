package ch.dunes.util.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Decides which files the server's scripts may read or write. Each rule grants (+) or denies (-)
 * rights on a path and everything under it; for a file, the rule of the longest path that holds
 * it decides each right. A file that no rule covers has no rights.
 */
public class FileHandlerAccessRights {

	public static enum Rights {
		read, write
	}

	private static class Rule {
		final String path;
		final boolean grant;
		final List<Rights> rights;

		Rule(String path, boolean grant, List<Rights> rights) {
			this.path = path;
			this.grant = grant;
			this.rights = rights;
		}
	}

	private final List<Rule> rules = new ArrayList<Rule>();

	/**
	 * Adds a rule: grant or deny the given rights on path and everything under it.
	 */
	public void addRule(String path, boolean grant, Rights... rights) {
		List<Rights> list = new ArrayList<Rights>();
		for (Rights r : rights) {
			list.add(r);
		}
		rules.add(new Rule(canonical(new File(path)), grant, list));
	}

	/**
	 * Reads one rule line such as "+rw /var/tmp" or "-w /etc"; blank and '#' lines are skipped.
	 */
	public void addRule(String line) {
		line = line.trim();
		if (line.length() == 0 || line.startsWith("#")) {
			return;
		}
		int space = line.indexOf(' ');
		if (space < 2 || (line.charAt(0) != '+' && line.charAt(0) != '-')) {
			throw new IllegalArgumentException("Bad file access rule : " + line);
		}
		String flags = line.substring(1, space);
		List<Rights> list = new ArrayList<Rights>();
		for (int i = 0; i < flags.length(); i++) {
			char c = flags.charAt(i);
			if (c == 'r') {
				list.add(Rights.read);
			} else if (c == 'w') {
				list.add(Rights.write);
			} else {
				throw new IllegalArgumentException("Bad file access right '" + c + "' : " + line);
			}
		}
		addRule(line.substring(space + 1).trim(), line.charAt(0) == '+', list.toArray(new Rights[list.size()]));
	}

	private static String canonical(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	private static boolean holds(String dir, String path) {
		return path.equals(dir) || path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
	}

	public boolean hasRights(File file, Rights right) {
		if (file == null || right == null) {
			return false;
		}
		String path = canonical(file);
		Rule best = null;
		for (Rule rule : rules) {
			if (rule.rights.contains(right) && holds(rule.path, path)
					&& (best == null || rule.path.length() >= best.path.length())) {
				best = rule;
			}
		}
		return best != null && best.grant;
	}
}
