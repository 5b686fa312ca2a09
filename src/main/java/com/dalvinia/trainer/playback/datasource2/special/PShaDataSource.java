/*
 * Derives key material by expanding a secret with a seed through a chain of HMAC-SHA1 calls, then
 * writes a fixed number of bytes to the assembler. At write time the two child data sources are
 * resolved to byte arrays and fed through P_hash, and the first _key_size_bits / 8 bytes of the
 * output are written. Reference replacement rebuilds the node only when a child changes. Equality
 * and hashing cover both children and the size.
 */
package com.dalvinia.trainer.playback.datasource2.special;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PShaDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>
{

    public PShaDataSource(DataSourceInitializer init, DataSource key, DataSource digestcontent,
            int key_size_bits)
    {
        super(init);
        _secret = key;
        _seed = digestcontent;
        _key_size_bits = key_size_bits;
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        return Arrays.asList(_secret, _seed);
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
    {
        // If either child resolves to null, this method returns null. If neither child changed, it
        // returns this node itself. Otherwise it builds a copy that keeps the same bit size.
        DataSource nextkey = _secret.replaceReferences(replacements);
        DataSource nextcontent = _seed.replaceReferences(replacements);

        if (nextkey == null || nextcontent == null)
        {
            return null;
        }
        if (nextkey == _secret && nextcontent == _seed)
        {
            return this;
        }

        return new PShaDataSource(DataSourceInitializer.createCopyContext(this), nextkey,
                nextcontent, _key_size_bits);
    }

    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        byte[] secret = DataSourceAssembler.getValueAsByteArray(assembler, _secret);
        byte[] seed = DataSourceAssembler.getValueAsByteArray(assembler, _seed);

        // Integer division turns bits into whole bytes, so 256 gives 32 and 100 gives 12; any
        // remainder bits are dropped.
        final int key_size_bytes = _key_size_bits / 8;

        try
        {
            //Use SHA-1
            Mac mac = Mac.getInstance("HmacSHA1");

            byte[] derived_key = P_hash(secret, seed, mac, key_size_bytes);

            // P_hash sizes derived_key to exactly key_size_bytes, so the whole array is written.
            assembler.getAssembler().write(derived_key, 0, key_size_bytes);
        }
        catch (GeneralSecurityException gse)
        {
            // Security failures, such as no HmacSHA1 provider or an unusable key, are rethrown as
            // OutOfDataError with the original as the cause, so callers handle one error type.
            final OutOfDataError oode = new OutOfDataError("Unable to compute HMAC");
            oode.initCause(gse);
            throw oode;
        }
    }

    /**
     * Builds the required number of bytes by chaining. A starts as the content; each round
     * replaces A with HMAC(A), then emits HMAC(A followed by content). SHA-1 blocks are 20 bytes,
     * so 48 required bytes take three rounds that copy 20, 20 and 8 bytes. A required count of 0
     * returns an empty array with no MAC work.
     */
    private static byte[] P_hash(byte[] key, byte[] content, Mac mac, int required)
            throws InvalidKeyException
    {
        final byte[] out = new byte[required];
        int offset = 0;
        byte[] aValue = content;

        {
            SecretKeySpec key_spec = new SecretKeySpec(key, "HMACSHA1");
            // The Mac is keyed once. Each doFinal resets it to this keyed state, which lets the
            // loop reuse it for every HMAC call.
            mac.init(key_spec);
        }

        while (required > 0)
        {
            // A(i) = HMAC(A(i-1))
            mac.update(aValue);
            aValue = mac.doFinal();

            // output block = HMAC(A(i) + seed)
            mac.update(aValue);
            mac.update(content);
            byte[] block = mac.doFinal();

            // Only the last round copies a partial block, which trims the output to exactly the
            // required size.
            int tocpy = Math.min(required, block.length);
            System.arraycopy(block, 0, out, offset, tocpy);

            offset += tocpy;
            required -= tocpy;
        }

        return out;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof PShaDataSource))
            return false;
        PShaDataSource that = (PShaDataSource) obj;
        if (!this._secret.equals(that._secret))
            return false;
        if (!this._seed.equals(that._seed))
            return false;
        if (this._key_size_bits != that._key_size_bits)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // The three fields are mixed in with small offsets by XOR. equals compares the same three
        // fields, so equal nodes get equal hashes.
        int hash = this.getClass().hashCode();

        hash ^= _secret.hashCode() + 10;
        hash ^= _seed.hashCode() + 20;
        hash ^= _key_size_bits + 30;

        return hash;
    }

    private final DataSource<Implementation> _secret, _seed;
    private final int _key_size_bits;

    private static final long serialVersionUID = 1L;
}
