/*
 * Keeps certificates in an NSS certificate database by running the bundled certutil.exe tool from
 * the library's nss folder against one database directory. Adding pipes a certificate's DER
 * encoding into the tool's standard input. Checking for a certificate lists the database entry
 * under the fixed nickname and compares the serial numbers found in that text output. Both
 * commands use the same nickname, so a check only sees certificates listed under it.
 */
package com.dalvinia.windows.security;

import com.aldelix.net.StreamUtils;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.util.Debug;
import com.dalvinia.filing.UtilsClasspath;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A certificate store backed by certutil.exe
 *
 */
public class NSSCertificateStore implements SystemCertificateStore {
    
    /**
     * Database directory, passed to every certutil.exe run with the -d option.
     */
    private final File _database_directory;
    
    /**
     * Creates a certificate store with the given NSS database directory.
     * @param database_directory the directory of the NSS certificate database
     */
    public NSSCertificateStore(File database_directory) {
        super();
        _database_directory = database_directory;
    }

    /**
     * Check if the given certificate is in the store by serial number.
     * @param cert the certificate to check
     * @return true if the given certificate has the same serial number as a certificate in the store
     * @throws Exception if the store listing can not be read.
     */
    @Override
    public boolean containsCertificate(X509Certificate cert) throws Exception {
        String certificates = getCertificateListing();
        // Matches a "Serial Number:" label followed by colon-separated hex pairs, for example
        // "01:0a", and captures the pairs as group 1.
        Pattern p = Pattern.compile("Serial Number:\\s++((?::|[\\da-f]{2})+)\\s++");
        Matcher m = p.matcher(certificates);
        while (m.find()) {
            // Each captured serial is parsed and compared by value, so "01:0a" matches a
            // certificate whose serial number is 266.
            if (cert.getSerialNumber().equals(parseSerialNumber(m.group(1))))
                return true;
        }
        return false;
    }
    
    @Override
    public void addCertificate(X509Certificate cert) throws IOException, CertificateEncodingException, InterruptedException, ExecutionException, TimeoutException, Exception {
        // Adds the certificate under the fixed nickname with trust flags "C,,". The nss folder is
        // both the location of the executable and its working directory. Standard error is merged
        // into the output that is read below.
        Process p = new ProcessBuilder().command(new File(getNSSDirectory(), "certutil.exe").getAbsolutePath(), "-A", "-t", "C,,", "-d", _database_directory.getAbsolutePath(), "-n", NSS_CERTIFICATE_NICKNAME)
                .directory(getNSSDirectory()).redirectErrorStream(true).start(); //@todo keep errors seperate.
        try {
            p.getOutputStream().write(cert.getEncoded());
            // Closing standard input marks the end of the certificate bytes for the tool.
            p.getOutputStream().close();
            // Waits at most five seconds for the merged output. Any non-blank text is only logged.
            // A non-zero exit status is what makes the add fail.
            String error = StreamUtils.readString(p.getInputStream()).get(5, TimeUnit.SECONDS);
            if (error.trim().length() != 0) {
                Debug.log.out("From certutil.exe: " + error);
            }
            if (p.waitFor() != 0) {
                throw new Exception("certutil.exe exited with status: " + p.exitValue());
            }
        } finally {
            // Runs on success and on failure, so the process is ended and its streams are released
            // even after a timeout or an exception.
            p.destroy();
            p.getInputStream().close();
            p.getErrorStream().close();
        }
    }
    
    public String getCertificateListing() throws IOException, TimeoutException, ExecutionException, InterruptedException, Exception {
        Process p = new ProcessBuilder().command(new File(getNSSDirectory(), "certutil.exe").getAbsolutePath(), "-L", "-d", _database_directory.getAbsolutePath(), "-n", NSS_CERTIFICATE_NICKNAME)
                .directory(getNSSDirectory()).start();
        try {
            // The listing reads no input, so standard input is closed at once.
            p.getOutputStream().close();
            // Standard output and standard error are read one after the other, each with its own
            // five-second limit.
            String result = StreamUtils.readString(p.getInputStream()).get(5, TimeUnit.SECONDS);
            String error = StreamUtils.readString(p.getErrorStream()).get(5, TimeUnit.SECONDS);
            if (error.trim().length() != 0) {
                Debug.log.out("From certutil.exe: " + error);
            }
            // A non-zero exit status is only logged here. Whatever output was read is still
            // returned.
            if (p.waitFor() != 0) {
                Debug.log.out("certutil.exe exited with status: " + p.exitValue());
            }
            return result;
        } finally {
            p.destroy();
            p.getInputStream().close();
            p.getErrorStream().close();
        }
    }
    
    /**
     * Builds a hex string from the text by lowercasing each character, keeping digits and a to f,
     * and skipping colons. Any other character throws NumberFormatException. For example, "0A:FF"
     * becomes "0aff", which is 2815. Text with no hex digits leaves an empty string, and
     * BigInteger rejects it with NumberFormatException.
     */
    public BigInteger parseSerialNumber(String s) throws NumberFormatException {
        StringBuilder sb = new StringBuilder();
        char c;
        for (int i = 0; i < s.length(); ++i) {
            c = Character.toLowerCase(s.charAt(i));
            if (Character.isDigit(c) || c == 'a' || c == 'b' || c == 'c' || c == 'd' || c == 'e' || c == 'f')
                sb.append(c);
            else if (c == ':')
                continue;
            else throw new NumberFormatException("Not a valid serial number.");
        }
        return new BigInteger(sb.toString(), 16);
    }

    /**
     * Resolves the nss folder inside the utilities library folder on each call.
     */
    private static File getNSSDirectory() {
        return new File(UtilsClasspath.UTILS_LIB_FOLDER.getFile(), "nss");
    }
    
    /**
     * Nickname used for both adding and listing, which ties containsCertificate to entries added
     * by addCertificate.
     */
    private final String NSS_CERTIFICATE_NICKNAME = "PeltaNorRootCertificateNickname";
    
}
