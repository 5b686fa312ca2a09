/*
 * Command-line tool, with args[0] as the trace archive and args[1] as the dump directory. It walks
 * the archive tree of T, BC, VU and R directories, one level per method, and stores the current
 * directory of each level in fields. For each repeat it reads log.txt, looks up the case's TC
 * directory in the dump's summary.txt, and then follows the page and request lines in order. Each
 * page line sets the W directory, and each request is matched to its TXN directory. Its trace file
 * is then split into request and response files inside that TXN directory, and the request file
 * also gets a readable parameter listing.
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

/**
 * Scans an archive of WPS traces and maps them to transaction IDs in
 * a dump directory.
 *
 */
public class TraceMapper {

    private final File _archive_dir;
    private final File _dump_dir;

    /**
     * These fields are set by the walk before use: _dump_page_dir must come from a page line
     * before any request line reaches copyTransaction.
     */
    private File _dump_page_dir;
    private File _dump_txn_dir;
    private File _current_test;
    private File _current_case;
    private File _current_user;
    private File _current_repeat;
    private File _dump_test_dir;
    /**
     * Counts how often each URL has been seen on the current page; cleared on every page line.
     */
    private final Map<String, Integer> _page_url_counts = new HashMap<String, Integer>();

    private TraceMapper(File arch, File dump) {
        _archive_dir = arch;
        _dump_dir = dump;
    }

    public static void main(String[] args) throws Exception {
        File trace_in = new File(args[0]);
        File trace_out = new File(args[1]);
        new TraceMapper(trace_in, trace_out).map();
        System.out.println("OK");
    }

    private void map() throws Exception {
        File[] tests = _archive_dir.listFiles(new TraceDirectoryFilter("T"));
        for (int i = 0; i < tests.length; ++i) {
            _current_test = tests[i];
            mapTest();
        }
    }

    private void mapTest() throws Exception {
        File[] bus_cases = _current_test.listFiles(new TraceDirectoryFilter("BC"));
        for (int i = 0; i < bus_cases.length; ++i) {
            _current_case = bus_cases[i];
            mapBusinessCase();
        }
    }

    private void mapBusinessCase() throws Exception {
        File[] v_users = _current_case.listFiles(new TraceDirectoryFilter("VU"));
        for (int i = 0; i < v_users.length; ++i) {
            _current_user = v_users[i];
            mapUser();
        }
    }

    private void mapUser() throws Exception {
        File[] repeats = _current_user.listFiles(new TraceDirectoryFilter("R"));
        for (int i = 0; i < repeats.length; ++i) {
            _current_repeat = repeats[i];
            mapRepeat();
        }
    }

    private String quotedRelativeDumpDirectory(File dir) {

        // Builds the path of dir with a trailing separator, relative to the dump directory's
        // grandparent, and quotes it for regex use. Example: dump /data/runs/dump with dir
        // /data/runs/dump/TC0001 gives root /data and the result runs/dump/TC0001/. The dump
        // directory must have two parent levels.
        String path = dir.getAbsolutePath() + File.separator;
        // take off two parent directory levels
        File root = _dump_dir.getAbsoluteFile().getParentFile();
        root = root.getParentFile();
        // cut out the root part
        path = path.substring(root.getAbsolutePath().length() + 1);
        return Pattern.quote(path);
    }

    private void mapRepeat() throws Exception {
        File log = new File(_current_repeat, "log.txt");
        BufferedReader  reader = new BufferedReader(new FileReader(log));
        try {
        // read up to the line that names the case: "<elapsed> started testcase NAME"
        String line, mark = " started testcase ";
        while ((line = reader.readLine()).indexOf(mark) < 0);
        // now compute a search string for the right case summary in the dump summary
        String case_name = line.substring(line.indexOf(mark) + mark.length());
        // read the whole dump summary
        File dump_summary = new File(_dump_dir, "summary.txt");
        // The whole summary is held in memory because each request runs its own regex search over
        // it.
        Reader summary_reader = FileUtilities.openText(dump_summary);
        StringBuilder dump_summary_content = new StringBuilder((int) dump_summary.length());
        char[] buf = new char[4096];
        int len;
        while ((len = summary_reader.read(buf)) >= 0) {
            dump_summary_content.append(buf, 0, len);
        }
        summary_reader.close();
        // create the pattern for searching the test case
        Pattern tc_lookup = Pattern.compile(
                "\\d+\\) Testcase " +
                Pattern.quote(case_name) +
                " in directory " +
                quotedRelativeDumpDirectory(_dump_dir) +
                "(" + "TC\\d{4})"
        );
        // The summary must contain this case name with the dump directory. The first match
        // supplies the TC directory named by the four digits after it.
        Matcher m = tc_lookup.matcher(dump_summary_content);
        // we should find the one and only test case corresponding to the
        // current repeat - find it
        m.find();
        _dump_test_dir = new File(_dump_dir, m.group(1));
        // create needed search patterns
        Pattern page_pattern = Pattern.compile(
                "\\S+ started page #(\\d+), PAGE=.*"
        );
        Pattern rqst_pattern = Pattern.compile(
                "\\S+ started request for: (.*)"
        );
        Pattern tlog_pattern = Pattern.compile("log=(T\\d+\\.txt)");
        // now process transactions
        while ((line = reader.readLine()) != null) {
            // see if the line is a page line
            m = page_pattern.matcher(line);
            // A page line's number is parsed and reformatted to four digits, so page 12 maps to
            // directory W0012. This also resets the per-URL counts for the new page.
            if (m.matches()) {
                // find the page directory
                _dump_page_dir = new File(_dump_test_dir, "W" +
                        _dump_file_namer.format(_dump_file_namer.parse(m.group(1))));
                _page_url_counts.clear();
                continue;
            }
            // see if the line is a transaction line
            m = rqst_pattern.matcher(line);
            // Group 1 is the requested URL, which is later matched literally in the summary.
            if (m.matches()) {
                // The first line after a request line that contains log=T<digits>.txt (past its
                // indented connection handler line) names the trace file in the repeat directory.
                Matcher log_matcher = tlog_pattern.matcher(reader.readLine());
                while (!log_matcher.find()) log_matcher = tlog_pattern.matcher(reader.readLine());
                // The log must contain such a line after every request line, or reading runs past
                // its end.
                copyTransaction(dump_summary_content, new File(_current_repeat, log_matcher.group(1)), m.group(1));
            }
        }
        } finally {
            reader.close();
        }
    }

