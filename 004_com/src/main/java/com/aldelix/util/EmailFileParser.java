/*
 * Splits a mailbox-style text file into successive messages, each starting at a line whose first
 * space-separated token is "From". Call open() before read(). Each read() clears the header, body
 * and date, then skips to a "From" line unless the previous call already consumed one. It collects
 * header lines up to the first blank line and takes the date from a "Date:" line, then gathers
 * body lines until the next "From" line or the end of the file. _bFoundHeader carries that
 * already-read start line over to the next read().
 */
package com.aldelix.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

public class EmailFileParser
{
	public EmailFileParser(String strFile)
	{
		_strFilename = strFile;
	}
	
	public void open() throws IOException
	{
		FileReader fr = new FileReader(_strFilename);
		_brFile = new BufferedReader(fr);
	}
	
	public boolean read()
	{
		init();
		
		// parseBody stops by reading the next "From" line, so searching again here would skip that
		// whole message.
		if (_bFoundHeader == false)
			if (findHeader() == false)
				return closeFile();
		
		if (parseHeader() == false)
			return closeFile();
		
		if (parseBody() == false)
			return closeFile();
		
		return true;
	}
	
	// Releases the file once no further message can be read; always returns false.
	private boolean closeFile()
	{
		try
		{
			if (_brFile != null)
				_brFile.close();
		}
		catch (IOException ex)
		{
		}
		return false;
	}
	
	protected boolean parseHeader()
	{
		try
		{
			String strLine;
			
			while ( (strLine = _brFile.readLine()) != null)
			{
				if (_bDebug)
					System.out.println("parseHeader: " + strLine + "\n");
				
				// A blank or whitespace-only line ends the header. The "From" line itself is never
				// stored in _strHeader.
				if (strLine.trim().equals(""))
				{
					findDate();
					return true;
				}
				else
					_strHeader += strLine + "\n";
			}
			
			// Reaching the end of the file before a blank line means no complete message, so
			// read() closes the file.
			return false;
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	protected void init()
	{
		_date = null;
		_strBody = "";
		_strHeader = "";
	}
	
	// Parse the date found in the header member string
	protected void findDate()
	{
		try
		{
			BufferedReader br = new BufferedReader(new StringReader(_strHeader));
			String strLine;
			StringTokenizer st;
			String strKey;
			
			while ((strLine = br.readLine()) != null)
			{
				if (_bDebug)
					System.out.println("findDate: " + strLine + "\n");
				// Every stored header line has text, because parseHeader stops at the first blank
				// one, so nextToken finds a token.
				st = new StringTokenizer(strLine.trim(), " ");
				strKey = st.nextToken();
				if (strKey.equals("Date:"))
				{
					try
					{
						_date = parseDate(strLine);
						if (_bDebug)
							System.out.println("Found Date: " + _date.toString());
					}
					catch (Exception ex)
					{
						System.err.println("Date format error: " + strLine);
					}
					// Only the first "Date:" line is used; if it fails to parse, _date stays null.
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	
	}
	
	protected boolean parseBody()
	{
		_bFoundHeader = false;
		
		try
		{
			String strLine;
			
			while ((strLine = _brFile.readLine()) != null)
			{
				if (_bDebug)
					System.out.println("parseBody: " + strLine + "\n");
				
				if (isFirstLine(strLine) == true)
				{
					_bFoundHeader = true;
					return true;
				}
				else
					_strBody += strLine + "\n";
			}
			
			// The end of the file also ends a body, so the last message is still returned; the
			// next read() then fails in findHeader.
			return true;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	protected boolean findHeader()
	{
		try
		{
			String strLine;
			
			while ((strLine = _brFile.readLine()) != null)
			{
				if (_bDebug)
					System.out.println("findHeader: " + strLine + "\n");
				if (isFirstLine(strLine) == true)
					return true;
			}
			
			return false;
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	// If this is the first line of a message, return true, else false
	// the first line always starts with "From";
	protected boolean isFirstLine(String strLine)
	{
		StringTokenizer st = new StringTokenizer(strLine, " ");
		
		if (st.hasMoreTokens() == false)
			return false;
		
		String strFirstWord = st.nextToken();
		
		if (strFirstWord.equals("From")) return true;
		
		return false;
	}
	
	private Date parseDate(String strDate) throws ParseException
	{
		// The first two tokens are skipped and the next three are read as day, month and year. For
		// example, "Date: Wkd, 05 Mon 2000" is reordered to "Mon 05 2000".
		DateFormat df = new SimpleDateFormat("MMM dd yyyy");
		StringTokenizer st = new StringTokenizer(strDate, " ");
		st.nextToken();
		st.nextToken();
		String strDay = st.nextToken();
		String strMonth = st.nextToken();
		String strYear = st.nextToken();
		
		java.util.Date d = df.parse(strMonth + " " + strDay + " " + strYear);
		Date	d1 = new Date(d.getTime());
		return d1;
	}
	
	public String getBody()
	{ return _strBody; }
	
	public String getHeader()
	{ return _strHeader; }
	
	public Date getDate()
	{ return _date; }
	
	private BufferedReader _brFile = null;
	private boolean _bFoundHeader = false;
	private String _strHeader = ""; // the header of the file
	private String _strBody = ""; // the body of the file
	private String _strFilename; // the name of the file
	private Date _date; // the date of the message
	private boolean _bDebug = false;
	
}
