package com.dalvinia.trainer.model.testarchive;

/**
 * The archived trace of one virtual user; it holds one entry per repeat of the testcase.
 */
public interface ArchivedVU
{
    int getNumberVURepeats();

    ArchivedVURepeat createVURepeat();

    ArchivedVURepeat getVURepeat(int index);

    void deleteVURepeat(int index);
}
