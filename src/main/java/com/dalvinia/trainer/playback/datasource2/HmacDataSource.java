/*
 * Computes a keyed MAC over content from one data source, using key bytes from another, and writes
 * the raw tag to the output. The algorithm name is used both to get the javax.crypto Mac and to
 * label the SecretKeySpec. Content is fed to the MAC as a series of ByteBuffers, and doFinal gives
 * the tag. Reference replacement rebuilds the source when either child changes, and equality
 * compares both child sources and the algorithm name.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to handle computation of HMAC tags for message authentication
 */
public class HmacDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>
{
    private final DataSource<Implementation> _key_material;
    private final DataSource<Implementation> _digest_content;
    private final String _alg_name;
    /**
     * Instantiate this class around a digest which uses the hash algorithms identified by a java.security.Mac
     * @param key the source for the HMAC key material
     * @param digest_content the source of the actual content to be digested
     * @param alg_name the MAC algorithm, e.g., 'HmacSHA1', passed to Mac.getInstance(String)
     */
    public HmacDataSource(DataSourceInitializer init,
                          DataSource key,
                          DataSource digest_content,
                          String alg_name)
    {
        super(init);
        _key_material = key;
        _digest_content = digest_content;
        _alg_name = alg_name;
    }

    public Collection<DataSource<Implementation>> getReferences()
    {
        // Key first, then content.
        return Arrays.asList(_key_material, _digest_content);
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
    {
        // Both children are replaced before any test, so each of them sees the replacement
        // context.
        DataSource next_key = _key_material.replaceReferences(replacements);
        DataSource next_content = _digest_content.replaceReferences(replacements);

        // If either child is removed, the MAC cannot be computed, so this source is removed as
        // well.
        if (next_key == null || next_content == null)
        {
            return null;
        }

        if (next_key == _key_material && next_content == _digest_content)
        {
            return this;
        }

        return new HmacDataSource<Implementation>(DataSourceInitializer.createCopyContext(this),
                                                  next_key,
                                                  next_content,
                                                  _alg_name);
    }


    public void write(Implementation assembler)
            throws OutOfDataError
    {
        // The key bytes are read in full before the MAC is set up.
        byte[] raw_key = DataSourceAssembler.getValueAsByteArray(assembler, _key_material);
        try
        {
            // An unknown algorithm name or an unsuitable key raises a GeneralSecurityException,
            // which the catch below handles.
            Mac mac = Mac.getInstance(_alg_name);
            mac.init(new SecretKeySpec(raw_key, _alg_name));
            for (ByteBuffer bb : DataSourceAssembler.getValue(assembler, _digest_content))
            {
                // Each buffer's remaining bytes are added in turn, so content can be supplied in
                // chunks.
                mac.update(bb);
            }
            // The tag length depends on the algorithm, e.g. 20 bytes for HmacSHA1.
            byte[] result = mac.doFinal();
            assembler.getAssembler().write(result);

        }
        catch (GeneralSecurityException security_exception)
        {
            // The security exception is kept as the cause, so the real reason is not lost when the
            // error reaches the caller.
            OutOfDataError out_of_data = new OutOfDataError("Unable to compute HMAC");
            out_of_data.initCause(security_exception);
            throw out_of_data;
        }
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (! (obj instanceof HmacDataSource))
        {
            return false;
        }

        HmacDataSource that = (HmacDataSource) obj;

        // Child sources are compared with their own equals, not by identity.
        if (this._key_material.equals(that._key_material) && this._digest_content.equals(that._digest_content) && this._alg_name.equals(that._alg_name))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        // Each field hash is offset by its own constant before the XOR, so the same hash in two
        // fields does not cancel out.
        int hash = this.getClass().hashCode();
        hash ^= (this._key_material.hashCode() +10);
        hash ^= (this._digest_content.hashCode() +20);
        hash ^= (this._alg_name.hashCode() + 30);
        return hash;
    }

    private static final long serialVersionUID = 1l;

}