    private void copyTransaction(CharSequence dump_summary_content, File traced,
            String url) throws Exception {

        // Finds the summary entries for this URL inside the current page directory; group 1 is the
        // TXN directory.
        Pattern p = Pattern.compile(Pattern.quote(url) + " in dir " +
                quotedRelativeDumpDirectory(_dump_page_dir) + "(" + "TXN\\d{4})");
        Matcher m = p.matcher(dump_summary_content);
        // Repeated requests for the same URL on one page take successive matches, so each
        // resolves to its own TXN directory.
        Integer seen = _page_url_counts.get(url);
        // The count is stored before searching, so the first request for a URL takes the first
        // match and a third request skips two, taking the third.
        int skip = (seen == null) ? 0 : seen.intValue();
        _page_url_counts.put(url, skip + 1);
        m.find();
        for (int i = 0; i < skip; ++i) {
            m.find();
        }
        _dump_txn_dir = new File(_dump_page_dir, m.group(1));
        copyTransaction(traced);
    }

    private void copyTransaction(File traced) throws Exception {
        byte[] captured = FileUtilities.loadFile(traced);
        // The trace file holds the raw request, this separator line, and then the response;
        // sep_idx is where the separator starts.
        byte[] sep = "\r\n---------------------------------------------------------------------------\r\n".getBytes();
        int sep_idx = ByteArrayUtils.findSubarray(captured, 0, captured.length, sep);
        // Example: test T1, user VU2 and repeat R3 give request_T1_VU2_R3.txt and
        // response_T1_VU2_R3.log, so traces from different runs can share one TXN directory.
        String file_suffix = "_" + _current_test.getName() + "_" +
                             _current_user.getName() + "_" +
                             _current_repeat.getName();
        File out_file = new File(_dump_txn_dir, "request" + file_suffix + ".txt");
        OutputStream out = new FileOutputStream(out_file);
        // The raw request bytes go first and the readable listing is then written through a writer
        // on the same stream, so it follows them. Closing the writer closes the stream.
        out.write(captured, 0, sep_idx);
        HttpRequest rqst = HttpRequestFactory.createFromRawBytes(new ByteArrayBuffer(captured, sep_idx));
        Writer w = new OutputStreamWriter(out);
        writeFriendlyRequest(w, rqst);
        w.close();

        out_file = new File(_dump_txn_dir, "response" + file_suffix + ".log");
        // Skips the separator so the response file starts at the first byte after it.
        sep_idx += sep.length;
        out = new FileOutputStream(out_file);
        out.write(captured, sep_idx, captured.length - sep_idx);
        out.close();
    }

    public static void writeFriendlyRequest(Writer writer, HttpRequest request) throws IOException {
        // output the query parameters
        HttpUrl url = request.getRequestLine().getUrl();
        // Writes a query section only when the URL has parameters, one parameter per line.
        if (url.getNumberQueryParameters() > 0) {
            writer.write("\r\n----------------------[Query Parameters]----------------------\r\n");
            for (int qry=0; qry < url.getNumberQueryParameters(); ++qry) {
                writer.write(url.getQueryParameter(qry));
                writer.write("\r\n");
            }
        }
        // output form field data
        String content_type = request.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        // Any Content-Type starting with multipart/form-data, with or without parameters, skips the
        // form field listing.
        if (content_type != null && !content_type.startsWith("multipart/form-data")) {
            // Requests with no Content-Type get no form field section.
            BodyFieldMap field_map = BodyFieldMap.getMap(request);
            writer.write("\r\n----------------------[Form Field Params]---------------------\r\n");
            for (int fld=0; fld < field_map.getNumberFields(); ++fld) {
                String field_name = field_map.getFieldName(fld);
                if (field_name == null) {
                    // Unnamed fields still get a line, with a placeholder before the '='.
                    writer.write("<no field name>");
                } else {
                    writer.write(field_name);
                }
                writer.write('=');
                writer.write(field_map.getFieldValue(fld));
                writer.write("\r\n");
            }
        }
    }

    private static NumberFormat _dump_file_namer = NumberFormat.getInstance();

    /**
     * Accepts only directories whose name is the prefix followed by digits alone. With prefix T,
     * T12 passes and TC0001 and T1a fail; a bare T also passes.
     */
    private static class TraceDirectoryFilter implements FileFilter {

        private final String _prefix;

        public TraceDirectoryFilter(String prefix) {
            _prefix = prefix;
        }

        public boolean accept(File f) {
            if (!f.isDirectory()) {
                return false;
            }
            String name = f.getName();
            if (!name.startsWith(_prefix)) {
                return false;
            }
            for (int i = _prefix.length(); i < name.length(); ++i) {
                if (!Character.isDigit(name.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    static {
        // Integers are padded to at least four digits with no grouping, so 12 becomes 0012 and
        // 12345 stays 12345, which matches the W#### directory names.
        _dump_file_namer.setMinimumIntegerDigits(4);
        _dump_file_namer.setMaximumFractionDigits(0);
        _dump_file_namer.setGroupingUsed(false);
    }
}
