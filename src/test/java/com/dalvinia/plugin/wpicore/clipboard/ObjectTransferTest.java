package com.dalvinia.plugin.wpicore.clipboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Collections;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.junit.Assume;
import org.junit.Test;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 * Clipboard data of this transfer type written by another program is read back: the program's
 * own copies paste, other objects do not. Skipped without a display.
 */
public class ObjectTransferTest
{
    @Test
    public void readsCopiesOfTheProgramsOwnTypesOnly() throws Exception
    {
        Display display = null;
        try
        {
            display = new Display();
        }
        catch(SWTError e)
        {
            Assume.assumeNoException(e);
        }
        try
        {
            final ObjectTransfer transfer = ObjectTransfer.getInstance();
            // what the navigator and the actors view copy
            final TransferData copies = transfer.getSupportedTypes()[0];
            transfer.javaToNative(new Object[] {new DataSet("set", new String[] {"a"}, new String[][] {{"1"}}),
                    new LoadProfile("plan").deepClone()}, copies);
            final TransferData actors = transfer.getSupportedTypes()[0];
            transfer.javaToNative(new HttpValidator[] {new FreeformStatusValidator(Collections.singleton(200))}, actors);
            // another program's object
            final TransferData other = transfer.getSupportedTypes()[0];
            transfer.javaToNative(new Object[] {new File("notes.txt")}, other);
            // a later copy, so the ones above are read from their bytes as another program's would be
            transfer.javaToNative(new Object[0], transfer.getSupportedTypes()[0]);

            final Object[] pasted = (Object[])transfer.nativeToJava(copies);
            assertEquals("set", ((DataSet)pasted[0]).getName());
            assertArrayEquals(new String[] {"a"}, ((DataSet)pasted[0]).getFieldNames());
            assertEquals("plan", ((LoadProfile)pasted[1]).getName());
            assertEquals(Collections.singleton(200), ((FreeformStatusValidator)((HttpValidator[])transfer.nativeToJava(actors))[0]).getStatusCodes());
            assertNull(transfer.nativeToJava(other));
        }
        finally
        {
            display.dispose();
        }
    }
}
