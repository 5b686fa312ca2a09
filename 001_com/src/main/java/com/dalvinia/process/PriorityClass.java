/*
 * Value type wrapping an integer priority class id that WindowsProcess passes to and reads back
 * from native code. Equality and hashing depend only on that id, so an instance built by
 * getPriorityClass equals the matching constant below.
 */
package com.dalvinia.process;

public class PriorityClass {
     PriorityClass(int win_class) {
        _windows_priority_class = win_class;
    } //-- end PriorityClass() --//

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PriorityClass)) return false;

        return ((PriorityClass)o)._windows_priority_class == _windows_priority_class;

    } //-- end equals() --//

    public int hashCode() {
       // Equal ids always give equal hashes, which keeps this consistent with equals.
       return PriorityClass.class.hashCode() ^ _windows_priority_class;
    } //-- end hashCode() --//

    final int _windows_priority_class;
    public static final PriorityClass
            ABOVE_NORMAL_PRIORITY_CLASS = new PriorityClass(0x00008000),
            BELOW_NORMAL_PRIORITY_CLASS = new PriorityClass(0x00004000),
            HIGH_PRIORITY_CLASS = new PriorityClass(0x00000080),
            IDLE_PRIORITY_CLASS = new PriorityClass(0x00000040),
            NORMAL_PRIORITY_CLASS = new PriorityClass(0x00000020),
            PROCESS_MODE_BACKGROUND_BEGIN = new PriorityClass(0x00100000),
            PROCESS_MODE_BACKGROUND_END = new PriorityClass(0x00200000),
            REALTIME_PRIORITY_CLASS = new PriorityClass(0x00000100);

}
