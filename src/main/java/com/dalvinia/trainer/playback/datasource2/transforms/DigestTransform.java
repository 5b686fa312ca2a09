/*
 * Turns input into its message digest under a named algorithm, creating a fresh MessageDigest on
 * each call. Algorithm names compare case-insensitively in both equals and hashCode.
 * availableDigests lists one transform per distinct digest name across the installed security
 * providers.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

public class DigestTransform implements Transform, Serializable
{

    /**
     *@param algorithm name used for getting a MessageDigest instance
     */
    public DigestTransform(String algorithm)
    {
        // A null name fails at construction, while an unknown name is only detected when a
        // transform runs.
        if (algorithm == null) throw new NullPointerException("algorithm");
        _algorithm = algorithm;
    }

    @Override
    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
    {
        try
        {
            // A new instance per call keeps no digest state between calls or threads.
            MessageDigest digester = MessageDigest.getInstance(_algorithm);

            for (ByteBuffer buf : source)
            {
                // update consumes each buffer, leaving its position at its limit.
                digester.update(buf);
            }

            return ByteBuffer.wrap(digester.digest());
        }
        catch (NoSuchAlgorithmException nsag)
        {
            // A missing algorithm is rethrown as a TransformationException that wraps the
            // original.
            throw new TransformationException(nsag);
        }
    }

    @Override
    public ByteBuffer transform(ByteBuffer source) throws TransformationException
    {
        try
        {
            MessageDigest digester = MessageDigest.getInstance(_algorithm);

            digester.update(source);

            return ByteBuffer.wrap(digester.digest());
        }
        catch (NoSuchAlgorithmException nsag)
        {
            throw new TransformationException(nsag);
        }
    }

    @Override
    public String getName()
    {
        return TextFactory.getText("DigestTransform.name", new Object[]{_algorithm});
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (obj == null) return false;
        if (obj.getClass() != this.getClass()) return false;

        return this._algorithm.equalsIgnoreCase(((DigestTransform) obj)._algorithm);
    }

    @Override
    public int hashCode()
    {
        int hash = _cached_hash;
        // 0 marks the hash as not yet computed, so a hash that really is 0 is recomputed on every
        // call. Upper-casing the name keeps the hash consistent with the case-insensitive equals.
        if (hash == 0)
        {
            hash = this.getClass().getName().hashCode() ^ (_algorithm.toUpperCase().hashCode());

            _cached_hash = hash;
        }

        return hash;
    }

    //lazily computed hashCode()
    private transient volatile int _cached_hash;
    private final String _algorithm;
    private static final long serialVersionUID = 1069267603836632824L;



    public static Collection<DigestTransform> availableDigests()
    {
        // The case-insensitive set keeps the first spelling seen, so a name offered by several
        // providers yields only one transform; the list keeps provider order.
        final Set<String> algorithms = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Collection<DigestTransform> transforms = new LinkedList<>();

        for (Provider provider : Security.getProviders())
        {
            for (Provider.Service service : provider.getServices())
            {
                // Only MessageDigest services are listed; services of other types are skipped.
                if (!"MessageDigest".equals(service.getType())) continue;

                final String alg = service.getAlgorithm();
                if (algorithms.add(alg))
                {
                    transforms.add(new DigestTransform(alg));
                }
            }
        }

        return transforms;
    }
}
