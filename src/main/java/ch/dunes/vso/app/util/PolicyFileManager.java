/*
 * Reads policy files through the base file manager. When that read rejects the file's format, it
 * falls back to reading the file as plain text and storing the text as UTF-16 bytes in m_content.
 */
package ch.dunes.vso.app.util;

import ch.dunes.io.InvalidObfuscatedFileException;
import ch.dunes.io.ObfuscatedFileManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;

public class PolicyFileManager extends ObfuscatedFileManager 
{
	public PolicyFileManager(String path) 
	{
		super(path);
	}
	
	protected String getContentName() 
	{
		return "policy";
	}
	
	@Override
	public void readContent() throws IOException {
		
		boolean legacy = false;
		byte b[] = null;
		
		// Only the base manager's format exception switches to plain reading; any other
		// IOException propagates to the caller.
		try {
			super.readContent();
		}
		catch(InvalidObfuscatedFileException e) {
			legacy = true;
		}
		
		// not an obfuscated file: read it as plain text
		if(legacy) {
			
			System.out.println("Legacy policy file !");
			// FileReader decodes with the platform default charset, and characters are copied one
			// at a time until read returns -1.
			FileReader reader = new FileReader(getfile());
			StringWriter sw = new StringWriter();
			
			try {
				int i = reader.read();
				
				while(i != -1) {
					sw.write(i);
					i = reader.read();
				}
				
				sw.flush();
			}
			finally {
				reader.close();
			}
			
			// getBytes("UTF-16") writes a byte order mark and then two bytes per char, so "ab"
			// becomes 6 bytes.
			b = sw.getBuffer().toString().getBytes("UTF-16");
			m_content = b;
		}
	}
}
