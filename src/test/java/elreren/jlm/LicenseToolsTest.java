package elreren.jlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import elreren.crypto.Cypher;
import elreren.crypto.DefaultJceProvider;
import elreren.jlm.model.KeyModel;
import elreren.jlm.model.LicenseModel;
import elreren.jlm.model.SoftwareLicense;

/**
 * The licence tools' own jobs, with a key database and licences made here: KeyTool keeps keys in
 * a password protected database, LicenseTool signs and encrypts a licence with one key, and only
 * that key validates and opens it. Nothing here reaches the program's own keys or checks.
 */
public class LicenseToolsTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static final String TERMS = "serial=TEST-1\nversion=66000\n";

    @Test
    public void licenceMadeWithOneKeyIsValidAndReadableOnlyWithThatKey() throws Exception
    {
        new DefaultJceProvider();
        String db = new File(_tmp.getRoot(), "keys.db").getPath();
        KeyModel keys = new KeyModel(db, "secret");
        keys.createLicenseKey("k1");
        keys.createLicenseKey("k2");

        File terms = _tmp.newFile("terms.properties");
        try (FileOutputStream out = new FileOutputStream(terms))
        {
            out.write(TERMS.getBytes("ISO-8859-1"));
        }
        String licence = new File(_tmp.getRoot(), "t.license").getPath();
        LicenseModel licences = new LicenseModel(keys);
        licences.createLicense("k1", terms.getPath(), licence);

        assertTrue(licences.isLicenseFileValid("k1", licence));
        assertFalse(licences.isLicenseFileValid("k2", licence));
        assertEquals(TERMS, licences.getLicenseContent("k1", licence));
        try
        {
            licences.getLicenseContent("k2", licence);
            fail("another key's encryption key opened the licence");
        }
        catch (IOException expected)
        {
        }

        // xvalidate: the exported public and encryption keys, without the database
        String k1 = exportKeys(keys, "k1");
        String k2 = exportKeys(keys, "k2");
        assertTrue(readLicence(k1, licence).isValid());
        assertEquals("TEST-1", readLicence(k1, licence).getLicenseProperties().getProperty("serial"));
        assertFalse(readLicence(k2, licence).isValid());
    }

    @Test
    public void keyDatabaseKeepsItsKeysAndOpensOnlyWithItsPassword() throws Exception
    {
        new DefaultJceProvider();
        String db = new File(_tmp.getRoot(), "keys.db").getPath();
        new KeyModel(db, "secret").createLicenseKey("k1");

        KeyModel reopened = new KeyModel(db, "secret");
        assertTrue(reopened.keyExists("k1"));
        assertFalse(reopened.keyExists("k2"));
        assertEquals("k1", reopened.getLicenseKey("k1").getName());

        KeyModel wrong_password = new KeyModel(db, "guess");
        try
        {
            wrong_password.getLicenseKey("k1");
            fail("a wrong password opened a key");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void cypherReadsBackWhatItEncryptedAndRejectsOtherText() throws Exception
    {
        String plain = "serial=TEST-1\nlicensee=J\u00fcrgen\n";
        String encrypted = new Cypher.Encryptor().encrypt(plain);
        assertFalse(encrypted.contains("serial"));
        assertEquals(plain, new Cypher.Decryptor().decrypt(encrypted));
        // a fresh salt each time: the same text never encrypts the same way twice
        assertFalse(encrypted.equals(new Cypher.Encryptor().encrypt(plain)));

        String cut = encrypted.substring(0, encrypted.length() - 1);
        for (String bad : new String[] { cut, "//<properties>" })
        {
            try
            {
                new Cypher.Decryptor().decrypt(bad);
                fail("decrypted " + bad);
            }
            catch (IOException expected)
            {
            }
        }
    }

    private String exportKeys(KeyModel keys, String name) throws IOException
    {
        File out = new File(_tmp.getRoot(), name + ".keys");
        keys.exportLicenseKey(name, out.getPath());
        return out.getPath();
    }

    private static SoftwareLicense readLicence(String key_file, String licence) throws Exception
    {
        StringTokenizer st = new StringTokenizer(new elreren.io.TextFile(key_file).readAll());
        return SoftwareLicense.createSoftwareLicense(st.nextToken(), st.nextToken(), licence);
    }
}
