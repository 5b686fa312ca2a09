/*
 * Base for window station and desktop handles. It turns the raw bytes returned for a user-object
 * information type into strings, and it caches the object's name.
 */
package com.dalvinia.windows.ui;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.windows.WindowsHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

abstract class AbstractUserInterfaceContainerObject extends WindowsHandle {
    
    private String _name;

    protected AbstractUserInterfaceContainerObject(long handle, String name) {
        super(handle);
        _name = name;
    }

    protected synchronized native byte[] getUserInformation(int infoType) throws CodedSystemException;

    /**
     * Reads the bytes as chars in native byte order and drops one trailing NUL if present. For
     * example, the chars "Default\0" become "Default". An empty result gives "".
     */
    protected String getUserInformationString(int type) throws CodedSystemException {
        CharBuffer cbuffer = getUserInformationAsBuffer(type).asCharBuffer();
        if (cbuffer.hasRemaining()) {
            int limit = cbuffer.limit();
            if (cbuffer.get(limit - 1) == '\0') {
                cbuffer.limit(limit - 1);
            }
        }
        return cbuffer.toString();
    }

    protected ByteBuffer getUserInformationAsBuffer(int type) throws CodedSystemException {
        return ByteBuffer.wrap(getUserInformation(type)).order(ByteOrder.nativeOrder());
    }

    /**
     * A name given to the constructor is returned as is. A null name is fetched once and then
     * cached.
     */
    public String getName() throws CodedSystemException {
        if (_name == null)
            _name = getUserInformationString(UOI_NAME);
        return _name;
    }

    public String getTypeName() throws CodedSystemException {
        return getUserInformationString(UOI_TYPE);
    }
    
    public synchronized native void clearDacl() throws CodedSystemException;
    
    /**
     * Information type codes passed to getUserInformation.
     */
    protected static final int
            UOI_FLAGS = 1,
            UOI_NAME = 2,
            UOI_TYPE = 3,
            UOI_USER_SID = 4,
            UOI_HEAPSIZE = 5,
            UOI_IO = 6;
    
}
