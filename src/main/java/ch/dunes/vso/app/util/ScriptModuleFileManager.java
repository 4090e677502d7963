/*
 * Reads action files through the base file manager. When that read rejects the file's format, it
 * falls back to reading the file as plain text and storing it as UTF-16 bytes in m_content.
 */
package ch.dunes.vso.app.util;

import ch.dunes.io.InvalidObfuscatedFileException;
import ch.dunes.io.ObfuscatedFileManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;

public class ScriptModuleFileManager extends ObfuscatedFileManager {
	
	public ScriptModuleFileManager(String path) 
	{
		super(path);
	}

	protected String getContentName() {
		return "action";
	}
	
	@Override
	public void readContent() throws IOException {
		
		boolean legacy = false;
		byte b[] = null;
		
		// Only the base manager's format exception triggers the plain read; other IOExceptions
		// reach the caller unchanged.
		try {
			super.readContent();
		}
		catch(InvalidObfuscatedFileException e) {
			legacy = true;
		}
		
		// not an obfuscated file: read it as plain text
		if(legacy) {
			
			System.out.println("Legacy action file !");
			// Reads with the platform default charset, one char per call, until read returns -1.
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
			
			// UTF-16 encoding adds a byte order mark, so a 3-char file becomes 8 bytes in
			// m_content.
			b = sw.getBuffer().toString().getBytes("UTF-16");
			m_content = b;
		}
	}
}
