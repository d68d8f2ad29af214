package com.sap.ims.debug.plugins.logtime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parses .trc and .log files and converts the time into local time.
 * Every line of the trace file is read. Lines that start with one of the
 * special prefixes get the time in milliseconds converted into a readable
 * date, which is inserted right after the time token.
 * The result is written to a file with the .rd extension added.
 * */
class ParseTraceFiles
{
  /* input file stream */
  FileInputStream fin;
  /* output file stream */
  FileOutputStream fout;
  /**
   * data format. The default is "EEE MMM d HH:mm:ss z yyyy"
   * that will format Wed Nov 22 14:26:13 EET 2006
   */
  DateFormat       dtf;
  /**
   * constructor that sets the default data format
   */
  ParseTraceFiles()
  {
    dtf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy");
  }
  /**
   * sets the local time zone.
   * @param tz
   */
  public void setTimeZone(TimeZone tz)
  {
    dtf.setTimeZone(tz);
  }
  /**
   * Special case 1. The line starts with #1.5 followed by a backspace character and #
   */
  private final String specialString1 = "#1.5\b#";

  /**
   * Special case 2. The line starts with #1.5#
   */
  private final String specialString2 = "#1.5#";
  /**
   * prefix of the last line that matched one of the special cases
   */
  private String specialString = "";
  /**
   * parses the trc or log file.
   * Substitute the long time format with local time.
   * @param fileObject
   * @return string with information whether the file has been parsed of not
   */
  String parseTraceFile(File fileObject)
  {
    // test if the file is .trc or .log file
    if (!fileObject.getName().endsWith(".trc") && !fileObject.getName().endsWith(".log"))
    {
      return fileObject.getName() + " is not .trc file!";
    }
    BufferedReader br;
    BufferedWriter bw;
    try
    {
      fin = new FileInputStream(fileObject.getAbsolutePath());
      br = new BufferedReader(new InputStreamReader(fin));

      // The output goes next to the input with ".rd" appended, so "a.trc" becomes "a.trc.rd". A
      // file of that name is overwritten.
      String parsedFileName = fileObject.getAbsoluteFile() + ".rd";
      fout = new FileOutputStream(parsedFileName);

      bw = new BufferedWriter(new OutputStreamWriter(fout));
      String line;
      // specialString lasts across lines and files, so only found shows whether the current line
      // had a prefix.
      boolean found = false;
      while ((line = br.readLine()) != null)
      {
        // test if the line starts with one of the predefined prefixes
        if (line.startsWith(specialString1, 0))
        {
          specialString = specialString1;
          found = true;
        }
        else if (line.startsWith(specialString2, 0))
        {
          specialString = specialString2;
          found = true;
        }
        // After the first prefixed line, specialString is never empty again, so found alone
        // decides whether a line is converted.
        if (specialString.length() > 0 && found)
        {
          //parse the time in a format that is readable
          line = parseLine(line);
          found = false;
        }
        /* write each line to the output file */
        bw.write(line + "\r\n");
      }
      bw.flush();
      bw.close();
      fout.close();
      br.close();
      fin.close();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // This message is returned even when opening or reading failed, because the catch blocks only
    // print the stack trace.
    return "File " + fileObject.getName() + " parsed to " + fileObject.getName() + ".rd";
  }
  /**
   * takes the line from the trace file and parse it 
   * to convert the long format time into Date format
   * @param line
   * @return line with the time converted into date
   */
  private String parseLine(String line)
  {
    StringBuffer sb = new StringBuffer(line);
    // The token is exactly 13 digits between '#' signs, the width of a millisecond time such as
    // 1164198373000.
    Pattern p = Pattern.compile("#\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d#");
    Matcher m = p.matcher(line);
    try
    {
      // If no token is found, group() throws, and control passes to the prefix-based path in the
      // catch block.
      m.find();
      String time = m.group();
      time = time.replaceAll("#", "");
      Date date = new Date(Long.parseLong(time));
      // The insert offset skips the digits plus both '#' signs. For "#1164198373000#" at offset 5,
      // the date goes at 20, followed by a closing '#'.
      sb.insert(m.start() + time.length() + 2,"" + dtf.format(date) + "#");
      line = sb.toString();
    }
    catch (Exception e)
    {
      /*
       * the 13 digit time token was not found, so try another way.
       * Remove the special prefix.
       * Take the next token.
       * The token after it is the long date time.
       * Rebuild the line with the converted date after the time token.
       * */
      line = line.replaceFirst(specialString, "");
      int index1 = line.indexOf("#");
      String sub2 = line.substring(0, index1 + 1);
      // replaceFirst treats sub2 and specialString as regular expressions. A line with fewer '#'
      // fields than expected throws out of parseLine.
      line = line.replaceFirst(sub2, "");
      int index2 = line.indexOf("#");
      String longDate = line.substring(0, index2);
      
      String sub3 = line.substring(0, index2 + 1);
      line = line.replaceFirst(sub3, "");
      
      // longDate must parse as a long. Any other text throws NumberFormatException, which is not
      // caught here.
      Date date = new Date(new Long(longDate).longValue());
      line = specialString + sub2 + sub3 + dtf.format(date) + "#" + line;
      
    }
    return line;
  }  
  
}
