/*
 * Replaces the parent's mpstat sampling with vmstat 10 2. CPU load comes from the last number of
 * the output, and free memory from its fifth column, scaled from kilobytes to bytes. init() runs
 * once on the monitor thread before sampling and reads total memory from prtconf.
 * getHostMemoryUsage combines the two byte counts under the shared _sync lock and falls back to
 * the parent's value until both are known.
 */
package com.aldelix.trainer.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.StringTokenizer;

public class Solaris9System extends SolarisSystem
{
    protected void updateValue() throws IOException
    {
        Process p = Runtime.getRuntime().exec("/usr/bin/vmstat 10 2");
        try {
            InputStream stream = p.getInputStream();
            InputStreamReader readerChar = new InputStreamReader(stream);
            // Only the first four lines are kept; both parsers read the last of them.
            String strOutput = readSystemCommand(readerChar);
            stream.close();
            setLoad(parseCPULoad(strOutput));
            parseMemoryLoad(strOutput);
        }
        finally {
            p.getInputStream().close();
            p.getErrorStream().close();
            p.getOutputStream().close();
            p.destroy();
        }
    }

    protected void init() throws Exception
    {
        super.init();
        Process proc = Runtime.getRuntime().exec("/usr/sbin/prtconf");
        parseTotalMemory(new InputStreamReader(proc.getInputStream()));
        proc.waitFor();
    }

    public String readSystemCommand(InputStreamReader readerChar) throws IOException
    {
        //Count the number of lines, but our in this case our line that we care about is always
        // the same, since the output we are receiving will be very uniform
        LineNumberReader reader = new LineNumberReader(readerChar);
        StringBuffer sb = new StringBuffer();
        // If the output ends early, readLine returns null and the text null is appended, which
        // later fails integer parsing.
        sb.append(reader.readLine());
        sb.append("\n");
        sb.append(reader.readLine());
        sb.append("\n");
        sb.append(reader.readLine());
        sb.append("\n");
        sb.append(reader.readLine());
        sb.append("\n");
        reader.close();
        readerChar.close();
        return sb.toString();
    }

    public void parseTotalMemory(Reader prtconf_summary) throws IOException {
        synchronized(_sync) {
            BufferedReader in;
            if(prtconf_summary instanceof BufferedReader) {
                in = (BufferedReader)prtconf_summary;
            }
            else {
                in = new BufferedReader(prtconf_summary);
            }
            String line;
            while((line = in.readLine()) != null) {
                StringTokenizer tok = new StringTokenizer(line);
                if(tok.hasMoreTokens()) {
                    // Matches a line whose first tokens are Memory and size: followed by a number.
                    // For example, Memory size: 2048 Megabytes gives 2048 x 1048576 = 2147483648
                    // bytes. A missing or unknown unit leaves the multiplier at 1, and no matching
                    // line leaves _system_ram at -1.
                    if(tok.nextToken().equals("Memory") &&
                        tok.hasMoreTokens() &&
                        tok.nextToken().equals("size:") &&
                        tok.hasMoreTokens()) {
                            long mem_size = Long.parseLong(tok.nextToken());
                            long multiplier = 1;
                            String size_units = null;
                            if(tok.hasMoreTokens()) {
                                size_units = tok.nextToken().toLowerCase();
                            }

                            if("kilobytes".equals(size_units)) {
                                multiplier = 1024;
                            }
                            else if("megabytes".equals(size_units)) {
                                multiplier = 1024 * 1024;
                            }
                            else if("gigabytes".equals(size_units)) {
                                multiplier = 1024 * 1024 * 1024;
                            }

                            _system_ram = mem_size * multiplier;

                            in.close();
                            return;
                    }
                }
            }
        }
    }

    public int parseCPULoad(String output)
    {
        StringTokenizer st = new StringTokenizer(output);
        String idle_string = "";
        while(st.hasMoreElements())
        {
            // Keeps only the last whitespace-separated token, e.g. 87 gives a load of 13; empty
            // output leaves an empty string that parseInt rejects.
            idle_string = (String)st.nextElement();
        }

        int idle = Integer.parseInt(idle_string);
        return 100- idle;
    }

    public void parseMemoryLoad(String output)
    {
        //Keep only the last line of output
        int last_line = output.trim().lastIndexOf('\n');
        if(last_line >= 0) {
            output = output.substring(last_line+1);
        }

        //Column MEM_COLUMN (counting tokens from one) is the amount of free memory, in kilobytes.
        StringTokenizer tok = new StringTokenizer(output);
        // Skips MEM_COLUMN - 1 = 4 tokens; a fifth token of 5678 stores 5678 x 1024 = 5814272
        // bytes.
        for(int i=1;i<MEM_COLUMN;i++) {
            tok.nextToken();
        }
        synchronized(_sync) {
            _free_mem = Long.parseLong(tok.nextToken())*1024;
        }
    }

    public int getHostMemoryUsage() throws Exception
    {
        synchronized(_sync) {
            // The OR is negative when either value is negative, so the -1 starting value of either
            // field sends the call to the parent, which returns -1.
            if((_system_ram | _free_mem) < 0) {
                return super.getHostMemoryUsage();
            }
            else {
                // Multiplying before dividing keeps integer precision: 2147483648 bytes with
                // 536870912 free gives 1610612736 x 100 / 2147483648 = 75.
                return (int)((_system_ram - _free_mem)*100/_system_ram);
            }
        }
    }

    private long _system_ram = -1;
    private long _free_mem = -1;
    private static int MEM_COLUMN=5;
}
