package ch.dunes.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * File and path helpers. Paths may use '/' or '\' as separator.
 */
public class FileHelper {

	private static final String[] BINARY_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private FileHelper() {
	}

	private static int lastSeparator(String path) {
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	/**
	 * Joins path and name with one '/' between them.
	 */
	public static String appendToPath(String path, String name) {
		if (path == null || path.length() == 0) {
			return name;
		}
		if (name == null || name.length() == 0) {
			return path;
		}
		boolean pathEnds = path.endsWith("/") || path.endsWith("\\");
		boolean nameStarts = name.startsWith("/") || name.startsWith("\\");
		if (pathEnds && nameStarts) {
			return path + name.substring(1);
		}
		if (pathEnds || nameStarts) {
			return path + name;
		}
		return path + "/" + name;
	}

	/**
	 * The directory part of a path, with its last separator; "" when there is none.
	 */
	public static String getDirectory(String path) {
		return path.substring(0, lastSeparator(path) + 1);
	}

	/**
	 * The last part of a path.
	 */
	public static String getFileName(String path) {
		return path.substring(lastSeparator(path) + 1);
	}

	/**
	 * The extension of the file name, without the dot; "" when there is none.
	 */
	public static String getExtension(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/**
	 * The file name of a path without its extension.
	 */
	public static String getNameWithoutExtension(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * Creates the directory and any missing parent; true when it exists afterwards.
	 */
	public static boolean createDirectoryStructure(String path) {
		return createDirectoryStructure(new File(path));
	}

	public static boolean createDirectoryStructure(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Deletes a file, or a directory with all it holds; true when it is gone afterwards.
	 */
	public static boolean deleteDirectoryStructure(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteDirectoryStructure(children[i]);
			}
		}
		return file.delete() || !file.exists();
	}

	public static boolean deleteDirectoryStructure(String path) {
		return deleteDirectoryStructure(new File(path));
	}

	/**
	 * Copies the content of source to destination, replacing it.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The temporary directory of the system.
	 */
	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * A size in bytes for a reader, e.g. "512 B", "1.5 KB", "2 MB".
	 */
	public static String getReadableBinaryValue(long bytes) {
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < BINARY_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##").format(value) + " " + BINARY_UNITS[unit];
	}

	/**
	 * A path with '/' as its only separator, as paths are stored.
	 */
	public static String convertPathToDunesFileSystem(String path) {
		return path.replace('\\', '/');
	}
}
