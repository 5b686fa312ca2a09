package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteUtils;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.StatusLineMap;

/**
 * Splits a status line on whitespace into version, status code and reason phrase, recording a
 * start offset and length for each.
 */
public class StatusLineParser {
    
    /**
     * A field that is never found keeps length -1, e.g. a line holding only a version. For
     * "HTTP/1.1 200 OK\r\n" the result is version 0/8, code 9/3, reason 13/2. A passed map is
     * filled in and returned instead of allocating a new one.
     */
    public static StatusLineMap parseStatusLine(final StatusLine status, final StatusLineMap map) {
        short version_start = -1;
        short version_len = -1;
        short code_start = -1;
        short code_len = -1;
        short reason_start = -1;
        short reason_len = -1;
        
        short index = 0;
        final byte[] start_line = status.peekBytes();
        final int length = status.getLengthWithLineTerminators();

        //version start
        for(version_start = 0; index < length; ++index) {
            if(!ByteUtils.isWhitespace(start_line[index])) {
                break;
            } else {
                // Leading whitespace is skipped by moving the start one past each blank byte.
                version_start = (short)(index+1);
            }//end if / else
        }//end for
        
        //version length
        for(; index < length; ++index) {
            if(!ByteUtils.isWhitespace(start_line[index])) {
                version_len = (short)(index-version_start+1);
            } else {
                break;
            }//end if / else
        }//end for
        
        //status code start
        for(code_start = index; index < length; ++index) {
            if(!ByteUtils.isWhitespace(start_line[index])) {
                break;
            } else {
                code_start = (short)(index+1);
            }//end if / else
        }//end for
        
        //status code length
        for(; index < length; ++index) {
            if(!ByteUtils.isWhitespace(start_line[index])) {
                code_len = (short)(index-code_start+1);
            } else {
                break;
            }//end if / else
        }//end for
        
        //reason phrase start
        for(reason_start = index; index < length; ++index) {
            if(!ByteUtils.isWhitespace(start_line[index])) {
                break;
            } else {
                reason_start = (short)(index+1);
            }//end if / else
        }//end for
        
        //reason phrase length
        for(; index < length; ++index) {
            // Only CR or LF ends the phrase, so spaces inside it, and trailing ones, are counted
            // in its length.
            if(ByteUtils.isLineTerminator(start_line[index]))
                break;
            else
                reason_len = (short)(index-reason_start+1);
        }//end for
        
        //reuse map if provided 
        final StatusLineMap result;
        if(map == null) {
            result = new StatusLineMap();
        } else {
            result = map;
        }//end if / else
        
        // The version is parsed from the slice found above before all mappings are stored
        // together.
        HttpVersion version = HttpVersionParser.parseVersion(start_line, version_start, version_len);
        result.setMapping(version_start, version_len, version, code_start, code_len, reason_start, reason_len);
        
        return result;
    }//end parseStatusLine()
    
}//end class StatusLineParser
