package com.dalvinia.util.usage;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Keeps which side of an A/B test this install is on in "ab.txt" under the preferences folder, so
 * the choice survives restarts.
 */
public class ABTestingManager
{

    //------------------------------------------------------------------------

    private final File _ab_preferences_file;
    public static final String A = "a";
    public static final String B = "b";

    //------------------------------------------------------------------------

    /*
    we have a preference for our application that tells us which side of an A/B test we're on.
    We need to be sure that this information isn't lost from run to run, of course. So we'll
    persist it in the preferences folder as a string. If a random number in the range 0.0..1.0
    is at least 0.5, the string would be "a", or "b" otherwise.
     */
    private ABTestingManager(File ab_preferences_file)
    {
        _ab_preferences_file = ab_preferences_file;
    }

    //------------------------------------------------------------------------

    public boolean getCurrentABPreference()
    {
        return getCurrentABPreference(A, B);
    }

    //------------------------------------------------------------------------

    /**
     * @return true if A, false if B.
     *
     */
    @SuppressWarnings("boxing")
    private boolean getCurrentABPreference(String a, String b)
    {
        if(!_ab_preferences_file.exists()) {
            createABPreference(a, b);
        }
        String result = readABPreference();
        // Content is compared exactly, so anything other than the two side strings counts as lost.
        // That, or a failed read, gets one fresh random pick.
        if((null == result) || ((!a.equals(result))&&(!b.equals(result)))) {
            // file probably got erased - lets try again
            createABPreference(a, b);
            result = readABPreference();
        }

        // After the one retry, the session log records the side, or "problem" if the file still
        // cannot be written or read.
        if((null != result)&&(a.equals(result)||b.equals(result))) {
            UsageLoggingManager.getInstance().getSessionLog().setABTestingMode(result);
        } else { // still no output? something is really bad
            UsageLoggingManager.getInstance().getSessionLog().setABTestingMode("problem");
        }
        // Whenever no valid side was read, this returns false, so failures fall on the B side.
        return (a.equals(result));
    }

    //------------------------------------------------------------------------

    private void createABPreference(String a, String b)
    {
        // Each side has even odds. Exactly 0.5 goes to A.
        String choice = (Math.random() >= 0.5) ? a : b;
        Debug.log.out("ABTestingManager: Choosing whether or not we are A or B.  Choose '" + choice +"'.");
        try {
            // A failed save is only logged. The caller's reread then finds no valid value.
            FileUtilities.saveTextFile(_ab_preferences_file, choice);
        } catch (IOException error) {
            Debug.log.out("ABTestingManager - ", error);
        }
    }

    //------------------------------------------------------------------------

    private String readABPreference()
    {
        String output = null;
        try {
            output = FileUtilities.loadTextFile(_ab_preferences_file);
            Debug.log.out("ABTestingManager: We are '" + output +"'.");
        } catch (IOException error) {
            Debug.log.out("ABTestingManager - ", error);
        }
        return output;
    }

    //------------------------------------------------------------------------

    public static ABTestingManager getInstance()
    {
        File preferences_folder = WPTFileUtilities.getPrefsFolder();
        // mkdir creates only the last folder level and its result is ignored. If it fails, the
        // save fails and the side ends up "problem".
        if (!preferences_folder.exists()) {
            preferences_folder.mkdir();
        }
        // get the ab preferences file
        File ab_preferences_file = new File(preferences_folder, "ab.txt");

        // Nothing is cached. Each call builds a new manager, and each query reads the file again.
        return new ABTestingManager(ab_preferences_file);
    }

    //------------------------------------------------------------------------

}

//############################################################################
