/*
 * Reads delimited text from a file or a caller's stream into a DataSet, one byte at a time. Each
 * byte either ends a cell, ends a row, or is appended to the current cell by a DataSetBuilder. The
 * DatasetImportConfiguration sets the separators, quote stripping, escape decoding, space trimming
 * and whether the first row is a header. getSuggestedDelimiter reads only the first line of the
 * file and returns an index into DELIMITERS, which a caller can use to pick a separator before
 * parsing.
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

public class Importer
{
    private final File _file; // Import file.
    private final DatasetImportConfiguration _configuration;

    public Importer( final DatasetImportConfiguration config ) throws FileNotFoundException
    {
        File f = null;

        // Existence is checked only when a filename is given; otherwise _file stays null and the
        // file-based methods have no file to open.
        if( config._filename != null )
        {
            f = new File(config._filename);
            if( ! f.exists() )
                throw  new FileNotFoundException(f.getAbsolutePath());
        }

        _file = f;

        _configuration = config;
    }

    /**
     * Returns the index of the first DELIMITERS entry, in array order, that occurs in the first
     * line, so "a;b,c" yields 0 (comma) even though the semicolon comes first; returns -1 for an
     * empty file or when no entry matches.
     */
    public int getSuggestedDelimiter() throws IOException
    {
        LineNumberReader reader;
        try {
            reader = new LineNumberReader(new FileReader(_file));
        } catch (FileNotFoundException e) {
            // This should never happen...since existance of the file was checked in the constructor.
            Debug.log.out("Importer.getSuggestedDelimiter() - This should never happen...since existance of the file was checked in the constructor.", e);
            return -1;
        }

        final String line = reader.readLine();
        reader.close();

        // Empty file - nothing to suggest.
        if( line == null )
            return -1;

        for(int i = 0; i < DELIMITERS.length; i++)
        {
            // The test is > 0, so a delimiter found only at position 0 of the line is not counted.
            if( line.indexOf(DELIMITERS[i]) > 0 )
                return i;
        }

        return -1;
    }

    /**
     * DELIMITERS and DELIMITER_TITLES are parallel arrays, so one index from getSuggestedDelimiter
     * selects both the separator and its title.
     */
    public static final String[] DELIMITERS = { ",", "\t", " ", ";" };
    public static final String[] DELIMITER_TITLES = { "comma", "tab", "space", "semicolon" };

    public static final char[] WHITESPACE = { ' ', '\t' };

    /**
     * Narrows each configured separator char to a byte, keeping only its low 8 bits, because parse
     * compares raw input bytes.
     */
    private byte[] getDelimiters()
    {
        byte[] delims = new byte[_configuration._separators.length];
        for( int idx = delims.length - 1; idx >= 0; idx-- )
            delims[idx] = (byte) _configuration._separators[idx];
        return delims;
    }

    public DataSet parse() throws IOException
    {
        return parse(Integer.MAX_VALUE);
    }

    public DataSet parse( int limit ) throws IOException
    {
        return parse( new BufferedInputStream(new FileInputStream(_file), 8192), limit );
    }

    /**
     * Reading ahead after a carriage return or backslash uses mark/reset, so the stream must
     * support it; parse(int) wraps the file in a BufferedInputStream, which does.
     */
    public DataSet parse( final InputStream in, int max_rows )throws IOException
    {
        DataSetBuilder builder = new DataSetBuilder( _configuration._trim_spaces );

        try
        {

            final byte[] delimiters = getDelimiters();

            int rd;
            byte b;

            quotes : while( (rd = in.read()) >= 0 )
            {
                b = (byte) rd;
                // The separator test runs before the switch, so a separator byte that is also a
                // newline, quote or backslash ends a cell instead of taking its special meaning.
                if( ByteArrayUtils.findChar( b, delimiters, 0, delimiters.length ) >= 0 )
                {
                    builder.nextCell();
                    continue;                    
                }

                switch( b )
                {
                    case '\n':
                        break;
                    // A carriage return followed by a line feed consumes both bytes, so CRLF ends
                    // one row, not two; any other next byte is pushed back.
                    case '\r':
                        in.mark(1);
                        rd = in.read();
                        if( rd != '\n' )
                            in.reset();
                        break;
                    case '"':
                        // With quote trimming, every byte up to the next quote is added verbatim,
                        // including separators and line breaks, and the closing quote is dropped.
                        // End of input inside quotes stops parsing. Without quote trimming, the
                        // quote byte is kept as ordinary data.
                        if( _configuration._trim_quotes )
                        {
                            do
                            {
                                if( (rd = in.read()) < 0 )
                                    break quotes;
                                b = (byte) rd;
                                if( b == '"' )
                                    continue quotes;
    
                                builder.addByte(b);
                            }
                            while ( true );
                        }
                        builder.addByte(b);
                        continue;
                    case '\\':
                        // A recognised letter replaces b with its control byte. An unknown
                        // character, or end of input, resets the stream, so the backslash itself
                        // is added and the next byte is read normally: "\q" gives '\' then 'q'.
                        if( _configuration._parse_escaped_chars )
                        {
                            in.mark(1);

                            rd = in.read();
                            final char c = (char) rd;

                            switch( c )
                            {
                                case 'n': // Line feed
                                    b = '\n';
                                    break;
                                case 'r': // Carriage return
                                    b = '\r';
                                    break;
                                case 't': // Horizontal tab
                                    b = '\t';
                                    break;
                                case 'f': // Form feed
                                    b = '\f';
                                    break;
                                case 'e': // Escape
                                    b = 0x1b;
                                    break;
                                case 'a': // Alarm (beep, bell)
                                    b = 0x07;
                                    break;
                                case '\\':
                                    b = '\\';
                                    break;
                                default:
                                    in.reset();
                                    break;
                            }
                            
                        }
                        builder.addByte(b);
                        continue;
                    default:
                        builder.addByte(b);
                        continue;
                }

                // End of line reached.
                builder.nextRow();
                // max_rows counts completed rows, so parse(1) stops right after the first line
                // break. Bytes after a final line with no terminator reach the builder without a
                // nextRow call here.
                if( --max_rows <= 0 )
                    break;
            }
        }
        finally
        {
            // The stream is closed even when reading throws.
            in.close();
        }

        // A configuration without a name still yields a named dataset.
        String name = _configuration._name;
        if( name == null )
            name = "n/a";

        final DataSet dataset = builder.toDataSet( name, _configuration._use_first_row );

        dataset.setImportConfig(_configuration);

        return dataset;
    }

    private static final byte BACKSLASH = (byte)'\\';


}
