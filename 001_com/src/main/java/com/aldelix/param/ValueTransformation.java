/*
 * Base for per-field byte transformations. Subclasses supply transform, while the field name and
 * exact runtime class decide equality and hashing.
 */
package com.aldelix.param;

abstract class ValueTransformation
{
    ValueTransformation(String field)
    {
        if(field == null)
        {
            throw new NullPointerException("field");
        }

        _field = field;
    }
    //------------------------------------------------------------------------
    public abstract byte[] transform(byte[] value);
    //------------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        // Mixing in the class hash keeps, for example, two different subclasses built for the same
        // field apart.
        return _field.hashCode() ^ getClass().hashCode();
    }
    @Override
    public boolean equals(Object obj)
    {
        // Requires identical runtime classes, not instanceof, so an instance is never equal to an
        // instance of a subclass or sibling class.
        return obj != null &&
            obj.getClass() == getClass() &&
            _field.equals(((ValueTransformation)obj)._field);
    }
    //------------------------------------------------------------------------
    final String _field;
}
