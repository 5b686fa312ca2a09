/*
 * Applies a URLEncoder to a field's raw bytes. Two instances are equal only when the base class's
 * same-class and same-field test passes and the encoders are equal as well.
 */
package com.aldelix.param;

import com.aldelix.util.URLEncoder;

/**
 * Encode a field value for inserting into the URL of requested URL.
 */
class UrlEncodeTransformation
    extends ValueTransformation
{
    public UrlEncodeTransformation(String field, URLEncoder encoder)
    {
        super(field);

        if(encoder == null)
        {
            // Checked here so that transform, equals and hashCode can use _encoder without a null
            // test.
            throw new NullPointerException("encoder");
        }

        _encoder = encoder;
    }
	//------------------------------------------------------------------------
	@Override
    public byte[] transform(byte[] abRaw)
    {
        return _encoder.toEncodedForm(abRaw);
    }
    //------------------------------------------------------------------------
    @Override
    public boolean equals(Object obj)
    {
        // The cast cannot fail: super.equals has already required obj to have exactly this class,
        // and && stops before the cast otherwise.
        return super.equals(obj) &&
            _encoder.equals(((UrlEncodeTransformation)obj)._encoder);
    }
    @Override
    public int hashCode()
    {
        // Combines the base hash with the encoder's hash, so objects equal under equals get the
        // same hash.
        return super.hashCode() ^ _encoder.hashCode();
    }
    //------------------------------------------------------------------------
    final URLEncoder _encoder;
}
