package com.dalvinia.swt;

import com.aldelix.param.ParamID;

/**
 * Told by a DatasetParameterSelector when the user picks another dataset parameter.
 */
public interface DatasetParameterSelectorListener {

    /** The selection changed to the parameter; source is the selector that changed. */
    void updateDataset(ParamID parameter, Object source);
}
