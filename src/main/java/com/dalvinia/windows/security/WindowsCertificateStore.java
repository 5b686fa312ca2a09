/*
 * Manages a Windows certificate store by building certutil.exe command lines and running them
 * through CommandLineFunction. Each result is judged by its exit code. An instance only records a
 * store name and whether the user store is meant. getRootStore first checks that the tool can be
 * run at all.
 */
package com.dalvinia.windows.security;

import com.aldelix.io.NullOutputStream;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.dalvinia.process.CommandLineFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A certificate store backed by Windows commands.
 *
 */
public class WindowsCertificateStore implements SystemCertificateStore {

    /**
     * Exit code that containsCertificate treats as "certificate absent", not as a failure.
     */
    private static final int NTE_NOT_FOUND = 0x80090011; //  The item is not found.

    private final String _storename;
    private final boolean _is_user;

    private WindowsCertificateStore(String storename, boolean user) {
        _storename = storename;
        _is_user = user;
    }

    /**
     * Check if the given certificate is in the store by serial number.
     *
     * @param cert the certificate to check
     * @return true if the given certificate has the same serial number as a
     * certificate in the store
     * @throws IOException if the store can not be queried.
     */
    @Override
    public boolean containsCertificate(X509Certificate cert) throws IOException {
        // The command is built as: certutil.exe -store -silent [-user] storename serialhex.
        List<String> commands = initCommands();
        commands.add("-store");
        commands.add("-silent");
        addStoreSpecifiers(commands);
        // The serial goes out as lowercase hex without leading zeros, so serial 266 is passed as
        // "10a".
        commands.add(cert.getSerialNumber().toString(16));
        CommandLineFunction.CommandLineResult result = CommandLineFunction.runCommand(commands);
        // Exit code 0 means found and NTE_NOT_FOUND means absent. Any other code becomes the
        // exception from result.toFailure().
        switch (result.getExitCode()) {
            case 0:
                return true;
            case NTE_NOT_FOUND:
                return false;
            default:
                throw result.toFailure();
        }
    }

    @Override
    public void addCertificate(X509Certificate cert) throws IOException, CertificateEncodingException {
        // certutil.exe is given a file path here, so the DER bytes are written to a temporary .cer
        // file first.
        File certfile = File.createTempFile("cert", ".cer");
        try {
            FileOutputStream out = new FileOutputStream(certfile);
            try {
                out.write(cert.getEncoded());
            } finally {
                // The stream is closed before the tool runs, so all bytes are on disk when it
                // reads the file.
                out.close();
            }
            List<String> args = initCommands();
            args.add("-addstore");
            addStoreSpecifiers(args);
            args.add(certfile.getPath());
            CommandLineFunction.CommandLineResult result = CommandLineFunction.runCommand(args);
            int code = result.getExitCode();
            if (code != 0) {
                throw result.toFailure();
            }
        } finally {
            // The temporary file is deleted whether the add succeeded, failed, or threw.
            certfile.delete();
        }
    }

    /**
     * Appends -user before the store name when the current user's store is wanted, and the store
     * name alone otherwise.
     */
    private void addStoreSpecifiers(List<String> commands) {
        if (_is_user) {
            commands.add("-user");
        }
        commands.add(_storename);
    }

    /**
     * Each call returns a new mutable list that starts with the executable name. Callers append
     * their own arguments.
     */
    private static List<String> initCommands() {
        List<String> commands = new ArrayList(10);
        commands.add("certutil.exe");
        return commands;
    }

    public static WindowsCertificateStore getStore(String storename, boolean user) {
        return new WindowsCertificateStore(storename, user);
    }

    /**
     * Runs the tool's help option with its output discarded. Only exit code 0 counts as
     * accessible.
     */
    public static boolean testAccessible() throws IOException {
        List<String> commands = initCommands();
        commands.add("-?");
        CommandLineFunction.CommandLineResult result = CommandLineFunction.runCommand(commands, new NullOutputStream());
        return result.getExitCode() == 0;
    }

    /**
     * Returns null instead of a store when the tool is not accessible, so callers must check for
     * null.
     */
    public static WindowsCertificateStore getRootStore(boolean user) throws IOException {
        if (!testAccessible()) {
            return null;
        }
        return getStore("root", user);
    }

}
