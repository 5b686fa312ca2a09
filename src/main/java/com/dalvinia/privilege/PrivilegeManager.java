package com.dalvinia.privilege;

import com.aldelix.crypto.Base64;
import com.aldelix.io.FileUtilities;
import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.DetailedError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import elreren.crypto.DefaultJceProvider;
import elreren.jlm.model.SoftwareLicense;
import elreren.license.LicenseEvent;
import elreren.license.LicenseEventListener;
import elreren.license.LicenseMonitor;
import elreren.license.LicenseMonitorMemento;

public class PrivilegeManager implements LicenseEventListener, IPrivilegeManager
{
    static public final int NO_LICENSE_VU_LIMIT = 25;
    static public final int NO_LICENSE_SERVER_MONITOR_LIMIT = Integer.MAX_VALUE >>> 1;

    public PrivilegeManager(SimpleFilePath path)
    {
        if (path == null)
            throw new NullPointerException();
        _license_folder_path = path;

        try
        {
            new DefaultJceProvider();
        }
        catch (Exception e)
        {
            Debug.log.out("Unable to initialize preferred JCE provider", e);
        }
    }

    /**
     * return the list of PrivilegeSets listed within this container.
     *
     * @return a collection of PrivilegeSets
     */
    @Override
	public Collection<PrivilegeSet> getPrivilegeSets()
    {
        return Collections.unmodifiableList(_priv_sets);
    }

    /**
     *  Remove an identifiable PrivilegeSet and DELETE its backing-store. Use with caution.
     * @param serial
     *      the 'serial_number' of the PrivilegeSet to destroy
     * @see PrivilegeSet#destroy(String)
     */
    @Override
	public void destroyPrivilegeSet(String serial)
    {
        Iterator<PrivilegeSet> priv_sets = _priv_sets.iterator();
        while (priv_sets.hasNext())
        {
            PrivilegeSet ps = priv_sets.next();
            if (serial.equals(ps.getSerial()))
            {
                ps.destroy(null);
                priv_sets.remove();
            }
        }
    }

    /*
     * ============================================ Public License Manager interface...
     */

    @Override
	public UUID getUserIdentifier() throws IdentifierLookupException
    {
        return UserIdentifier.getUserLicenseId();
    }

    @Override
	public void resetUserIdentifier() throws IdentifierLookupException
    {
        UUID uuid = UserIdentifier.getUserLicenseId();
        int count = 0;
        Iterator<PrivilegeSet> sets = _priv_sets.iterator();
        while (sets.hasNext())
        {
            PrivilegeSet set = sets.next();
            if(!uuid.equals(set.getUserIdentifier()))
                continue;
            sets.remove();
            set.destroy(TextFactory.getText("PrivilegeManager.license_status_reset"));
            ++count;
        }
        Debug.log.out(TextFactory.getText("PrivilegeManager.license_reset",Integer.valueOf(count)));
        UserIdentifier.wipeId();
    }

    @Override
	public ActivationBundle createActivationBundle(String serial) throws
            IdentifierLookupException, IOException
    {
        return createActivationBundle(getPrivilegeSet(serial));
    }

    public ActivationBundle createActivationBundle(PrivilegeSet privilege_set) throws
            IdentifierLookupException, IOException
    {
        return new ActivationBundle(privilege_set.getSource().getFile(),
                UserIdentifier.getUserLicenseId().toString(),
                System.getProperty("user.name"), LicenseActivator.getHostName());
    }

    /**
     * Import a license.
     * @param contents the content of the license
     * @return the imported PrivilegeSet.
     */
    @Override
	public PrivilegeSet importPrivilegeSet(ByteArrayBuffer contents) throws LicenseException
    {
        return importPrivilegeSet(contents, false);
    }

    /**
     * Replace an existing license.
     * @param contents the content of the license
     * @return the imported PrivilegeSet.
     */
    @Override
	public PrivilegeSet replacePrivilegeSet(ByteArrayBuffer contents) throws LicenseException
    {
        return importPrivilegeSet(contents, true);
    }

    private static void importZippedLicenses(IPrivilegeManager manager,
                                             File file,
                                             List<PrivilegeSet> licenses) throws
            LicenseException, IOException
    {
        LicenseException exception = null;
        ZipFile zip = new ZipFile(file);
        for(Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); )
        {
            ZipEntry ze = (ZipEntry) en.nextElement();
            if (ze == null)
                continue;
            String entry_name = ze.getName();
            entry_name = entry_name.toLowerCase();
            if (!entry_name.endsWith(LICENSE_SUFFIX))
                continue;

            ByteArrayBuffer bab = StreamUtils.readAndClose((int) ze.getSize(), zip.getInputStream(ze));
            try
            {
                importLicense(manager, bab, licenses);
            }
            catch (DuplicateLicenseImportException e)
            {
                if(!(exception instanceof DuplicateLicenseImportException))
                    exception = e;
            }
            catch (LicenseException e)
            {
                if(exception == null)
                    exception = e;
            }
        }
        zip.close();
        
