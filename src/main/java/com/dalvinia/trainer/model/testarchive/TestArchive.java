package com.dalvinia.trainer.model.testarchive;

/**
 * An archive of the traces of load tests; it holds one entry per test run.
 */
public interface TestArchive
{
    int getNumberTests();

    /**
     * @return a new, empty entry for a test run.
     */
    ArchivedTest createTest();

    ArchivedTest getTest(int index);

    void deleteTest(int index);

    /**
     * Deletes the whole archive.
     */
    void delete();
}
