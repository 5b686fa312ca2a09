/*
 * Wraps another block and holds the backing reference under the instance lock, so replacing it and
 * reading it happen one at a time. compact replaces the backing block with its compacted result
 * and returns this same wrapper, so the chain of filters stays intact.
 */
package com.dalvinia.blockdata;

import java.io.Serializable;

/**
 * <p>A base implementation for chained data filters.</p>
 */
public abstract class FilteredDataBlock
    implements DataBlock, Serializable {

    protected FilteredDataBlock(DataBlock input) {
        changeBacking(input);
    }
    /**
     * The constructor, setBacking and compact all assign through this check, so the backing block
     * is never null.
     */
    private void changeBacking(DataBlock input) {
        if (input == null) {
            throw new NullPointerException("input");
        }
        _backing_block = input;
    }
    protected synchronized void setBacking(DataBlock input) {
        changeBacking(input);
    }
    public synchronized DataBlock getBacking() {
        return _backing_block;
    }
    private DataBlock _backing_block;
    /**
     * @return {@code this} reference
     */
    @Override
    public synchronized DataBlock compact() {
        changeBacking(_backing_block.compact());
        return this;
    }
    private static final long serialVersionUID = 3325292040519172900L;
}
