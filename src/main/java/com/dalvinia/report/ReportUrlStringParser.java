package com.dalvinia.report;

import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Parses and stores information extracted from a report URL.
 */
public class ReportUrlStringParser implements ReportUrlParser {
    
    public ReportUrlStringParser(String prefix, String url) {
        
        if (!url.startsWith(prefix))
            throw new IllegalArgumentException("Non report url: " + url);
        
        _url = url;
        _path_start = prefix.length();
        
        // The search starts at the path so that a '?' inside the prefix is not mistaken for the
        // query start.
        int query_start = url.indexOf('?', _path_start);
        if (query_start >= 0) {
            _path_end = query_start;
            _query_start = query_start+1;
        } else {
            _path_end = url.length();
            // -1 marks that there is no query string, which storeProperties checks.
            _query_start = -1;
        }
    }
    
    public String getUrl() {
        return _url;
    }
    
    public void storeProperties(Map<? super String, ? super String> props) {
        if (_query_start >= 0) {
            StringTokenizer tokenizer = new StringTokenizer(_url.substring(_query_start), "&");
            while (tokenizer.hasMoreTokens()) {
                String keyvalue = tokenizer.nextToken();
                int eq = keyvalue.indexOf('=');
                // Pairs without '=' are skipped, so in "report_id=3&x" only report_id gets stored.
                if (eq >= 0) {
                    props.put(keyvalue.substring(0,eq), keyvalue.substring(eq+1));
                }
            }
        }
    }
    
    public Properties getProperties() {
        Properties props = new Properties();
        storeProperties(props);
        return props;
    }
    
    public String getFullPath() {
        // Includes the prefix but drops the query string.
        return _url.substring(0, _path_end);
    }
    
    public String getPath() {
        return _url.substring(_path_start, _path_end);
    }
    
    public String[] getReportPathSegments() {
        return getPath().split("/");
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof ReportUrlParser))
            return false;
        
        ReportUrlParser that = (ReportUrlParser)obj;
        // Any ReportUrlParser with the same path and parameters is equal, whatever its prefix or
        // full URL.
        if (getPath().equals(that.getPath()) && getProperties().equals(that.getProperties())) {
            return true;
        }
        
        return false;
    }
    
    public int hashCode() {
        return ReportUrlParser.class.hashCode() ^ getPath().hashCode() ^ getProperties().hashCode();
    }
    
    public void dispose() {
    }
    
    private final String _url;
    
    // indexes into the url string
    private final int _path_start;
    private final int _path_end;
    private final int _query_start;
}
