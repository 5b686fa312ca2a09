package com.aldelix.param;

import com.aldelix.util.Debug;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
* Field-major cache of all data inside a dataset.
*/
class DatasetRowProvider
implements Serializable
{
    /**
    * Row dataset constructor.
    * @param dataset Source dataset to extract specified <code>length</code>
    * rows from.
    * @param offset Row offset to start extracting rows.
    * @param length Total number of rows to extract.
    */
    DatasetRowProvider(DataSet dataset, int offset, int length)
    {
        // This is the requested length as given. It is not checked against the rows actually
        // mapped.
        _rows = length;
        _name = dataset.getName();

        /**
         * Pre-size with room for two more fields than the dataset has.
         */
        _contents = new HashMap<String, byte[][]>(dataset.getNumberFields() + 2);
        // getValue looks up columns in this map by field name.
        dataset.mapFields(_contents, offset, length);
    }

    /**
    * Get the cached value for the given row and field.
    * @param id ParamID containing the dataset name and field.
    * @param row Requested row offset.
    * @param listeners A list of recipients that require information about all
    * mapped values.
    * @return Value stored in indexed row or <code>null</code> for null value
    * for the indexed row.
    * @throws MissingParameterException If the field is not in this dataset.
    * @throws IllegalArgumentException If <code>id</code> names another dataset
    * or <code>row</code> is out of range.
    */
    public byte[] getValue(final ParamID id, int row,
                           final ParameterProviderListener[] listeners)
    throws MissingParameterException
    {
        // The dataset name must match exactly. A ParamID for another dataset is treated as a
        // caller error.
        if (!_name.equals(id._dataset)) throw new IllegalArgumentException(
                    "Requested row for dataset " + id._dataset + " from dataset " + _name);

        // An unknown field gives a null column, which the NullPointerException below turns into
        // MissingParameterException.
        byte[][] column = _contents.get(id._field);

        byte[] value;

        try
        {
            value = column[row];
        }
        catch (NullPointerException npe)
        {
            throw new MissingParameterException(id, npe);
        }
        catch (ArrayIndexOutOfBoundsException aiobe)
        {
            // A row outside the cached range is reported as a caller error, not as missing data.
            throw new IllegalArgumentException(
                        "No row " + '"' + row + '"' + " in dataset " + _name, aiobe);
        }

        // listeners must not be null. They are told about every retrieved value, including null
        // ones.
        for (ParameterProviderListener listener : listeners)
        {
            /**
             * Listener failures are logged and do not prevent the value
             * from being returned.
             */
            try
            {
                listener.valueRetrieved(id, value);
            }
            catch (RuntimeException re)
            {
                Debug.log.out("DatasetRowProvider.getValue() - error dispatching listeners", re);
            }
        }
        return value;
    }

    /**
     * Retrieve the value of the id's field at row <code>row</code> and
     * transform it according to the given <code>transformation</code>.
     */
    public byte[] getValue(final ParamID id, ValueTransformation transformation,
                           int row,
                           final ParameterProviderListener[] listeners)
    throws MissingParameterException
    {
        // Listeners see the raw value. Only the returned value is transformed.
        return transformation.transform(getValue(id, row, listeners));
    }

    /**
    * Return the number of rows held by this dataset cache.
    */
    public final int getNumberOfRows()
    {
        return _rows;
    }

    /**
    * Return the number of columns held by this provider.
    */
    public final int getNumberOfColumns()
    {
        // This counts the fields actually mapped into the cache.
        return _contents.size();
    }

    public Set<String> getDatasetFields()
    {
        // This is a read-only view. Callers cannot add or drop cached fields through it.
        return Collections.unmodifiableSet(_contents.keySet());
    }

    protected final int _rows;
    protected final String _name;
    private final Map<String, byte[][]> _contents;
    private static final long serialVersionUID = -5700403324984244900L;
}
