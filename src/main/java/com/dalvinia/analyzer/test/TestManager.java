/*
 * Holds five boolean flags in one lazily created shared instance; each flag is read and written
 * through a plain getter and setter with no other logic.
 */
package com.dalvinia.analyzer.test;

public class TestManager {
    private static TestManager _instance;
    
    public static TestManager getInstance() {
        // The instance is created on the first call and the same object is returned afterwards, so
        // a flag set through it is seen by every later caller of getInstance.
        if (_instance == null) {
            _instance = new TestManager();
        }
        return _instance;
    }

    public boolean getRepoOpenOk() {
        return _repoOpenOk;
    }
    
    public void setRepoOpenOk(boolean value) {
        _repoOpenOk = value;
    }
    
    public boolean getRepoValid() {
        return _repoValid;
    }
    
    public boolean getSaveException() {
        return _saveException;
    }
    
    public boolean getTestException() {
        return _testException;
    }
    
    public boolean getBrowser_config_ok() {
        return _browser_config_ok;
    }
    
    public void setRepoValid(boolean value) {
        _repoValid = value;
    }
    
    public void setSaveException(boolean value) {
        _saveException = value;
    }
    
    public void setTestException(boolean value) {
        _testException = value;
    }
    
    public void setBrowserConfigOk(boolean value) {
        _browser_config_ok = value;
    }
    
    /**
     * Until a setter changes them, the repository-open, repository-valid and browser-config flags
     * start true and the two exception flags start false.
     */
    private boolean _repoOpenOk = true;
    private boolean _repoValid = true;
    private boolean _saveException = false;
    private boolean _testException = false;
    private boolean _browser_config_ok = true;
}