        if(exception != null)
            throw exception;
    }

    private static void importTextLicense(IPrivilegeManager manager,
                                          File file,
                                          List<PrivilegeSet> licenses) throws
            LicenseException, IOException
    {
        String content = FileUtilities.loadTextFile(file);
        ByteArrayBuffer ba = new ByteArrayBuffer(Base64.decode(content));
        importLicense(manager,ba,licenses);
    }

    private static void importBinaryLicense(IPrivilegeManager manager,
                                            File file,
                                            List<PrivilegeSet> licenses) throws
            LicenseException, IOException
    {
        ByteArrayBuffer bab = new ByteArrayBuffer(FileUtilities.loadFile(file));
        importLicense(manager,bab,licenses);
    }

    private static void importLicense(IPrivilegeManager manager,
                                      ByteArrayBuffer content,
                                      List<PrivilegeSet> licenses) throws
            LicenseException, RemoteException
    {
        try
        {
            PrivilegeSet ps = manager.importPrivilegeSet(content);
            if(ps != null)
                licenses.add(ps);
        }
        catch (DuplicateLicenseImportException e)
        {
            // Inject the content of the attempted license so it can be used
            // by the replace process.
            e.setReplacementLicenseContent(content);
            throw e;
        }
    }

    public static List<PrivilegeSet> importPrivilegeSet(IPrivilegeManager manager, File file)
            throws LicenseException, IOException
    {
        List<PrivilegeSet> licenses = new LinkedList<PrivilegeSet>();
        String filename = file.getName().toLowerCase();
        if (filename.endsWith(".zip"))
            importZippedLicenses(manager,file,licenses);
        else if (filename.endsWith(".txt"))
            importTextLicense(manager,file,licenses);
        else
            importBinaryLicense(manager,file,licenses);
        return licenses;
    }

    public File getLicenseFolder()
    {
        File license_folder = _license_folder_path.getFile();
        if (!license_folder.exists())
            license_folder.mkdirs();
        return license_folder;
    }

    /**
     * Load every license file (files ending in .license) from the license folder,
     * then start background validation of the loaded licenses.
     */
    public void loadPrivilegeSets()
    {
        getLicenseFolder(); // Creates the folder if it is missing
        Collection<SimpleFilePath> files = new LinkedList<SimpleFilePath>();
        FilePath.addChildren(_license_folder_path, new SuffixFilter(LICENSE_SUFFIX), files);
        for (SimpleFilePath path : files)
            addPrivilegeSet(readPrivilegeSet(path));
        LicenseValidator.backgroundValidateLicenses(getPrivilegeSets());
    }

    private void validatePrivilegeSet(PrivilegeSet ps) throws LicenseException
    {
        try
        {
            if (UserIdentifier.isActivatedOnDifferentWorkstation(ps))
                throw new LicenseException(TextFactory.getText("PrivilegeManager.license_already_activated",
                                                               ps.getActivatedUserName(),ps.getActivatedHostName()));
        }
        catch (IdentifierLookupException e)
        {
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_verify_activation",e.getLocalizedMessage(),e));
        }
    }

    private boolean addPrivilegeSet(PrivilegeSet ps)
    {
        if (ps == null)
            return false;
        try
        {
            validatePrivilegeSet(ps);
        }
        catch (LicenseException e)
        {
            cancelPrivileges(e.getMessage(),ps,false,e);
        }
        return _priv_sets.add(ps);
    }

    public static PrivilegeSet readPrivilegeSet(SimpleFilePath path)
    {
        try
        {
            FileInputStream fis;
            File file = path.getFile();
            if(DEBUG_FILING)
                Debug.log.out("PrivilegeManager.readPrivilegeSet: loading privileges from " + file.getAbsolutePath());
            fis = new FileInputStream(file);
            Properties properties = readProperties(fis);
            PrivilegeSet ps = new PrivilegeSet(properties,path);
            return ps;
        }
        catch (Exception e)
        {
            Debug.log.out("PrivilegeManager.readPrivilegeSet() - ",e);
        }
        return null;
    }

    public static Properties readProperties(InputStream in) 
            throws IOException,
                   ClassNotFoundException        
    {
        if (!(in instanceof BufferedInputStream))
            in = new BufferedInputStream(in, 1024);
        SoftwareLicense signed_props = SoftwareLicense.createSoftwareLicense(_pk, _ek, in);
        in.close();
        Properties properties = signed_props.getLicenseProperties();
        return properties;
    }
    
    public void loadPrivilegeSet(Properties properties) 
            throws ParseException        
    {
        PrivilegeSet ps = new PrivilegeSet(properties);
        _priv_sets.add(ps);
    }  
    
    /**
     * Sign on, via the license monitor, the user session with all the current license serials.
     * @param product_id the product identifier placed in each memento.
     * @param sid an identifier for this user's session; "0" is used when null.
     * @param lm the monitor to use in sign-on attempt.
     * @throws IOException if the announcement cannot be sent.
     */
    public void announce(String product_id, String sid, LicenseMonitor lm)
            throws IOException
    {
        lm.addLicenseEventListener(this);

        if(sid == null)
            sid = "0";

        // ok now just sign on using a mementos vector.
        ArrayList<LicenseMonitorMemento> mementos = new ArrayList<LicenseMonitorMemento>(_priv_sets.size());
        String hostname;
        try
        {
            hostname = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            Debug.log.out("Unable to determine hostname");
            hostname = "localhost";
        }
        for(PrivilegeSet privilege_set : _priv_sets)
        {
            if(privilege_set.isDeactivated())
                continue;
            
            // Flag so the monitor can handle site and demo licenses specially.
            boolean superLicense = privilege_set.isSite() || privilege_set.isDemo();
            mementos.add(new LicenseMonitorMemento(product_id,
                                                   hostname,
                                                   sid,
                                                   privilege_set.getSerial(),
                                                   superLicense));
        }
        lm.addMementos(mementos);
        
        lm.sendAnnouncement();
    }

    public Iterator<PrivilegeSet> listPrivilegeSets()
    {
        return _priv_sets.iterator();
    }

    public int getNumberPrivilegeSets()
    {
        return _priv_sets.size();
    }

    /**
     * Get a PrivilegeSet identified by it's serial number
     * If the name is not found, null is returned
     */
    public PrivilegeSet getPrivilegeSet(String serial)
    {
        for (PrivilegeSet ps : _priv_sets)
            if (serial.equals(ps.getSerial()))
                return ps;
        return null;
    }

    /**
     * Get a PrivilegeSet at a certain index
     *
     * @return the PrivilegeSet at that index
     */
    public PrivilegeSet getPrivilegeSet(int idx)
    {
        return _priv_sets.get(idx);
    }

    /**
     * Check if the user has a privilege in some of the priv sets
     *
     * @param name the name of the privilege
     * @param min_version the version that is needed for this check. A privilege with a
     *                      lower version, or with a higher minimum version, is denied.
     * @param requiredDynamic whether the license must have dynamic content privileges.
     * @return a PrivilegeDeniedError giving the cause of the denial, or null if the
     *      privilege is granted.
     */
	public DetailedError checkPrivilege(String name, int min_version, boolean requiredDynamic)
    {
        if (_disable_all)
            return new PrivilegeDeniedError(5,getPrivilegeDescription(name));
        if (_priv_sets.size() == 0)
            return new PrivilegeDeniedError(0,getPrivilegeDescription(name));
        Privilege priv = getGreatestPrivilege(name,requiredDynamic);
        if (priv == null)
            return new PrivilegeDeniedError(1,getPrivilegeDescription(name));
        if (!priv.isEnabled())
            return new PrivilegeDeniedError(4,getPrivilegeDescription(name));

        int version = priv.getVersion();

        if (version < min_version)
            return new PrivilegeDeniedError(2,getPrivilegeDescription(name));
        
        if (priv.getMininumVersion() > min_version)
            return new PrivilegeDeniedError(6,getPrivilegeDescription(name));

        if (priv.isExpired())
            return new PrivilegeDeniedError(3,getPrivilegeDescription(name));
        if (priv.isDeactivated())
            return new PrivilegeDeniedError(8,getPrivilegeDescription(name));
        return null;
    }

    /**
     * Params are same as checkPrivilege(), plus minQualifier and minVal: if this limit is found
     * in the user's priv, the returned err will have maxVal set. the qualifier name
     * and the desc are also needed.
     */
	public DetailedError checkMinPrivilege(String privilegeNm, int minVersion, String qualifierNm, int minQualifierVal, String desc, boolean requiredDynamic)
    {
        // Check the basic privilege
        DetailedError err = checkPrivilege(privilegeNm,minVersion,requiredDynamic);
        if (err != null)
        {
            // Permission is not granted.
            return(err);
        }

        Privilege priv = null; // Will equal greatest qualifier value.

        List<Privilege> privilegeV = getPrivileges(privilegeNm,requiredDynamic);

        if (privilegeV.size() == 0)
            // Should not get. Should be caught by above checkPrivilege().
            return new PrivilegeDeniedError(1,getPrivilegeDescription(privilegeNm));

        int i = 0;
        int sz = privilegeV.size();

        // Note if there are multiple licenses, take the highest count.

        for (i = 0 ; i < sz ; ++i)
        {
            Privilege p = privilegeV.get(i);
            int qualifierVal = p.getQualifierInt(qualifierNm);
            if (qualifierVal >= minQualifierVal)
                priv = p;
        }

        if (priv == null)
            return new PrivilegeDeniedError(9,getPrivilegeDescription(privilegeNm),qualifierNm,minQualifierVal,desc);

        return null;
    }

    /**
     * Check if there is a license for at least the next minor version.
     *
     * @return true if the user is entitled to upgrade
     */
	public boolean hasNextVersionLicense()
    {
        int min_version = SystemProperties.getVersion() + MINOR_VERSION_INCREMENT;
        for (PrivilegeSet priv_set : _priv_sets)
        {
            if (priv_set.getVersion() >= min_version)
                return true;
        }
        return false;
    }

    /**
     * Get the privilege with the greatest version
     *
     * @param name -
     *            the name of the privilege, should be one of the constants above
     * @return the valid privilege with the greatest version, else the invalid one with
     *         the greatest version, or null if a privilege with the name is not found
     */
    public Privilege getGreatestPrivilege(String name, boolean requireDynamic)
    {
        Privilege old_privilege = null;
        Privilege greatest_privilege = null;
        for (PrivilegeSet ps : _priv_sets)
        {
            Privilege p = ps.getPrivilege(name);
            if (p == null) continue;

            if (requireDynamic && ps.getPrivilege(DYNAMIC) == null) continue;

            if (p.isValid())
            {
                if (greatest_privilege == null)
                    greatest_privilege = p;
                else
                    if (greatest_privilege.getVersion() < p.getVersion())
                        greatest_privilege = p;
            }
            else
            {
                if (old_privilege == null)
                    old_privilege = p;
                else
                    if (old_privilege.getVersion() < p.getVersion())
                        old_privilege = p;
            }
        }
        if (greatest_privilege != null)
            return greatest_privilege;
        // no valid privilege was found, fall back to the newest invalid one
        return (old_privilege);
    }

	public ArrayList<Privilege> getPrivileges(String name, boolean requireDynamic)
    {
        ArrayList<Privilege> list = new ArrayList<Privilege>();
        for (PrivilegeSet ps : _priv_sets)
        {
            if (requireDynamic && ps.getPrivilege(DYNAMIC) == null) continue;

            Privilege p = ps.getPrivilege(name);
            if (p != null)
                list.add(p);
        }
        return list;
    }

    public String getPrivilegeDescription(String privilege)
    {
        return TextFactory.getText("PrivilegeManager." + privilege + ".description");
    }

    public String getQualifierDescription(String privilege)
    {
        return TextFactory.getText("PrivilegeManager." + privilege + ".qualifer");
    }

    /**
     * Get the type of license summary
     *
     * @return any one of LICENSE_SUMMARY_* static constants
     */
    public int getLicenseSummaryType()
    {
        switch(ApplicationMode.getInstance().getCurrentMode())
        {
            case DEMO:
                return LICENSE_SUMMARY_DEMO;
            case LITE:
                return LICENSE_SUMMARY_LITE;
            case PROFESSIONAL:
                return LICENSE_SUMMARY_PRO;
        }
        return LICENSE_SUMMARY_NONE;
    }

    /**
     * Get a string describing the type of license
     *
     * @return a string describing the license
     */
    public String getLicenseSummaryTypeDescription()
    {
        return LICENSE_SUMMARY_NAMES[getLicenseSummaryType()];
    }

    /**
     * Get a string with a brief summary
     *
     * @return a string for displaying help/about info
     */
    public String getSummary()
    {
        StringBuffer buf = new StringBuffer();

        int priv_sets = getNumberPrivilegeSets();
        for (int setInd = 0; setInd < priv_sets; ++setInd)
        {
            PrivilegeSet ps = getPrivilegeSet(setInd);
            buf.append("license #" + (setInd + 1) + "\n");
            buf.append(ps.getLongSummary());
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Get the singleton instance of the PrivilegeManager
     * @return
     *      the PrivilegeManager
     */
    public static PrivilegeManager getInstance()
    {
        if (_instance == null)
        {
            // The demo period is the one stored in the prefs folder, else 30 days from now
            DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_DEFAULT);
            DemoStatus.setDemoStatusProvider(1, DemoStatus.FROM_FILE);
            _instance = new PrivilegeManager(new FilePath(FileUtilities.PREFS_FOLDER_PATH,LICENSE_FOLDER));

            _instance.loadPrivilegeSets();
        }
        return _instance;
    }

    // Replaces the singleton instance
    public static void resetInstance(PrivilegeManager manager)
    {
        _instance = manager;
    }

    public void removePrivilegeSet(PrivilegeSet ps, String reason)
    {
        boolean removed = _priv_sets.remove(ps);
        if(removed)
            ps.destroy(reason);
    }
    
    /*
     * ======================= Privilege Implementation =======================
     */
    private void disablePrivileges(LicenseMonitorMemento memento)
    {
        // Iterate over a copy: cancelPrivileges may remove the set from _priv_sets
        for (PrivilegeSet ps : new ArrayList<PrivilegeSet>(_priv_sets))
        {
            if (!ps.getSerial().equals(memento.getLicense()) )
                continue; 
            synchronized(ps)
            {
                boolean invalid = ps.getValidationStatus() == ValidationStatus.INVALID;
                String reason = null;
                if(!invalid)
                    reason = TextFactory.getText("PrivilegeManager.license_broadcast_detected",memento.getAddress());
                cancelPrivileges(reason,ps,invalid,null);
                ps.notifyConflictDetected();
            }
        }
    }

    void cancelPrivileges(String reason, PrivilegeSet privilege_set, boolean destroy, Exception cause)
    {
        final String msg = "PrivilegeManager.cancelPrivileges(): cancelling " + privilege_set.getSerial() + ", reason=" + reason;
        Debug.log.out(msg);
        if(destroy)
        {
            if(!privilege_set.isInstalled())
                return;
            _priv_sets.remove(privilege_set);
            privilege_set.destroy(reason);
        }
        else
        {
            if(!privilege_set.isEnabled())
                return;
            privilege_set.disable(reason);
        }
        _disabled_listener.licenseDisabled(new LicenseDisabledEvent(reason,privilege_set,cause));
    }

    /*
     * ======================= Implementing LicenseEventListener ===========================
     */
    public void licenseAnnouncementFailed(java.lang.Exception e)
    {
        if(_debug_on_announce_failure)
        {
            final String msg = TextFactory.getText("PrivilegeManager.license_broadcast_failed",e.getLocalizedMessage());
            Debug.log.out("PrivilegeManager.licenseAnnouncementFailed() - " + msg);
        }
    }

    @Override
    public void announceReceived(LicenseEvent monitor_event)
    {
        // Nothing to do.
    }

    @Override
    public void conflictDiscovered(LicenseEvent monitor_event)
    {
        disablePrivileges(monitor_event.getMemento());
    }

    @Override
    public void terminateReceived(LicenseEvent monitor_event)
    {
        disablePrivileges(monitor_event.getMemento());
    }

    public boolean getCanRunLoadTests(boolean requireDynamic)
    {
        return checkPrivilege(LOAD_TEST,SystemProperties.getVersion(), requireDynamic) == null;
    }
    
    public int getMaxLoadtestVUs(boolean requireDynamic)
    {
        int max_vus = PrivilegeManager.NO_LICENSE_VU_LIMIT;
        if(null != checkPrivilege(LOAD_TEST,SystemProperties.getVersion(), requireDynamic))
            return max_vus;

        List<Privilege> priv_list = getPrivileges(LOAD_TEST, requireDynamic);        
        for(Privilege priv : priv_list)
        {
            if(priv.isValid() && priv.getVersion() >= SystemProperties.getVersion())
            {
                String vus = priv.getQualifier(VUSERS_QUALIFIER);
                // A missing users qualifier means unlimited users.
                if(vus == null)
                    max_vus = NO_LICENSE_SERVER_MONITOR_LIMIT;
                else
                    max_vus = Math.max(max_vus, priv.getQualifierInt(VUSERS_QUALIFIER));
            }
        }
        return max_vus;
    }

    /**
     * @return the valid license with a usable load test privilege that allows the most users,
     *      or null if there is none
     */
    public PrivilegeSet getValidLoadtestPrivilegeSet()
    {
        PrivilegeSet best = null;
        long best_users = -1;
        for (PrivilegeSet ps : _priv_sets)
        {
            Privilege load_test_priv = ps.getPrivilege(LOAD_TEST);
            if (checkPrivilege(load_test_priv, LOAD_TEST) != null)
                continue;
            long users = LoadTestPrivileges.getLoadTestPrivileges(ps).getMaxUsers();
            if (users > best_users)
            {
                best = ps;
                best_users = users;
            }
        }
        return best;
    }

    public PrivilegeSet getLoadTestPrivilegeSet()
    {
        return getValidLoadtestPrivilegeSet();
    }

    /**
     * @return a valid license for functional testing, one with the test suite privilege first,
     *      or null if there is none
     */
    public PrivilegeSet getFunctionalTestPrivilegeSet()
    {
        PrivilegeSet valid = null;
        for (PrivilegeSet ps : _priv_sets)
        {
            if (ps.hasProblem() || ps.isFutureRestricted())
                continue;
            if (ps.getPrivilege(TEST_SUITE) != null)
                return ps;
            if (valid == null)
                valid = ps;
        }
        return valid;
    }

    /**
     * @return the privileges of the best valid load test license; without one, the privileges
     *      LoadTestPrivileges gives when no license is present
     */
    public ILoadTestPrivileges getLoadTestPrivileges()
    {
        PrivilegeSet ps = getValidLoadtestPrivilegeSet();
        if (ps == null)
            return LoadTestPrivileges.getDemoLoadTestPrivileges();
        return LoadTestPrivileges.getLoadTestPrivileges(ps);
    }

    public IFunctionalTestPrivileges getFunctionalTestPrivileges()
    {
        PrivilegeSet ps = getFunctionalTestPrivilegeSet();
        if (ps == null)
            return FunctionalTestPrivileges.getDemoFunctionalTestPrivileges();
        return FunctionalTestPrivileges.getFunctionalTestPrivileges(ps);
    }

    public int numberOfValidLoadTesterLicenses()
    {
        int count = 0;
        for (PrivilegeSet ps : _priv_sets)
            if (checkPrivilege(ps.getPrivilege(LOAD_TEST), LOAD_TEST) == null)
                ++count;
        return count;
    }

    /**
     * @return true if a license was loaded from, or installed into, a license file
     */
    public boolean hasActualLicenseFiles()
    {
        for (PrivilegeSet ps : _priv_sets)
            if (ps.isInstalled())
                return true;
        return false;
    }

    private List<PrivilegeSet> getPrivilegeSetsSupportingLoadTest(long test_vus,
            boolean requireDynamic)
            throws
            PrivilegeDeniedException
    {
        List<PrivilegeSet> qualifying_psets = new ArrayList<PrivilegeSet>();
        PrivilegeDeniedError err = null;
        for (PrivilegeSet ps : _priv_sets)
        {
            Privilege load_test_priv = ps.getPrivilege(LOAD_TEST);
                
            err = checkPrivilege(load_test_priv, LOAD_TEST);
            if(err != null)
                continue;
            
            if(requireDynamic)
            {
                err = checkPrivilege(ps.getPrivilege(DYNAMIC), DYNAMIC);
                if(err != null)
                    continue;
            }                        
            if(load_test_priv.getQualifier(PrivilegeManager.VUSERS_QUALIFIER) != null 
                        && test_vus > load_test_priv.getQualifierInt(PrivilegeManager.VUSERS_QUALIFIER))
            {
                err = new PrivilegeDeniedError(9, getPrivilegeDescription(PrivilegeManager.LOAD_TEST), PrivilegeManager.VUSERS_QUALIFIER, test_vus, "");
                continue;
            }
            qualifying_psets.add(ps);
        }
        if(qualifying_psets.isEmpty())
        {
            if( test_vus > PrivilegeManager.NO_LICENSE_VU_LIMIT)
            {
                if(err == null)
                    err = new PrivilegeDeniedError(0, getPrivilegeDescription(PrivilegeManager.LOAD_TEST));
                throw new PrivilegeDeniedException(err);
            }
        }
        return(qualifying_psets);
    }
    
    private PrivilegeDeniedError checkPrivilege(Privilege priv, String privName)
    {
        if (priv == null)
            return new PrivilegeDeniedError(1, getPrivilegeDescription(privName));
        if (!priv.isEnabled())
            return new PrivilegeDeniedError(4, getPrivilegeDescription(privName));
        if (priv.isObsolete())
            return new PrivilegeDeniedError(2, getPrivilegeDescription(privName));
        if (priv.isFutureRestricted())
            return new PrivilegeDeniedError(6, getPrivilegeDescription(privName));
        if (priv.isExpired())
            return new PrivilegeDeniedError(3, getPrivilegeDescription(privName));
        if (priv.isDeactivated())
            return new PrivilegeDeniedError(8, getPrivilegeDescription(privName));
        return (null);
    }

    /**
     * May return NULL, if default domains (that is: the license domains) need to be used,
     * as opposed to some truncated list therefrom; null is also returned if test_vus is not
     * above the demo limit.
     * @throws PrivilegeDeniedException if no priv sets are sufficient.
     */
    public DomainOwnershipConfiguration getDomainOwnershipConfiguration(long test_vus,
                                                                        boolean requireDynamic)
            throws PrivilegeDeniedException
    {
        if( test_vus <= PrivilegeManager.NO_LICENSE_VU_LIMIT)
            return null;

        DomainOwnershipConfiguration doc = new DomainOwnershipConfiguration();
        List<PrivilegeSet> qualifying_psets = getPrivilegeSetsSupportingLoadTest( test_vus,
                requireDynamic);
        for(PrivilegeSet ps : qualifying_psets)
        {
            Privilege pubsrv_priv = ps.getPrivilege(PUBLIC_SERVERS);
            if(pubsrv_priv == null  || !pubsrv_priv.isValid())
                continue;
            String domains = pubsrv_priv.getQualifier(DOMAINS_QUALIFIER);
            if(domains == null)
            {
                return null;
            }
           doc.addExportedConfiguration(domains);
        }
        return doc;
    }

    /**
     * Check whether the number of monitored servers is allowed for a test of the given size.
     */
    public ServerMonitorLimitResult checkServerMonitors(long test_vus,
            int test_servers)
    {
        // Let 0 portend no limit be in place.
        if(test_servers == 0 || test_vus <= PrivilegeManager.NO_LICENSE_VU_LIMIT && test_servers <= PrivilegeManager.NO_LICENSE_SERVER_MONITOR_LIMIT)
            return new ServerMonitorLimitResult( 0,PrivilegeManager.NO_LICENSE_SERVER_MONITOR_LIMIT);
        
        int high_server_limit = 0;
        for (PrivilegeSet ps : _priv_sets)
        {
            Privilege load_test_priv = ps.getPrivilege(LOAD_TEST);
            Privilege monitor_priv = ps.getPrivilege(MONITOR_SERVER);
            if(load_test_priv != null 
                    && test_vus <= load_test_priv.getQualifierInt(VUSERS_QUALIFIER))
            {
                // The monitor_priv may be null, it is a separately purchased item!
                int sm_limit = 0;
                if(monitor_priv != null)
                    sm_limit = monitor_priv.getQualifierInt(SERVERS_QUALIFIER);
                if(test_servers <= sm_limit)
                    return new ServerMonitorLimitResult(0, sm_limit);
                else
                    high_server_limit = Math.max(high_server_limit, sm_limit);
            }
        }

        if(test_vus > PrivilegeManager.NO_LICENSE_VU_LIMIT)
            return new ServerMonitorLimitResult(2, high_server_limit);

        return new ServerMonitorLimitResult(1, PrivilegeManager.NO_LICENSE_SERVER_MONITOR_LIMIT);
    }

    public static int getDemoLimit()
    {
        return NO_LICENSE_VU_LIMIT;
    }

    private PrivilegeSet importPrivilegeSet(ByteArrayBuffer contents, boolean attemptReplace) throws
            LicenseException
    {
        PrivilegeSet new_set = null;
        try
        {
            //  Read again from byte array.
            InputStream bais = ByteArrayBufferBlock.getInputStream(contents);
            Properties props = readProperties(bais);
            new_set = new PrivilegeSet(props);
        }
        catch (Exception e)
        {
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_invalid_license"),e);
        }

        if(DEBUG_FILING)
        {
            String msg = "PrivilegeManager.importLicense() - importing license serial=" + new_set.getSerial();
            if(attemptReplace)
            {
                SimpleFilePath old_file_path = null;
                PrivilegeSet old_ps = getPrivilegeSet(new_set.getSerial());
  
                if(old_ps != null)
                    old_file_path = old_ps.getSource();
                if(old_file_path != null)
                    msg += ", and replacing file=" + old_file_path.getFile().getAbsolutePath();
            }
            Debug.log.out(msg);
        }

        validatePrivilegeSet(new_set);
        if(!attemptReplace)
        {
            PrivilegeSet old_ps = getPrivilegeSet(new_set.getSerial());
            if(old_ps != null)
                throw new DuplicateLicenseImportException(TextFactory.getText("PrivilegeManager.error_duplicate_license", new_set.getSerial()), old_ps, new_set);
        }

        SimpleFilePath new_file_path;
        File new_license_file;
        IOException e = null;
        try
        {
            File license_folder = getLicenseFolder();

            new_file_path = new FilePath(_license_folder_path,
                    FileUtilities.createUniqueFileName(new_set.getSerial(),".license",license_folder));

            new_license_file = new_file_path.getFile();

            // The generated name must not be taken yet
            if(new_license_file.exists())
                throw new IOException("Filesystem would not assign unique name to unique file");
            if(DEBUG_FILING)
                Debug.log.out("PrivilegeManager.replaceLicense() - replacement license at " + new_license_file.getAbsolutePath());

            FileOutputStream fos = new FileOutputStream(new_license_file);
            try
            {
                fos.write(contents.peekByteArray(), 0, contents.getDataLength());
            }
            catch(IOException ioe)
            {
                e = ioe;
            }
            finally
            {
                try
                {
                    fos.close();
                }
                catch (IOException ioe)
                {
                    if(e == null)
                        e = ioe;
                }
            }
        }
        catch (IOException generating_ioe)
        {
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_generating_file"),generating_ioe);
        }

        if (e != null)
        {
            new_license_file.delete();
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_saving_license"),e);
        }

        new_set.setSource(new_file_path);
        if(attemptReplace)
            destroyPrivilegeSet(new_set.getSerial());
        _priv_sets.add(new_set);
        LicenseValidator.backgroundValidateLicenses(Collections.singleton(new_set));
        return new_set;
    }

    public SupportStatus<SupportForm> getActiveSupportStatus()
    {
        SupportStatus<SupportForm> maximum_support = new SupportStatus<SupportForm>(SupportForm.COMMUNITY,null,null);
        for(PrivilegeSet ps : getPrivilegeSets())
        {
            if(!ps.isEnabled())
                continue;

            SupportStatus<SupportForm> st = ps.getSupportStatus();
            if(st.compareTo(maximum_support) > 0)
                maximum_support = st;
        }
        return maximum_support;
    }

    public void setLicenseDisabledListener(LicenseDisabledListener listener)
    {
        if(listener == null)
            throw new NullPointerException();
        LicenseDisabledListener old_listener;
        synchronized(this)
        {
            old_listener = _disabled_listener;
            _disabled_listener = listener;
        }
        try
        {
            old_listener.replaceListener(listener);
        }
        catch(RuntimeException e)
        {
            _disabled_listener = old_listener;
            throw e;
        }
    }
    
    public List<PrivilegeSet> getExpiringSupportLicenses()
    {
        List<PrivilegeSet> expiring_licenses = new ArrayList<PrivilegeSet>();
        Date now = new Date();
        // 30 days.
        final long DEFAULT_RENEWAL_INTERVAL = 30L * 24L * 60L * 60L * 1000L;
        long max_interval = DEFAULT_RENEWAL_INTERVAL;
        for(PrivilegeSet priv_set : _priv_sets)
        {
            Date se = priv_set.getSupportExpiration();
            if(se == null)
                continue;
            long interval = se.getTime() - now.getTime();
            if(interval < max_interval && interval >= 0)
                expiring_licenses.add(priv_set);
        }
        return expiring_licenses;
    }
    
    /*
     * =================================================== Static Methods ===================================================
     */
    private static final String LICENSE_FOLDER = "licenses";

    /** The suffix of a license file */
    public static final String LICENSE_SUFFIX = ".license";
    public static final String ZIP_LICENSE_SUFFIX  = ".zip";

    private static PrivilegeManager _instance = null;
    private final SimpleFilePath _license_folder_path;

    /*
     * ============================================ Privileges
     */
    // Constants for names of the privileges
    /** The privilege to disable logging on the server for a client */
    public static final String DISABLE_LOGGING_PRIVILEGE = "dislog";

    /** The privilege to run load tests */
    public static final String LOAD_TEST = "loadtest";

    /** The privilege to run the thinktime (nothink) wizard */
    public static final String NOTHINK = "nothink";

    /** The privilege to use Dynamic content */
    public static final String DYNAMIC = "dynamic";

    /** The privilege to run test suites of any size */
    public static final String TEST_SUITE = Privileges.TEST_SUITE;

    /** The license announced by a controller that runs without a valid load test license */
    public static final String DEMO_LICENSE = "DEMO";

    /** 
     * Monitor servers in loadtest mode. The servers qualifier provides a max value of 
     *     how many servers can be monitored when running a load test. */
    public static final String MONITOR_SERVER = "monitor";
    
    /** Privilege whose domains qualifier lists the domains a load test may be run against. */
    public static final String PUBLIC_SERVERS = "public";

    public static String[] PRIVILEGE_NAMES =
    {
        DISABLE_LOGGING_PRIVILEGE, LOAD_TEST, NOTHINK, MONITOR_SERVER, DYNAMIC, PUBLIC_SERVERS
    };


    // Obsolete privileges.
    /** Privileged for gathering remote server monitor data */
    public static final String MONITOR_OS = "monitor_os";
    
    /** Priviledge for gathering a dotnet data using local monitors */
    public static final String MONITOR_DOTNET = "monitor_dotnet";    
    
    /** Privilege for running allocation breakouts in .NET */
    public static final String RUN_ADVANCED = "advrun";
       
    /** Privilege for recording SSL */
    public static final String RECORD_SSL = "ssl";
    
    /** Privilege for exporting statistics */
    public static final String EXPORT_STATS = "export";
    
    /** Privilege for generating baseline reports */
    public static final String BASELINE_REPORT = "basereport";
    
    /** Privilege for viewing test statistics */
    public static final String VIEW_TEST_STATISTICS = "viewstats";
        
    public static final List<String> OBSOLETE_PRIVILEGES = Collections.unmodifiableList(
            Arrays.asList( 
                       MONITOR_OS, MONITOR_DOTNET, 
                       RUN_ADVANCED, RECORD_SSL, EXPORT_STATS, BASELINE_REPORT, VIEW_TEST_STATISTICS));
    

    public static final String VUSERS_QUALIFIER         = "users";
    
    public static final String SERVERS_QUALIFIER        = "servers";
    
    public static final String DOMAINS_QUALIFIER        = "domains";
    
    public static String[] QUALIFIER_NAMES =
    {
        VUSERS_QUALIFIER, SERVERS_QUALIFIER, DOMAINS_QUALIFIER
    };

    //
    // Serialized keys used to verify and decrypt license files.
    public static String _pk =
            "ACED00057372002273756E2E73656375726974792E70726F76696465722E4453415075626C69634B6579D6727D0D0419EB7B0200014C0001797400164C6A6176612F6D6174682F426967496E74656765723B7872001973756E2E73656375726974792E783530392E583530394B6579B5A01DBE649A72A60300034C0005616C67696474001F4C73756E2F73656375726974792F783530392F416C676F726974686D49643B5B000A656E636F6465644B65797400025B425B00036B657971007E000478707A000001BC308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100B2288D125B21FDF807E54B743CC0C8F039A6D308C7DD12F9EA8833CFD99BC835C304563E263CB8E05B7C40FD798FDC7D0A5B25D2D91E79DB547CFEADD710D428C159FD1654B3400D5B5AC298B66B3CF07B48704D15E339008B975F340301F99E7A3D7FC97C94855585F2A98BDA6E7BFD74B2F831B0A32FD8B3693B746743F45978737200146A6176612E6D6174682E426967496E74656765728CFC9F1FA93BFB1D020006490008626974436F756E744900096269744C656E67746849001366697273744E6F6E7A65726F427974654E756D49000C6C6F776573745365744269744900067369676E756D5B00096D61676E697475646571007E0004787200106A6176612E6C616E672E4E756D62657286AC951D0B94E08B0200007870FFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFE00000001757200025B42ACF317F8060854E0020000787000000080B2288D125B21FDF807E54B743CC0C8F039A6D308C7DD12F9EA8833CFD99BC835C304563E263CB8E05B7C40FD798FDC7D0A5B25D2D91E79DB547CFEADD710D428C159FD1654B3400D5B5AC298B66B3CF07B48704D15E339008B975F340301F99E7A3D7FC97C94855585F2A98BDA6E7BFD74B2F831B0A32FD8B3693B746743F459";
    public static String _ek = "ACED00057372001E6A746F6F6C732E6A6C6D2E6D6F64656C2E456E6372797074696F6E4B6579780C76D73F643FDD0200014C00045F6B65797400184C6A617661782F63727970746F2F5365637265744B65793B78707372001E636F6D2E73756E2E63727970746F2E70726F76696465722E4445534B65796B349C35DA1568980200015B00036B65797400025B427870757200025B42ACF317F8060854E00200007870000000087C1045FDBAB3E94C";

    // Private instance variables
    private ArrayList<PrivilegeSet> _priv_sets = new ArrayList<PrivilegeSet>();
    private boolean _disable_all = false;
    private volatile LicenseDisabledListener _disabled_listener = new PostponedLicenseDisabledDispatcher();

    static public class PostponedLicenseDisabledDispatcher implements LicenseDisabledListener
    {
        @Override
        public void licenseDisabled(LicenseDisabledEvent event)
        {
            _events.offer(event);
            if(_replacement_listener != null)
                replaceListener(_replacement_listener);
        }

        @Override
        public void replaceListener(LicenseDisabledListener listener)
        {
            _replacement_listener = listener;
            LicenseDisabledEvent event;
            while((event = _events.poll()) != null)
                listener.licenseDisabled(event);
        }

        private volatile LicenseDisabledListener _replacement_listener = null;
        private final Queue<LicenseDisabledEvent> _events = new ConcurrentLinkedQueue<LicenseDisabledEvent>();
    }

    /*
     * =====================================================
     * Constants
     * =====================================================
     */
    public static final int LICENSE_SUMMARY_NONE = 0;
    public static final int LICENSE_SUMMARY_DEMO = 1;
    public static final int LICENSE_SUMMARY_LICENSED = 2;
    public static final int LICENSE_SUMMARY_LITE = 3;
    public static final int LICENSE_SUMMARY_STANDARD = 4;
    public static final int LICENSE_SUMMARY_PRO = 5;

    // Indexed by the LICENSE_SUMMARY_* constants
    public static final String[] LICENSE_SUMMARY_NAMES =
    {
        "free", "demo", "licensed", "lite", "standard", "pro"
    };

    private static final int MINOR_VERSION_INCREMENT = 1000;

    /*
     * =====================================================
     * Debugging
     * =====================================================
     */
    public static boolean DEBUG_FILING = DebugProperties.getDebugState("PrivilegeManager.filing");

    static public boolean _debug_on_announce_failure = false;

}
