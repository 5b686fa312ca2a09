/*
 * Walks an archive tree of trace directories and copies each traced HTTP transaction into the
 * matching directory of a dump tree. The nested map methods descend through T, BC, VU and R
 * directories, each storing its current directory in a field before recursing, so later steps can
 * read them. For each repeat, mapRepeat reads log.txt, uses the dump's summary.txt to find the TC
 * directory, then the page lines and request lines to find W and TXN directories. A page line must
 * come before its requests, because it sets the page directory and resets the per-URL counts that
 * copyTransaction reads.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceMapper
{
  /**
   * Current position in the archive walk, overwritten by each loop; the test, user and repeat
   * names later form the output file suffix.
   */
  private File _current_test;
  private File _current_case;
  private File _current_user;
  private File _current_repeat;
  private File _dump_test_dir;
  private File _dump_page_dir;
  private File _dump_txn_dir;
  private final File _archive_dir;
  private final File _dump_dir;
  /**
   * Counts how often each URL has been requested on the current page; cleared whenever a new page
   * line is read.
   */
  private final Map<String, Integer> _page_url_counts = new HashMap<String, Integer>();
  
  private TraceMapper(File arch, File dump)
  {
    _archive_dir = arch;
    _dump_dir = dump;
  }
  
  /**
   * args[0] is the archive root holding T directories, args[1] the dump directory holding
   * summary.txt and TC directories.
   */
  public static void main(String args[]) throws Exception
  {
    File trace_in  = new File( args[0] );
    File trace_out = new File( args[1] );
    
    new TraceMapper(trace_in, trace_out).map();
    System.out.println("OK");
  }
  
  private void map() throws Exception
  {
    File tests[] = _archive_dir.listFiles( new TraceDirectoryFilter("T") );
    for ( int i = 0; i < tests.length; i++ )
    {
      _current_test = tests[i];
      mapTest();
    }
  }
  
  private void mapTest() throws Exception
  {
    File bus_cases[] = _current_test.listFiles(new TraceDirectoryFilter("BC"));
    for ( int i = 0; i < bus_cases.length; i++ )
    {
      _current_case = bus_cases[i];
      mapBusinessCase();
    }
  }
      
  private void mapBusinessCase() throws Exception
  {
    File v_users[] = _current_case.listFiles(new TraceDirectoryFilter("VU"));
    for ( int i = 0; i < v_users.length; i++ )
    {
      _current_user = v_users[i];
      mapUser();
    }
  }
  
  private void mapUser() throws Exception
  {
    File repeats[] = _current_user.listFiles(new TraceDirectoryFilter("R"));
    for ( int i = 0; i < repeats.length; i++ )
    {
      _current_repeat = repeats[i];
      mapRepeat();
    }
  }
  
  /**
   * Returns dir's path relative to the grandparent of the dump directory, with a trailing
   * separator, quoted for regex use; with dump /a/b/dump and dir /a/b/dump/TC0001 the root is /a
   * and the result matches "b/dump/TC0001/".
   */
  private String quotedRelativeDumpDirectory(File dir)
  {
    String path = dir.getAbsolutePath() + File.separator;
    File root = _dump_dir.getAbsoluteFile().getParentFile();
    root = root.getParentFile();
    path = path.substring( root.getAbsolutePath().length() + 1 );
    return Pattern.quote(path);
  }
  
  /**
   * Pads page numbers to at least four digits with no grouping, so page "7" becomes W0007.
   */
  private static NumberFormat _dump_file_namer = NumberFormat.getInstance();
  static
  {
    _dump_file_namer.setMinimumIntegerDigits(4);
    _dump_file_namer.setMaximumFractionDigits(0);
    _dump_file_namer.setGroupingUsed(false);
  }
  
  private void mapRepeat() throws Exception
  {
    File log = new File(_current_repeat, "log.txt");
    BufferedReader reader = new BufferedReader(new FileReader(log));
    try {
    // first line
    String line = reader.readLine();
    // second line
    line = reader.readLine();
    // The case name is whatever follows the first 36 characters of the second log line.
    String case_name = line.substring(36);
    File dump_summary = new File(_dump_dir, "summary.txt");
    Reader summary_reader = FileUtilities.openText(dump_summary);
    StringBuilder dump_summary_content = new StringBuilder( (int)dump_summary.length() );
    char buf[] = new char[4096];
    int len;
    while ((len=summary_reader.read(buf)) >= 0)
    {
      dump_summary_content.append(buf, 0, len);
    }
    summary_reader.close();
    
    // search for corresponding TC<nnnn> directory in summary.txt
    Pattern tc_lookup = Pattern.compile("\\d+\\) Testcase " + Pattern.quote(case_name) + 
      " in directory " + quotedRelativeDumpDirectory(_dump_dir) + "(TC\\d{4})");
    Matcher m = tc_lookup.matcher(dump_summary_content);
    m.find();
    _dump_test_dir = new File( _dump_dir, m.group(1) );
    
    Pattern page_pattern = Pattern.compile("\\d{2}:\\d{2}\\.\\d{3} WPS: started page #(\\d+), PAGE=.*");
    Pattern rqst_pattern = Pattern.compile("\\d{2}:\\d{2}\\.\\d{3} TQS: started request for: (.*)");
    Pattern tlog_pattern = Pattern.compile("log=(T\\d+\\.txt)");
    // Remaining log lines are scanned; only page-start and request-start lines matter, all others
    // are ignored.
    while ((line=reader.readLine()) != null)
    {
      if ((m=page_pattern.matcher(line)).matches())
      {
        _dump_page_dir = new File(_dump_test_dir,
          'W' + _dump_file_namer.format( _dump_file_namer.parse(m.group(1)) ));
        _page_url_counts.clear();
      }
      else if ((m=rqst_pattern.matcher(line)).matches())
      {
        // The line right after a request line must carry log=T<digits>.txt, naming the captured
        // transaction file inside the repeat directory.
        Matcher log_matcher = tlog_pattern.matcher(reader.readLine());
        log_matcher.find();
        copyTransaction( dump_summary_content, new File(_current_repeat, log_matcher.group(1)), m.group(1));
      }
    }
    } finally {
      reader.close();
    }
  }
 
  /**
   * Locates the TXN directory listed in summary.txt for this URL under the current page directory,
   * then copies the traced file there.
   */
  private void copyTransaction(CharSequence dump_summary_content, File traced, String url) throws Exception
  {
    Pattern p = Pattern.compile(Pattern.quote(url) + " in dir " + 
      quotedRelativeDumpDirectory(_dump_page_dir) + "(TXN\\d{4})");
    Matcher m = p.matcher(dump_summary_content);
    // Repeated requests for the same URL on one page take successive matches, so each resolves to
    // its own TXN directory.
    Integer seen = _page_url_counts.get(url);
    int skip = (seen == null) ? 0 : seen.intValue();
    _page_url_counts.put(url, skip + 1);
    m.find();
    // Each extra find skips an earlier occurrence: the third request for the same URL on a page
    // has skip 2 and lands on the third match.
    for (int i = 0; i < skip; i++)
    {
      m.find();
    }
    _dump_txn_dir = new File(_dump_page_dir, m.group(1));
    copyTransaction(traced);
  }
  
  /**
   * The traced file holds raw request bytes, a CRLF-framed dashed separator, then the response
   * bytes; they are split into a request .txt and a response .log.
   */
  private void copyTransaction(File traced) throws Exception
  {
    byte captured[] = FileUtilities.loadFile(traced);
    byte sep[] = "\r\n---------------------------------------------------------------------------\r\n".getBytes();
    int sep_idx = ByteArrayUtils.findSubarray(captured, 0, captured.length, sep);
    
    // Gives names like request_T1_VU2_R3.txt, so traces from different tests, users and repeats
    // can share one TXN directory.
    String file_suffix = "_" + _current_test.getName() + '_' + _current_user.getName() + '_' + _current_repeat.getName();
    File out_file = new File(_dump_txn_dir, "request" + file_suffix + ".txt");
    OutputStream out = new FileOutputStream(out_file);
    out.write(captured, 0, sep_idx);
    HttpRequest rqst = HttpRequestFactory.createFromRawBytes( new ByteArrayBuffer(captured, sep_idx) );

    // The writer wraps the same stream, so the readable parameter listing follows the raw request
    // bytes; closing it also closes out.
    Writer w = new OutputStreamWriter(out);
    writeFriendlyRequest(w, rqst);
    w.close();
    
    out_file = new File(_dump_txn_dir, "response" + file_suffix + ".log");
    // Steps past the separator so the response file starts with the first response byte.
    sep_idx += sep.length;
    out = new FileOutputStream(out_file);
    out.write(captured, sep_idx, captured.length - sep_idx);
    out.close();
  }
  
  /**
   * Appends a query parameter section only when the URL has parameters, and a form field section
   * only when a Content-Type is present.
   */
  public static void writeFriendlyRequest(Writer writer, HttpRequest request) throws IOException
  {
    HttpUrl url = request.getRequestLine().getUrl();
    if (url.getNumberQueryParameters() > 0)
    {
      writer.write("\r\n----------------------[Query Parameters]----------------------\r\n");
      for (int qry = 0; qry < url.getNumberQueryParameters(); qry++)
      {
        writer.write( url.getQueryParameter(qry) );
        writer.write("\r\n");
      }
    }
    String content_type = request.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
    // Any Content-Type starting with multipart/form-data, with or without parameters, skips the
    // form field listing.
    if (content_type != null && !content_type.startsWith("multipart/form-data"))
    {
      BodyFieldMap field_map = BodyFieldMap.getMap(request);
      
      writer.write("\r\n----------------------[Form Field Params]---------------------\r\n");
      for ( int fld = 0; fld < field_map.getNumberFields(); fld++ )
      {
        String field_name = field_map.getFieldName(fld);
        // Fields without a name are written with a placeholder so each line still reads
        // name=value.
        if ( field_name == null )
        {
          writer.write("<no field name>");
        }
        else
        {
          writer.write(field_name);
        }
        writer.write('=');
        writer.write( field_map.getFieldValue(fld) );
        writer.write("\r\n");
      }
    }
  }
  
  /**
   * Accepts only directories whose name is the prefix followed by digits, e.g. T12 for "T" but not
   * T1a; the bare prefix with no digits also passes.
   */
  private static class TraceDirectoryFilter implements FileFilter
  {
    private final String _prefix;
    
    public TraceDirectoryFilter(String prefix)
    {
      _prefix = prefix;
    }
    
    public boolean accept(File f)
    {
      if ( !f.isDirectory())
      {
        return false;
      }
      String name = f.getName();
      if (!name.startsWith(_prefix))
      {
        return false;
      }
      // continue if rest of string only contains digits (nnn)
      for (int i=_prefix.length(); i < name.length(); i++)
      {
        if (!Character.isDigit( name.charAt(i) ))
        {
          return false;
        }
      }
      
      return true;
    }
  }
}
