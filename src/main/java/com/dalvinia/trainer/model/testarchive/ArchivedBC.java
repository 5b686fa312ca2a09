package com.dalvinia.trainer.model.testarchive;

/**
 * The archived trace of one testcase (business case) of a test run; it holds one entry per
 * virtual user.
 */
public interface ArchivedBC
{
    int getNumberVUs();

    ArchivedVU createVU();

    ArchivedVU getVU(int index);

    void deleteVU(int index);
}
