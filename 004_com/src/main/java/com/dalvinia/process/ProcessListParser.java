/*
 * Turns a fixed-column process listing into a RunningProcessList. getParser picks a subclass from
 * the runtime type of the system. The subclass's readHeader reads past the header lines and sets
 * the column offsets, and parseProcessList then applies those offsets to every later line. Lines
 * that are blank, too short or carry a non-numeric pid are dropped.
 */
package com.dalvinia.process;

import com.aldelix.trainer.server.LinuxSystem;
import com.aldelix.trainer.server.OSXSystem;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public abstract class ProcessListParser
{
   public static ProcessListParser getParser(iSystem system)
   {
      if (system instanceof WindowsSystem)
	 return new WindowsProcessListParser();
      // The OSX and Linux cases use the same parser class and differ only in the string passed to
      // its constructor.
      if (system instanceof OSXSystem)
	 return new LinuxProcessListParser("CMD");
      if (system instanceof LinuxSystem)
	 return new LinuxProcessListParser("COMMAND");

      // Any other system yields null, so callers must check the result before parsing.
      return null;
   }

   protected int _name_start;
   /**
    * A length of zero or less means the name runs to the end of the line.
    */
   protected int _name_length;
   protected int _id_start, _id_length;

   abstract void readHeader(LineNumberReader reader) throws IOException;

   public RunningProcessList parseProcessList(String list) throws IOException
   {
      LineNumberReader reader = new LineNumberReader(new StringReader(list));

      // Must run first, because it reads past the header and fixes the offsets used below.
      readHeader(reader);

      String line;

      line = reader.readLine();

      List<RunningProcess> processes = new ArrayList<RunningProcess>();
      while (line != null) 
      {
	 if (line.trim().length() > 0)
	 {
	    try
	    {
	       String name;

	       if (_name_length > 0)
		  name = line.substring(_name_start, _name_start+_name_length).trim();
	       else 
		  name = line.substring(_name_start).trim();

	       // Example: with name length 4, id start 5 and id length 3, the line "abcd 123" gives
	       // the name "abcd" and the pid "123".
	       String pid = line.substring(_id_start, _id_start+_id_length).trim();
	       try
	       {
		  processes.add(new RunningProcess(name, Integer.parseInt(pid)));
	       }
	       catch (NumberFormatException nfe)
	       {
		  Debug.log.out("WindowsSystem.getRunningProcessList() - Unable to parse pid ("+pid+") for process "+name);
	       }
	    }
	    catch (StringIndexOutOfBoundsException oob)
	    {  /* Do nothing, ignore line */ }
	 }
	 line = reader.readLine();
      }

      return new RunningProcessList(processes);
   }

   public static ProcessListParser getWindowsParser()
   {
      return new WindowsProcessListParser();
   }

   public static ProcessListParser getOsxParser()
   {
      return new LinuxProcessListParser("CMD");
   }
}
