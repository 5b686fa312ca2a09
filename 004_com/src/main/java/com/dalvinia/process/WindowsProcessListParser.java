/*
 * Reads the header of a listing whose columns are marked by a row of "=" runs. It takes the name
 * and pid column widths from the first two runs.
 */
package com.dalvinia.process;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

class WindowsProcessListParser extends ProcessListParser
{
   void readHeader(LineNumberReader reader) throws IOException
   {
      _name_start = 0;

      String line = reader.readLine();
      if (line == null)
	 return ;
	 
      while (true)
      {
	 if (line.startsWith("=="))
	 {
	    StringTokenizer tokenizer = new StringTokenizer(line, " ");
	    _name_length = tokenizer.nextToken().length();
	    _id_start    = _name_length + 1;
	    _id_length   = tokenizer.nextToken().length();
	    return ;
	 }
	 
	 line = reader.readLine();
	 // If there is no "=" row, the whole input is consumed here, so parsing yields an empty list.
	 if (line == null)
	    break;
      }
      return ;
   }
}
