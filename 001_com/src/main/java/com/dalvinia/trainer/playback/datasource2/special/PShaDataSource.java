/*
 * Derives key material with the HMAC-SHA1 expansion over two child data sources, a secret and a
 * seed, and writes the first _key_size_bits/8 bytes of the output to the assembler. Both children
 * are resolved to byte arrays at write time, so their current values drive the result. Reference
 * replacement rebuilds the node only when a child actually changes. Equality and hashing cover the
 * two children and the bit length.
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

/**
 * Wrapper around PSha{@link #PShaDataSource(DataSourceInitializer, DataSource, DataSource, int) }
 */
public class PShaDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>{

	private final DataSource<Implementation> _secret;
	private final DataSource<Implementation> _seed;
	/**
	 * Output length in bits; write divides it by 8 with integer division, so 100 gives 12 bytes
	 * and any value below 8 gives none.
	 */
	private final int _key_size_bits;
	@SuppressWarnings("unchecked")
	public PShaDataSource(DataSourceInitializer init, DataSource key, DataSource digestcontent, int key_size_bits){
		super(init);
		_secret = key;
		_seed = digestcontent;
		_key_size_bits = key_size_bits;
	}
	@Override
	public Collection<DataSource<Implementation>> getReferences(){
		return Arrays.asList(_secret, _seed);
	}

	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements){
		// If either child is replaced by null, the whole node is dropped by returning null; if
		// neither child changes by identity, the same node is kept rather than copied.
		DataSource nextkey = _secret.replaceReferences(replacements);
		DataSource nextcontent = _seed.replaceReferences(replacements);
		if(nextkey==null || nextcontent == null){
			return null;
		}
		if(nextkey==_secret && nextcontent==_seed){
			return this;
		}
		return new PShaDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), nextkey, nextcontent, _key_size_bits);
	}

	/**
	 * Writes key_size_bits/8 bytes of P_SHA1 output, keyed by the secret and expanded over the seed.
	 */
	@Override
	public void write(final Implementation assembler) throws OutOfDataError{
		final byte[] secret=DataSourceAssembler.getValueAsByteArray(assembler, _secret);
		final byte[] seed=DataSourceAssembler.getValueAsByteArray(assembler, _seed);
		// 160 bits gives 20 bytes, exactly one SHA1 block; 256 bits gives 32 bytes, which takes
		// two rounds with the second block cut to 12 bytes.
		final int key_size_bytes=_key_size_bits/Byte.SIZE;
		try{
			Mac mac = Mac.getInstance("HmacSHA1");
			byte[] derived_key=P_hash(secret, seed, mac, key_size_bytes);
			assembler.getAssembler().write(derived_key, 0, key_size_bytes);
			return;
		}catch(GeneralSecurityException gse){
			OutOfDataError oode=new OutOfDataError("Unable to compute HMAC");
			oode.initCause(gse);
			throw oode;
		}
	}
	/**
	 * P_SHA1 expansion:
	 *   A(0) = seed
	 *   A(i) = HMAC_SHA1(secret, A(i-1))
	 *   output += HMAC_SHA1(secret, A(i) + seed)
	 * until the required number of bytes has been produced.
	 */
	private static byte[] P_hash(byte[] secret, byte[] seed, Mac mac, int required) throws InvalidKeyException{
		final byte[] out=new byte[required];
		int remaining=required;
		int offset=0;
		byte[] a=seed;
		SecretKeySpec key=new SecretKeySpec(secret, "HMACSHA1");
		mac.init(key);
		// Each doFinal resets the Mac but keeps its key, so one init serves all rounds; with
		// required=50 the loop copies 20, 20 and then 10 bytes, and with required=0 it never runs.
		while(remaining > 0){
			mac.update(a);
			a=mac.doFinal();
			mac.update(a);
			mac.update(seed);
			byte[] block=mac.doFinal();
			int tocpy=Math.min(remaining, block.length);
			System.arraycopy(block, 0, out, offset, tocpy);
			offset+=tocpy;
			remaining-=tocpy;
		}
		return out;
	}
	@Override
	public boolean equals(Object obj){
		if(obj==this)return true;
		if(!(obj instanceof PShaDataSource))return false;
		PShaDataSource that=(PShaDataSource)obj;
		// Must stay consistent with hashCode, which mixes the same three values into the class
		// hash.
		return this._secret.equals(that._secret) && this._seed.equals(that._seed) && this._key_size_bits==that._key_size_bits;
	}
	@Override
	public int hashCode(){
		int hash=this.getClass().hashCode();
		hash^=_secret.hashCode()+10;
		hash^=_seed.hashCode()+20;
		hash^=_key_size_bits+30;
		return hash;
	}
	private static final long serialVersionUID=1L;
}
