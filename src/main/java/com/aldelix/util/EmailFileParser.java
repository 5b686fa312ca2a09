/*
 * Splits a mailbox text file into messages. A message starts at a line whose first space-separated
 * word is "From"; its header runs to the next blank line, and its body runs to the next such line
 * or to end of file. Callers construct the parser with a path, call open, then call read
 * repeatedly, and each successful read leaves one message's header, body and date in the getters.
 * _bFoundHeader records whether parseBody already consumed the next "From" line, so the following
 * read starts straight at the header. The "From" line itself is kept in neither the header nor the
 * body.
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
import java.util.Locale;
import java.util.StringTokenizer;

public class EmailFileParser {

    //--- methods
    public EmailFileParser(String strFile) {
        _strFilename = strFile;
    }

    /**
     * open must be called before read, which otherwise fails with NullPointerException on the null
     * reader.
     */
    public void open() throws IOException {
        FileReader fileReader = new FileReader(_strFilename);
        _brFile = new BufferedReader(fileReader);
    }

    public boolean read() {
        // Clearing first means a failed read leaves an empty header and body and a null date, not
        // the previous message.
        init();

        if (!_bFoundHeader) {
            // Any lines before the first "From" line are skipped and kept nowhere.
            if (!findHeader()) {
                return false;
            }
        }
        if (!parseHeader()) {
            return false;
        }
        return parseBody();
    }

    protected boolean parseHeader() {
        String strLine;
        try {
            while ((strLine = _brFile.readLine()) != null) {
                if (_bDebug) {
                    System.out.println("parseHeader: " + strLine + "\n");
                }
                // A line of only whitespace also ends the header, and that separator line is added
                // to neither part.
                if (strLine.trim().equals("")) {
                    findDate();
                    return true;
                }
                else {
                    _strHeader += strLine + "\n";
                }
            }
            // If end of file comes before a blank line ends the header, the whole message is
            // dropped and read returns false.
            closeFile();
            return false;
        }
        catch (IOException ex) {
            closeFile();
            return false;
        }
    }

    protected void init() {
        _date = null;
        _strBody = "";
        _strHeader = "";
    }

    protected void findDate() {
        String strLine;
        BufferedReader reader;
        StringTokenizer tokenizer;
        String strKey;

        try {
            reader = new BufferedReader(new StringReader(_strHeader));
            while ((strLine = reader.readLine()) != null) {
                if (_bDebug) {
                    System.out.println("findDate: " + strLine + "\n");
                }
                // Header lines are never blank after trimming, since a blank line ends the header,
                // so nextToken always finds a token here.
                tokenizer = new StringTokenizer(strLine.trim(), " ");
                strKey = tokenizer.nextToken();
                if (strKey.equals("Date:")) {
                    try {
                        _date = parseDate(strLine);
                        if (_bDebug) {
                            System.out.println("Found Date: " + _date.toString());
                        }
                    }
                    catch (Exception ex) {
                        System.err.println("Date format error: " + strLine);
                    }
                    // Only the first Date: line is examined; if it fails to parse, _date stays
                    // null.
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected boolean parseBody() {
        String strLine;

        _bFoundHeader = false;
        try {
            while ((strLine = _brFile.readLine()) != null) {
                if (_bDebug) {
                    System.out.println("parseBody: " + strLine + "\n");
                }
                if (isFirstLine(strLine)) {
                    //
                    // this is the next header
                    //
                    _bFoundHeader = true;
                    // This returns with the next message's "From" line already consumed, which is
                    // why read skips findHeader while the flag is set.
                    return true;
                }
                _strBody += strLine + "\n";
            }
            closeFile();
            // End of file still returns true, so the last message is delivered. The reader is now
            // closed, so the next read's readLine throws IOException and that read returns false.
            return true;

        }
        catch (IOException ex) {
            ex.printStackTrace();
            closeFile();
            return false;
        }
    }

    private void closeFile() {
        try {
            // Errors on close are ignored, and closing a reader that is already closed does
            // nothing.
            _brFile.close();
        }
        catch (IOException ex) {
        }
    }

    protected boolean findHeader() {
        String strLine;

        try {
            while ((strLine = _brFile.readLine()) != null) {
                if (_bDebug) {
                    System.out.println("findHeader: " + strLine + "\n");
                }
                if (isFirstLine(strLine)) {
                    return true;
                }
            }
            closeFile();
            return false;
        }
        catch (IOException ex) {
            closeFile();
            return false;
        }
    }

    protected boolean isFirstLine(String strLine) {
        StringTokenizer tokenizer;
        String strFirstWord;

        tokenizer = new StringTokenizer(strLine, " ");
        if (!tokenizer.hasMoreTokens()) {
            return false;
        }
        strFirstWord = tokenizer.nextToken();
        // The whole first token must equal "From", so a line that is just "From" matches, but
        // "From:" or ">From" do not.
        if (strFirstWord.equals("From")) {
            return true;
        }
        return false;
    }

    /**
     * Tokens three to five are taken as day, month and year and reordered to "MMM dd yyyy". The
     * month name is parsed in English, and time and zone are ignored. Missing tokens
     * throw NoSuchElementException, which findDate catches.
     */
    private Date parseDate(String strDate) throws ParseException {
        DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
        StringTokenizer tokenizer = new StringTokenizer(strDate, " ");
        String strMonth;
        String strDay;
        String strYear;

        tokenizer.nextToken(); // "Date:"
        tokenizer.nextToken(); // day of week
        strDay = tokenizer.nextToken();
        strMonth = tokenizer.nextToken();
        strYear = tokenizer.nextToken();

        java.util.Date parsed = dateFormat.parse(strMonth + " " + strDay + " " + strYear);
        // The parsed value becomes a java.sql.Date, the type imported here, so getDate returns
        // that subclass.
        Date result = new Date(parsed.getTime());

        return result;
    }

    public String getBody() {
        return _strBody;
    }

    public String getHeader() {
        return _strHeader;
    }

    public Date getDate() {
        return _date;
    }


    //--- data

    private BufferedReader _brFile = null;
    private boolean _bFoundHeader = false;
    private String _strHeader = "";
    private String _strBody = "";
    private String _strFilename;
    private Date _date;

    private boolean _bDebug = false;

}
