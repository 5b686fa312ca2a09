package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;

/**
 * An assignment whose variable is set by one extractor on the transaction the value was found in.
 */
public abstract class SingleExtractorAssignment extends UserStateVariableAssignment
{
    /**
     * Keeps the transaction source points at now; the source itself may move on.
     */
    protected SingleExtractorAssignment(AssignmentSource source)
    {
        _transaction = source.getTransaction();
        if (_transaction == null)
            throw new NullPointerException("transaction");
    }

    /**
     * @return a new extractor that stores the value in the variable varname.
     */
    protected abstract HttpExtractor createExtractor(String varname);

    @Override
    public void initalizeSourcePrerequisites(AssignmentContext context)
    {
        super.initalizeSourcePrerequisites(context);
        addExtractor(createExtractor(getVariableName(context)), _transaction);
    }

    /**
     * @return the transaction whose response holds the value.
     */
    public HttpTransaction getTransaction()
    {
        return _transaction;
    }

    /**
     * Equal only for the same transaction.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
            return false;
        return _transaction == ((SingleExtractorAssignment)obj)._transaction;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() ^ System.identityHashCode(_transaction);
    }

    private final HttpTransaction _transaction;
}
