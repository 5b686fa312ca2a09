/*
 * Adapts a URLEncoder's sanitize output to the transform interfaces, with equality and hashing
 * taken from the encoder. adaptToOutput lets the encoder adjust itself to existing sanitized text,
 * and wraps the result in a new instance only when the encoder returns a different object.
 * willProduceSanitizedResults asks whether another encoder, bare or wrapped, percent-encodes
 * everything this one does.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Sanitizes data with a {@link URLEncoder}, as a {@link SanitizingTransform}
 * and {@link AdaptableTransform}.
 */
public final class UrlSanitizedEncodingTransform implements AdaptableTransform, SanitizingTransform, Serializable
{
    public UrlSanitizedEncodingTransform(URLEncoder encoder)
    {
        super();
        if(encoder == null) throw new NullPointerException("encoder");
        _encoder = encoder;
    }

    @Override
    public BaseIdentityTransform invert()
    {
        // Inversion doesn't depend on the encoder; every instance returns the same shared
        // BASE_INSTANCE.
        return BaseIdentityTransform.BASE_INSTANCE;
    }

    @Override
    public ByteBuffer transform(ByteBuffer[] source)
    {
        return _encoder.sanitize(source);
    }

    @Override
    public ByteBuffer transform(ByteBuffer source)
    {
        return _encoder.sanitize(source);
    }

    @Override
    public String getName()
    {
        return TextFactory.getText("UrlSanitizedEncodingTransform.name", new Object[]{_encoder.getName()});
    }

    @Override
    public InvertableTransform adaptToOutput(ByteBuffer output) throws TransformationException
    {
        URLEncoder adapted_encoder = _encoder.adaptToSanitizedOutput(output);
        // Identity comparison: when the encoder returns itself, this instance is reused instead of
        // building an equal wrapper.
        if(adapted_encoder == _encoder)
        {
            return this;
        }
        else
        {
            return new UrlSanitizedEncodingTransform(adapted_encoder);
        }
    }

    @Override
    public boolean willProduceSanitizedResults(Transform transform)
    {
        // A bare URLEncoder and another wrapper's encoder are both checked against this encoder;
        // any other transform type gives false.
        if(transform instanceof URLEncoder)
        {
            return ((URLEncoder)transform).doesPercentEncodeAllFrom(_encoder);
        }
        if(transform instanceof UrlSanitizedEncodingTransform)
        {
            return ((UrlSanitizedEncodingTransform)transform)._encoder.doesPercentEncodeAllFrom(_encoder);
        }
        return false;
    }

    public URLEncoder getEncoder()
    {
        return _encoder;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == this) return true;
        // instanceof is enough here because the class is final, so no subclass can break symmetry.
        if(!(obj instanceof UrlSanitizedEncodingTransform)) return false;

        UrlSanitizedEncodingTransform that = (UrlSanitizedEncodingTransform)obj;
        return this._encoder.equals(that._encoder);
    }

    @Override
    public int hashCode()
    {
        // Derived only from the encoder's hash, so wrappers that are equal by encoder hash alike.
        return Integer.rotateLeft(_encoder.hashCode(),2);
    }

    private final URLEncoder _encoder;

    private static final long serialVersionUID = -1238985950137676859L;
}
