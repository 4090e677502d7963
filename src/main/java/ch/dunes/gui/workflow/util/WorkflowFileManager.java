/*
 * Reads a workflow file through the superclass reader, and falls back to a plain character read
 * when the superclass rejects the file's format. The fallback reads the file returned by getfile
 * and leaves its text in the inherited m_content as UTF-16 bytes.
 */
package ch.dunes.gui.workflow.util;

import ch.dunes.io.InvalidObfuscatedFileException;
import ch.dunes.io.ObfuscatedFileManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;

public class WorkflowFileManager extends ObfuscatedFileManager
{
    public WorkflowFileManager(String fileName)
    {
        super(fileName);
    }

    protected String getContentName()
    {
        return "workflow";
    }

    public void readContent() throws IOException
    {
        // try to read obfuscated content
        // if it fails because of an invalid obfuscated file, read it as legacy non obfuscated file
        boolean isLegacy = false ;
        try
        {
            super.readContent();
        }
        catch(InvalidObfuscatedFileException ex)
        {
            // Only this exception triggers the fallback; any other IOException from the superclass
            // reaches the caller.
            isLegacy = true ;
        }
        if(isLegacy)
        {
            System.out.println("Legacy workflow file !") ;
            FileReader reader = new FileReader(getfile()) ;
            StringWriter writer = new StringWriter() ;
            try
            {
                // Reads one char at a time until -1 marks the end; FileReader decodes the file with
                // the platform default charset.
                int c = reader.read() ;
                while(c!=-1)
                {
                    writer.write(c) ;
                    c = reader.read() ;
                }
                writer.flush() ;
            }
            finally
            {
                reader.close();
            }
            m_content = writer.getBuffer().toString().getBytes("UTF-16") ; //weird but necessary ?!
        }
    }

}
