/*
 * Mutable description of a process to end, identified either by pid or by executable file, with a
 * flag for forceful termination. Each constructor sets only one identifier and leaves the other
 * null.
 */
package com.dalvinia.process;

import java.io.File;

public class ProcessKillerTarget implements Cloneable {

    public ProcessKillerTarget(int pid, boolean force) {
        _pid = pid;
        _force = force;
    }

    public ProcessKillerTarget(File image, boolean force) {
        _image = image;
        _force = force;
    }

    public boolean getForeceful() {
        return _force;
    } //-- end getForeceful() --//

    public void setForceful(boolean force) {
        _force = force;
    } //-- end setForceful() --//

    public Integer getPid() {
        return _pid;
    } //-- end getPid() --//

    public void setPid(Integer pid) {
        _pid = pid;
    } //-- end setPid() --//

    public void setExecutable(File image) {
        _image = image;
    } //-- end setExecutable() --//

    public File getExecutable() {
        return _image;
    } //-- end getExecutable() --//

    /**
     * super.clone makes a shallow copy, so the copy shares the Integer and File objects with the
     * original. The class implements Cloneable, and the checked exception is only rewrapped as
     * unchecked.
     */
    public ProcessKillerTarget clone() {
        try {
            return (ProcessKillerTarget)super.clone();
        }
        catch (CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);
        }
    } //-- end clone() --//

    /**
     * Stays null when the target was built from an executable file.
     */
    Integer _pid; // better be an int
    File _image;
    boolean _force = false;
}
