package com.dalvinia.trainer.model.testarchive;

/**
 * The archived trace of one test run; it holds one entry per testcase (business case) played.
 */
public interface ArchivedTest
{
    int getNumberBCs();

    ArchivedBC createBC();

    ArchivedBC getBC(int index);

    void deleteBC(int index);
}
