/*
 * Hashes the remaining bytes of one or more buffers with a java.security MessageDigest chosen by
 * algorithm name, and returns the digest bytes in a freshly wrapped buffer. Each transform call
 * gets its own digester from MessageDigest.getInstance, so calls share no digest state. An unknown
 * name only fails when a transform runs, as a TransformationException. Instances compare and hash
 * by algorithm name ignoring case, and availableDigests builds one instance per distinct digest
 * name offered by the installed security providers.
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
    public DigestTransform(String algorithm)
    {
        super();
        if(algorithm == null) throw new NullPointerException("algorithm");
        _algorithm = algorithm;
    }

    @Override
    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
    {
        try
        {
            MessageDigest digester = MessageDigest.getInstance(_algorithm);
            // Buffers are fed in array order, so the result is the digest of their concatenation;
            // update moves each buffer's position to its limit.
            for(ByteBuffer buf : source)
            {
                digester.update(buf);
            }
            return ByteBuffer.wrap(digester.digest());
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new TransformationException(e);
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
        catch(NoSuchAlgorithmException e)
        {
            throw new TransformationException(e);
        }
    }

    @Override
    public String getName()
    {
        return TextFactory.getText("DigestTransform.name", new Object[]{_algorithm});
    }

    public boolean equals(Object obj)
    {
        // Exact class match rather than instanceof, so a subclass never equals a DigestTransform;
        // "sha-256" and "SHA-256" are equal.
        if(obj == this) return true;

        if(obj == null) return false;

        if(obj.getClass() != this.getClass()) return false;

        return _algorithm.equalsIgnoreCase(((DigestTransform)obj)._algorithm);
    }

    public int hashCode()
    {
        int hash = _cached_hash;
        // Zero means "not yet computed"; the field is transient, so it is rebuilt on first use
        // after deserialization. Upper-casing the name keeps the hash consistent with the
        // case-insensitive equals.
        if(hash == 0)
        {
            hash = this.getClass().getName().hashCode() ^ _algorithm.toUpperCase().hashCode();
            _cached_hash = hash;
        }
        return hash;
    }

    public static Collection<DigestTransform> availableDigests()
    {
        // The case-insensitive set drops a name that a later provider repeats, so the first
        // provider in Security.getProviders order decides which spelling is kept.
        Set<String> algorithms = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Collection<DigestTransform> transforms = new LinkedList<DigestTransform>();
        for(Provider provider : Security.getProviders())
        {
            for(Provider.Service service : provider.getServices())
            {
                if(!"MessageDigest".equals(service.getType()))
                {
                    continue;
                }
                String alg = service.getAlgorithm();
                if(algorithms.add(alg))
                {
                    transforms.add(new DigestTransform(alg));
                }
            }
        }
        return transforms;
    }

    private final String _algorithm;
    private transient volatile int _cached_hash;

    private static final long serialVersionUID = 1069267603836632824L;
}
