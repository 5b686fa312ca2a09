package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Extract user variable value which is a part of URL path in a Response header.
 * This actor reads portion of a URL path following a pre-determined anchor.
 * The anchor string is to be declared when extractor is constructed.
 * It has to match exactly as it appears in the trace.
 * <H3>Example</H3> - Location header.<BR>
 * Header:<BR>
 * Location: http://shop.example/store/productList.next?TQNCNG0MHQJ10DSEDE3DDU4SMU.1?intlid=2000376&cid=12&name=Gift+Cards&npag=nofollow<BR>
 * create this extractor as:<BR>
 * new HeaderUrlPartialPathExtractor(HeaderID.LOCATION, "next?", "nextvar");<BR>
 * The above extractor would cause extraction of all characters starting with "TQNCNG0MHQJ10DSEDE3DDU4SMU.1",
 * into a variable_name called "nextvar".  These variable_names names could then be used anywhere a valid
 * variable could appear.  For example like this: <BR>
 * <BR>http://app.example/<b>$(nextvar)</b><BR><BR>
 */
public class HeaderUrlPartialPathExtractor extends BaseExtractor 
implements Serializable {
    private byte[] _prefix;
    private String _variable_name;
    private HeaderID _header_id;

    static final long serialVersionUID = 5358392850367805318L;

    /**
     * Creates extractor.
     * @param header_id response header with to extract from.
     * @param prefix String pattern after which to extract.
     * @param user_variable_name name of the user variable.
     *
     */
    public HeaderUrlPartialPathExtractor(HeaderID header_id, byte[] prefix, String user_variable_name) {
        // None of the arguments is checked here. The prefix is used unchecked in extractData and
        // getDescription.
        _header_id = header_id;
        _prefix = prefix;
        _variable_name = user_variable_name;
    }

    public boolean requiresContent(){
        return false;
    }
    
    /**
     * Extractor implementation.
     */
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler ds)
    	throws ExtractorSourceNotFoundException {
        final HeaderSet headers = response.getHeaders();
        final int header_num = headers.findHeaderByID(_header_id);
        if (header_num == -1) {
            throw new ExtractorSourceNotFoundException(
                    "Header " + _header_id + " not present in response");
        }
        final int start = headers.getHeaderValueStart(header_num);
        final int length = headers.getHeaderValueLength(header_num);
        final byte[] data = headers.peekBytes();
        // Searches only within the header value, from start for length bytes.
        int target_start = ByteArrayUtils.findSubarray(
                data, start, length, _prefix);
        if (target_start == -1) {
            throw new ExtractorSourceNotFoundException("Header " + _header_id+
                    " did not contain anchor "+new String(_prefix));
        }
        // move target_start past the anchor, to the first captured character:
        target_start += _prefix.length;
        int target_end = target_start;
        // loop over target_end until we find preset of chars that would end
        // captured string.  We start looking for terminator char at the
        // character following target_start, if the value has one:
        captureLoop:
        for (target_end = Math.min(target_end + 1, start + length); target_end < start+length; target_end++) {
            switch (data[target_end]){
                case '?':
                case ';':
                case '/':
                case '"':
                case '\r':
                case '\n':
                case ' ':
                    // if we are at one of the above chars, break out, we're done.
                    break captureLoop;
            }
        }
        // capture value:
        final byte[] result = ByteArrayUtils.copy(data, target_start, target_end - target_start);
        // Logs the extracted value together with the full header it came from.
        if (_debug_show_extraction) 
            Debug.log.out("HeaderUrlPartialPathExtractor.extractData(): "+_variable_name+"="+new String(result)
                    +"\n  from header: "+headers.getHeader(header_num));
        user.setVariable(_variable_name, result);
    }

    public CharSequence getDescription() {
        return TextFactory.getText("HeaderUrlPartialPathExtractor.description",
                new Object[] {_header_id, new String(_prefix), _variable_name});
    }


    @Override
    public String getVariableName() {
        return _variable_name;
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        return this;
    }
}
