package com.dalvinia.privilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalvinia.filing.FilePath;

import elreren.jlm.model.KeyModel;
import elreren.jlm.model.LicenseModel;

/**
 * Which licences count for load tests and functional tests, and what is allowed without one.
 * The licences are made here from plain properties and held only by a manager made here: they
 * never pass the program's own PrivilegeManager, which reads licence files with its built-in keys.
 */
public class PrivilegeManagerLicenceRulesTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void withoutValidLicenceTheDemoPrivilegesApply() throws Exception
    {
        PrivilegeManager pm = new PrivilegeManager(new FilePath(_tmp.getRoot().getPath()));
        assertNull(pm.getValidLoadtestPrivilegeSet());
        assertNull(pm.getFunctionalTestPrivilegeSet());
        assertEquals(0, pm.numberOfValidLoadTesterLicenses());
        assertFalse(pm.hasActualLicenseFiles());

        pm.loadPrivilegeSet(licence("EXPIRED", true, "01/01/2000", "loadtest"));
        pm.loadPrivilegeSet(licence("UNACTIVATED", false, null, "loadtest"));
        pm.loadPrivilegeSet(licence("DISABLED", true, null, "loadtest"));
        pm.getPrivilegeSet("DISABLED").disable("conflict");

        assertNull(pm.getValidLoadtestPrivilegeSet());
        assertNull(pm.getLoadTestPrivilegeSet());
        assertNull(pm.getFunctionalTestPrivilegeSet());
        assertEquals(0, pm.numberOfValidLoadTesterLicenses());
        // the privileges for no licence: those of the demo
        assertNull(pm.getLoadTestPrivileges().getBackingPrivilegeSet());
        // the licences were never installed as files
        assertFalse(pm.hasActualLicenseFiles());
    }

    @Test
    public void theValidLicenceWithTheMostUsersIsTheLoadTestLicence() throws Exception
    {
        PrivilegeManager pm = new PrivilegeManager(new FilePath(_tmp.getRoot().getPath()));
        Properties small = licence("SMALL", true, null, "loadtest");
        small.setProperty("loadtest.data.users", "100");
        Properties big = licence("BIG", true, null, "loadtest", "monitor");
        big.setProperty("loadtest.data.users", "500");
        pm.loadPrivilegeSet(licence("QA", true, null, "testsuite"));
        pm.loadPrivilegeSet(small);
        pm.loadPrivilegeSet(big);

        assertEquals(2, pm.numberOfValidLoadTesterLicenses());
        assertEquals("BIG", pm.getValidLoadtestPrivilegeSet().getSerial());
        assertEquals(500L, pm.getLoadTestPrivileges().getMaxUsers());
        assertEquals("QA", pm.getFunctionalTestPrivilegeSet().getSerial());
        assertEquals(null, pm.getFunctionalTestPrivileges().getTestSuiteSizeLimit());

        pm.getPrivilegeSet("BIG").disable("conflict");
        assertEquals(1, pm.numberOfValidLoadTesterLicenses());
        assertEquals("SMALL", pm.getLoadTestPrivilegeSet().getSerial());
        assertEquals(100L, pm.getLoadTestPrivileges().getMaxUsers());
        assertFalse(pm.getLoadTestPrivileges().hasServerMonitoringSupport());
    }

    @Test
    public void licenceOfAnotherKeyIsRefusedByTheBuiltInKeyAndTheLimitsStay() throws Exception
    {
        KeyModel keys = new KeyModel(new File(_tmp.getRoot(), "keys.db").getPath(), "secret");
        keys.createLicenseKey("own");
        File terms = _tmp.newFile("terms.properties");
        try (FileOutputStream out = new FileOutputStream(terms))
        {
            licence("OWN", true, null, "loadtest").store(out, null);
        }
        File file = new File(_tmp.getRoot(), "own.license");
        new LicenseModel(keys).createLicense("own", terms.getPath(), file.getPath());

        File folder = _tmp.newFolder("licenses");
        PrivilegeManager pm = new PrivilegeManager(new FilePath(folder.getPath()));
        try
        {
            PrivilegeManager.importPrivilegeSet(pm, file);
            fail("a licence of another key was installed");
        }
        catch (LicenseException e)
        {
            assertRefusedByDecryption(e.getCause());
        }
        try
        {
            PrivilegeSet.readPropsFromStream(new FileInputStream(file));
            fail("a licence of another key was read");
        }
        catch (IOException e)
        {
            assertRefusedByDecryption(e);
        }
        assertEquals(0, folder.list().length);
        assertNull(pm.getValidLoadtestPrivilegeSet());
        assertEquals(PrivilegeManager.NO_LICENSE_VU_LIMIT, pm.getMaxLoadtestVUs(false));
    }

    // the built-in keys themselves were read: the licence failed in its decryption
    private static void assertRefusedByDecryption(Throwable e)
    {
        assertTrue(String.valueOf(e), e instanceof IOException && "getRawData".equals(e.getStackTrace()[0].getMethodName()));
    }

    private static Properties licence(String serial, boolean activated, String expiration, String... privileges)
    {
        Properties p = new Properties();
        p.setProperty(PrivilegeSet.SERIAL_PROPNAME, serial);
        p.setProperty(PrivilegeSet.VERSION_PROPNAME, Integer.toString(CurrentLicenseVersion.get()));
        if (activated)
            p.setProperty(PrivilegeSet.UID_PROPNAME, UUID.randomUUID().toString());
        if (expiration != null)
            p.setProperty(PrivilegeSet.EXPIRATION_PROPNAME, expiration);
        for (int i = 0; i < privileges.length; i++)
            p.setProperty(PrivilegeSet.PRIVILEGE_PROPNAME_BASE + (i + 1), privileges[i]);
        return p;
    }
}
