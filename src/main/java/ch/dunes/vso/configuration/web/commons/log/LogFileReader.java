/*
 * Pages through a UTF-8 text file in blocks of up to linesToWrite lines, reopening the file on
 * each call. readFile skips pos lines and returns the next block, readBackwards steps one block
 * back from a position, and getNumberOfLines counts the lines. The two reading methods are
 * synchronized because they share linesRead and startingPos.
 */
package ch.dunes.vso.configuration.web.commons.log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.apache.log4j.Logger;

public class LogFileReader
{
  private static Logger log = Logger.getLogger(LogFileReader.class);
    
  public long linesToWrite = 1000;
  /**
   * Count of lines consumed by the last readFile call, skipped lines included.
   */
  public long linesRead = 0;
  private String logPath;
  public long startingPos = 0;

  public LogFileReader(String path)
  {
    super();
    this.logPath = path;
  }

  public synchronized String readFile(long pos)
  {
    long linesWritten = 0;
    StringBuffer theLog = new StringBuffer();
    linesRead = 0;
    BufferedReader in = null;
    
    try
    {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(logPath), "UTF8"));
      String line = in.readLine();
      while (line != null && linesWritten < linesToWrite)
      {
        linesRead++;
        if (linesRead > pos)
        {
          theLog.append(line);
          theLog.append("\n");
          linesWritten++;
        }
        line = in.readLine();
      }
    }
    catch (Exception ex)
    {
      log.error(ex);
    }
    finally
    {
      if (in != null)
      {
        try { in.close(); } catch (Exception e) { log.error(e); }
      }
    }
    return(theLog.toString());
  }

  public synchronized String readBackwards(long startPos)
  {
    long prevPos = startPos - linesToWrite;
    if (prevPos > 0)
    {
      startingPos = prevPos++;
    }
    else
    {
      startingPos = 0;
    }
    return(readFile(startingPos));
  }
  
  /**
   * Returns 0 when the file cannot be read.
   */
  public int getNumberOfLines()
  {
    int numberOfLines = 0;
    LineNumberReader lineCounter = null;
    try
    {
      lineCounter = new LineNumberReader(new BufferedReader(new InputStreamReader(new FileInputStream(logPath), "UTF8")));
      while (lineCounter.readLine() != null);
      numberOfLines = lineCounter.getLineNumber();
    }
    catch (Exception ex)
    {
      log.error(ex);
    }
    finally
    {
      if (lineCounter != null)
      {
        try { lineCounter.close(); } catch (Exception e) { log.error(e); }
      }
    }
    return(numberOfLines);
  }
}
