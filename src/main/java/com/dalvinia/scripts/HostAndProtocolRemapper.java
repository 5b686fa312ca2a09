package com.dalvinia.scripts;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SetTestCases;
import com.aldelix.trainer.model.TestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.trainer.model.TrainerFile;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A TestCaseEnumerator visitor that remaps the host and/or protocol of each transaction. The following
 * transforms are supported:
 * <ul>
 * <li>A specific host name may be changed to another via "host=originalhost/newhost". Zero to many host
 * remappings of this types may be specified.
 * <li>The host of every transaction may be replaced via "host=newhost"; this takes precedence over any
 * specific host remappings.
 * <li>The protocol may be set via "protocol=http" or "protocol=https".
 * <li>Copies of the tests may be made via "prefix=name"; the prefix is added to the names of the copies.
 * </ul>
 */
public class HostAndProtocolRemapper extends TestCaseEnumerationAdapter
{
    private String _prefix; // <- prefix to add to the names of all copied tests, if not null - otherwise, modify in place
    private String _default_host; // <- default host; when set, host remappings are ignored
    
    /**
     * Only the request's Host header is rewritten. A transaction with no Host header keeps its
     * host, but the protocol below is still applied.
     */
    @Override
    public void transaction(HttpTransaction txn, int number) throws RuntimeException
    { 
        // A default host overrides every Host header, so the per-host map is never consulted while
        // it is set.
        if (_default_host != null)
        {
            HeaderSet headers = txn.getRequest().getHeaders();
            int host = headers.findHeaderByID(HeaderID.HOST);
            if (host >= 0)
            {
                headers.setHeaderValue(host, _default_host);
            }
        }
        else if (_host_map != null)
        {
            HeaderSet headers = txn.getRequest().getHeaders();
            int host = headers.findHeaderByID(HeaderID.HOST);
            if (host >= 0)
            {
                String old_host = headers.getHeaderValue(host);
                // The lookup matches the whole header value exactly. A Host value that carries a
                // port needs its own entry with that port.
                String new_host = _host_map.get(old_host);
                if (new_host != null)
                {
                    headers.setHeaderValue(host, new_host);
                }
            }
        }
        // Null means no protocol option was given, so each transaction keeps its own secure flag.
        if (_secure != null)
        {
            txn.setSecure(_secure.booleanValue());
        }
        // the request source saved with the testcase holds the old host; playback rebuilds it
        txn.clearRequestDataSource();
    }

    /**
     * Renames only when copying. The prefix already ends with the space added in main.
     */
    public void testCase(HTTPTestCase testcase, int number)
    {
        if (_prefix != null)
        {
            testcase.setName(_prefix+testcase.getName());
        }
    }

    /**
     * args[0] is the test file and the rest are options. An unknown option throws before the file
     * is opened.
     */
    public static void main(String[] args) throws Exception
    {
        HostAndProtocolRemapper remapper = new HostAndProtocolRemapper();
        if (args.length == 0)
        {
            System.out.println("usage: HostAndProtocolRemapper FILE.wpt [host=[old/]new ...] [protocol=http|https] [prefix=NAME]");
            return;
        }
        
        for (int arg=1; arg < args.length; ++arg)
        {
            String option = args[arg];
            if (option.startsWith("host="))
            {
                if (option.contains("/"))
                {
                    // Splitting on both '=' and '/' yields "host", old, new. For example,
                    // "host=a.com/b.com" maps "a.com" to "b.com". A missing new host makes
                    // nextToken throw, and any further '/' segments are ignored.
                    StringTokenizer st = new StringTokenizer(option, "=/");
                    st.nextToken();
                    String old_host = st.nextToken();
                    String new_host = st.nextToken();
                    if (remapper._host_map == null)
                    {
                        remapper._host_map = new HashMap<String,String>();
                    }
                    remapper._host_map.put(old_host, new_host);
                }
                else
                {
                    // 5 is the length of "host=".
                    remapper._default_host = option.substring(5);
                }
            }
            else if (option.startsWith("protocol="))
            {
                // Any value other than "https" (in any case) selects plain http, so "protocol=ftp"
                // gives http.
                remapper._secure = "https".equalsIgnoreCase(option.substring(9));
            }
            else if (option.startsWith("prefix="))
            {
                // The trailing space separates prefix and name: "prefix=Copy" on "Login" gives
                // "Copy Login".
                remapper._prefix = option.substring(7)+' ';
            }
            else
            {
                throw new IllegalArgumentException(option);
            }
        }
        
        System.out.println("Opening file "+args[0]);
        TrainerFile tf = new TrainerFile();
        File f = new File(args[0]);
        tf.restoreFromDisk(f);
        
        if (remapper._prefix == null) System.out.println("NOT Making copies!");
        else System.out.println("Making copies");
        
        // Removals and additions are collected here and applied after the enumeration has
        // finished.
        List<Object> toremove = new ArrayList<Object>();
        List<Object> toadd = new ArrayList<Object>();
        Enumeration<HTTPTestCase> ee = tf.getTestCases().elements();
        int n_testcases_remapped = 0;
        while (ee.hasMoreElements())
        {
            HTTPTestCase testcase = ee.nextElement();
            if (remapper._prefix == null)
            {
                TestCaseEnumerator en = new TestCaseEnumerator(testcase, remapper);
                en.enumerate();
                ++n_testcases_remapped;
            }
            else
            {
                // Tests that already carry the prefix are dropped instead of copied. Rerunning
                // with the same prefix then yields "Copy Login" again, not "Copy Copy Login".
                if (testcase.getName().startsWith(remapper._prefix))
                {
                    toremove.add(testcase);
                }
                else
                {
                    // The clone is remapped and renamed, and the original is left untouched.
                    testcase = (HTTPTestCase)testcase.deepClone();
                    TestCaseEnumerator en = new TestCaseEnumerator(testcase, remapper);
                    en.enumerate();
                    ++n_testcases_remapped;
                    toadd.add(testcase);
                }
            }
        }
        System.out.println("Remapped "+n_testcases_remapped+" testcases");
        
        SetTestCases tests = tf.getTestCases();
        for (Object rm : toremove) tests.removeElement(rm);
        System.out.println("Removed "+toremove.size()+" testcases");
        
        for (Object add : toadd) tests.addElement(add);
        System.out.println("Copied "+toadd.size()+" testcases");
        
        System.out.println("Saving file...");
        // Overwrites the input file in place.
        tf.saveToDisk(f, null);
        System.out.println("Done.");
    }

    private HashMap<String,String> _host_map = null;
    private Boolean _secure; // if not null, set to the secure state
}
