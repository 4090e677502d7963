/*
 * Reads and writes a whole file's text in one call, either as a plain file or as a single named
 * entry inside a zip file. The zip methods encode the text with a given charset, UTF-8 through the
 * shorter overloads, and decode with the charset passed when reading. Writer and reader must
 * therefore agree on the charset. Every method takes file paths as strings and holds the whole
 * content in memory.
 */
package ch.dunes.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This helper class allows to write and read the content of a file in a String.
 */
public class FileContentHelper
{
	/**
	 * This method get the content of the file as a String.
	 * @param filePath The path of the file.
	 * @return the content of the file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String getContentOfFile(String filePath) throws FileNotFoundException, IOException
	{
		File file = new File(filePath);
		// FileReader decodes with the platform default charset, not the UTF-8 used by the zip
		// methods.
		FileReader fileReader = new FileReader(filePath);
		char[] chars = new char[(int) file.length()];
		int total = 0;
		try
		{
			int n;
			while (total < chars.length && (n = fileReader.read(chars, total, chars.length - total)) != -1)
			{
				total += n;
			}
		}
		finally
		{
			fileReader.close();
		}
		return new String(chars, 0, total);
	}

	/**
	 * This method writes the content in a file defined by its absolute path.
	 * @param filePath
	 * @param content
	 * @throws IOException
	 */
	public static void writeContentToFile(String filePath, String content) throws IOException
	{
		File file = new File(filePath);
		// FileWriter replaces any existing file and uses the platform default charset; null
		// content leaves an empty file.
		FileWriter fileWriter = new FileWriter(file);
		try
		{
			if(content!=null)
			{
				fileWriter.write(content);
			}
			fileWriter.flush();
		}
		finally
		{
			fileWriter.close();
		}
	}

	/**
	 * This method zips into a file the text content.
	 * The file is zipped with the name <code>fileNameInZipFile</code>
	 * <p>
	 * The charset applyed is <b>UTF-8</b>.
	 * @see #zipContentToFile(String, String, String, String)
	 * @param fileName the name of the file in the file system
	 * @param fileNameInZipFile the name of the file that will be in the zip file.
	 * @param content the content as text of the file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void zipContentToFile(String fileName, String fileNameInZipFile, String content)
			throws FileNotFoundException, IOException
	{
		zipContentToFile(fileName, fileNameInZipFile, content, "UTF-8");
	}
	
	/**
	 * This method zips into a file the text content.
	 * The file is zipped with the name <code>fileNameInZipFile</code>
	 * <p>
	 * The charset has to be a valid charset name (UTF-8, US-ASCII, ...).
	 * @see #zipContentToFile(String, String, String)
	 * @param fileName the name of the file in the file system
	 * @param fileNameInZipFile the name of the file that will be in the zip file.
	 * @param content the content as text of the file.
	 * @param charsetName allows to know in which encoding is the content to write.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void zipContentToFile(String fileName, String fileNameInZipFile, String content, String charsetName)
			throws FileNotFoundException, IOException
	{
		FileOutputStream fout = new FileOutputStream(fileName);
		
		// BufferedOutputStream sits under the zip stream; closing zout flushes it and closes fout
		// as well.
		ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(fout)); 
		try
		{
		ZipEntry entry = new ZipEntry(fileNameInZipFile); 
		// Only one entry is written, named fileNameInZipFile, and all following bytes become its
		// data.
		zout.putNextEntry(entry); 
		
		if (content != null)
		{
			// getBytes throws UnsupportedEncodingException for an unknown charset name, after the
			// file has already been created.
			zout.write(content.getBytes(charsetName));
		}
		
		}
		finally
		{
			// close finishes the entry and writes the zip directory; without it the file is not a
			// readable zip.
			zout.close();
		}
	}

	/**
	 * <p>
	 * The charset applyed is <b>UTF-8</b>.
	 * @see #unzipContentOfFile(String, String, String)
	 * @param filePath the path of the zip file.
	 * @param fileNameInZipFile The name of the file in the zip file.
	 * @return the string content of the zipped file.
	 * @throws IOException
	 */
	public static String unzipContentOfFile(String filePath, String fileNameInZipFile)
					throws IOException
	{
		return unzipContentOfFile(filePath, fileNameInZipFile, "UTF-8");
	}

	/**
	 * <p>
	 * The charset has to be a valid charset name (UTF-8, US-ASCII, ...).
	 * @see #unzipContentOfFile(String, String)
	 * @param filePath the path of the zip file.
	 * @param fileNameInFile The name of the file in the zip file.
	 * @param charsetName the encoding of the zipped content.
	 * @return the string content of the zipped file.
	 * @throws IOException
	 */
	public static String unzipContentOfFile(String filePath, String fileNameInFile, String charsetName)
					throws IOException
	{
		ZipFile zipFile = new ZipFile(filePath);
		try
		{
		ZipEntry entry = zipFile.getEntry(fileNameInFile);
		InputStream zin = zipFile.getInputStream(entry);
		
		int len;
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		int bufferSize = 4096; 
		byte[] buf = new byte[bufferSize];
		// Reads 4096-byte chunks into memory and decodes once at the end, so a multi-byte
		// character split across two chunks still decodes correctly.
		while ((len = zin.read(buf, 0, bufferSize)) != -1)  
		{
			baos.write(buf, 0, len);
		}
		baos.flush();
		
		zin.close();
		
		// charsetName must match the one used when zipping, or non-ASCII text decodes wrongly.
		return new String(baos.toByteArray(), charsetName);
		}
		finally
		{
			zipFile.close();
		}
	}
}
