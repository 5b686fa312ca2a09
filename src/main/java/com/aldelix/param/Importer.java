/*
 * Reads a delimited text file byte by byte into a DataSet, as set by a DatasetImportConfiguration.
 * The constructor checks that any configured file exists. parse streams it through a
 * DataSetBuilder, starting a new cell at each configured separator byte and a new row at each line
 * end, with optional quote stripping and backslash escapes. It then names the result and attaches
 * the configuration. getSuggestedDelimiter looks only at the first line.
 */
package com.aldelix.param;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;

/**
 * Reads dataset files into memory as DataSet objects.
 */

public class Importer
{

   // ========================================================================

   public Importer(DatasetImportConfiguration config)
      throws FileNotFoundException
   {
      File f = null;
      if (config._filename != null)
      {
         f = new File(config._filename);
         if (!f.exists())
            throw new FileNotFoundException(f.getAbsolutePath());
      }

      _file = f;
      _configuration = config;
   }


   public int getSuggestedDelimiter() throws IOException
   {
      LineNumberReader reader;

      try
      {
         reader = new LineNumberReader(new FileReader(_file));
      }
      catch (FileNotFoundException fnfe)
      {
         // Since the file existance was tested in the constructor...
         Debug.log.out
            ("Importer.getSuggestedDelimiter() - This should never happen...since existance "
             + "of the file was checked in the constructor.", fnfe);
         return -1;
      }

      String line = reader.readLine();
      reader.close();

      // empty file: nothing to suggest
      if (line == null)
         return -1;

      // Returns the index into DELIMITERS of the first one found after the first character, so a
      // delimiter at position 0 is ignored; for "a;b,c" the comma is tested first and 0 is
      // returned.
      for (int i = 0; i < DELIMITERS.length; ++i)
         if (line.indexOf(DELIMITERS[i]) > 0) return i;

      return -1;
   }


   /**
    * Returns the configured cell delimeters in an array of bytes.
    */

   private byte[] getDelimiters()
   {
      // Each separator char is narrowed to a byte, so only its low eight bits are matched against
      // input.
      byte[] delims = new byte[_configuration._separators.length];
      for (int idx = delims.length - 1; idx >= 0; --idx)
         delims[idx] = (byte) _configuration._separators[idx];
      return delims;
   }


   /**
    * Parses the entire dataset file.
    */

   public DataSet parse() throws IOException
   { return parse(Integer.MAX_VALUE); }

   /**
    * Parses the specified number of rows from the file.  See
    * <code>parse()</code> for details.
    */

   public DataSet parse(int max_rows) throws IOException
   {
      // The buffered stream gives the mark/reset support that escape and CR lookahead need.
      return parse(new BufferedInputStream
         (new FileInputStream(_file), 8192), max_rows);
   }

   /**
    * Parses the specified number of rows from the stream, then closes it.
    * The stream must support mark/reset.
    */

   public DataSet parse(InputStream in, int max_rows) throws IOException
   {
      DataSetBuilder builder
         = new DataSetBuilder(_configuration._trim_spaces);
      int rd;

      try
      {
         byte[] delimiters = getDelimiters();

         loop:
         while ((rd = in.read()) >= 0)
         {
            byte b = (byte) rd;

            // A separator ends the cell before any other check; only bytes consumed inside the
            // quote loop or as an escape letter skip this test.
            if (ByteArrayUtils.findChar(b, delimiters, 0, delimiters.length) >= 0)
            {
               builder.nextCell();
               continue;
            }

            switch (b)
            {
               case '\"': // quoted value?
               {
                  // With quote trimming, everything up to the next quote, separators and line ends
                  // included, goes into the current cell, so "a,b" yields one cell a,b.
                  if (_configuration._trim_quotes)
                  {
                     // '..' quoting: copy up to the closing quote, which is
                     // dropped
                     while ((b = (byte) (rd = in.read())) != '\"')
                     {
                        if (rd < 0)
                           // unterminated quote: stop parsing
                           break loop;
                        builder.addByte(b);
                     }
                  }
                  else
                  {
                     builder.addByte(b);
                  }
                  continue loop;
               }

               case '\\':
               {
                  if (_configuration._parse_escaped_chars)
                  {
                     // '\X' escape
                     in.mark(1);
                     rd = in.read();
                     // Only the seven listed letters are translated, \a and \e into the bell and
                     // escape control codes; for any other byte, or end of stream, reset pushes it
                     // back so the backslash itself is stored.
                     switch ((char) rd)
                     {
                        case '\\':
                           b = '\\';
                           break;
                        case 'f':
                           b = '\f';
                           break;
                        case 'a':
                           b = 7;
                           break;
                        case 'r':
                           b = '\r';
                           break;
                        case 'n':
                           b = '\n';
                           break;
                        case 't':
                           b = '\t';
                           break;
                        case 'e':
                           b = 27;
                           break;
                        default:
                           in.reset();
                     }
                  }
                  builder.addByte(b);
                  continue loop;
               }

               // No break: a CR falls through to the LF case after consuming an optional LF, so
               // CR, LF and CRLF each end exactly one row.
               case '\r':
               {
                  // look ahead for CRLF
                  in.mark(1);
                  rd = in.read();
                  if (rd != '\n')
                     in.reset();
               }

               case '\n':
               {
                  // EOL
                  builder.nextRow();
                  // With max_rows 2 the second line end stops reading and the rest of the stream
                  // is left unread; a value of 0 or less stops at the first line end.
                  if (--max_rows <= 0)
                     break loop;
                  continue loop;
               }

               // plain ol' char?  consume
               default:
                  builder.addByte(b);
                  continue loop;
            }
         }
      }
      finally
      {
         // The stream is closed on every exit, so callers cannot reuse it.
         in.close();
      }

      String name = _configuration._name;
      if (name == null)
         name = "n/a";

      DataSet dataset
         = builder.toDataSet(name, _configuration._use_first_row);
      dataset.setImportConfig(_configuration);

      return dataset;
   }




   // ========================================================================

   private final File _file;
   private final DatasetImportConfiguration _configuration;

   /**
    * getSuggestedDelimiter returns an index into this array, which lines up with DELIMITER_TITLES.
    */
   public static final String[] DELIMITERS
      = new String[]{",", "\t", " ", ";"}; // comma, tab, space, semicolon
   public static final String[] DELIMITER_TITLES
      = new String[]{"comma", "tab", "space", "semicolon"};
   public static final char[] WHITESPACE = new char[]{' ', '\t'};

   private static final byte BACKSLASH = (byte) '\\';
}
