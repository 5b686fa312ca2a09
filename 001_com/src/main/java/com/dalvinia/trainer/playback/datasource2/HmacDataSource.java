/*
 * Computes an HMAC and writes the raw MAC bytes through the assembler. The key and the message
 * both come from child data sources evaluated at write time: the key as one byte array, and the
 * message as a sequence of buffers fed to the Mac in order. Replacement rewrites both children and
 * deletes this source if either child is deleted; otherwise it returns a copy when a child
 * changed. Equality and hashing compare the two children and the algorithm name.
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
 * Generates an HMAC of some data using a specified key and algorithm.
 *
 */
public class HmacDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation> {
	private final DataSource<Implementation> _key_material;
	private final DataSource<Implementation> _digest_content;
	/**
	 * A JCA Mac algorithm name such as HmacSHA256; it is also used as the algorithm name of the
	 * secret key.
	 */
	private final String _alg_name;
	
	public HmacDataSource(DataSourceInitializer init,DataSource key,DataSource digestcontent,String alg_name) {
		super(init);
		_key_material = key;
		_digest_content = digestcontent;
		_alg_name = alg_name; 
	}
	
	public Collection<DataSource<Implementation>> getReferences() {
		return Arrays.asList(_key_material,_digest_content);
	}
	
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
		DataSource nextkey = _key_material.replaceReferences(replacements);
		DataSource nextcontent = _digest_content.replaceReferences(replacements);
		// With either child deleted no HMAC can be built, so this source is deleted too.
		if(nextkey == null || nextcontent == null)
			return null;
		if(nextkey == _key_material && nextcontent == _digest_content)
			return this;
		return new HmacDataSource<Implementation>(DataSourceInitializer.createCopyContext(this),nextkey,nextcontent,_alg_name);
	}

	@Override
	public void write(Implementation assembler) throws OutOfDataError {
		byte[] rawkey = DataSourceAssembler.getValueAsByteArray(assembler,_key_material);
		try {
			// An unknown algorithm or an unusable key raises a GeneralSecurityException subclass,
			// which is reported below as an OutOfDataError with that exception as its cause.
			Mac mac = Mac.getInstance(_alg_name);
			mac.init(new SecretKeySpec(rawkey,_alg_name));
			for(ByteBuffer bb : DataSourceAssembler.getValue(assembler,_digest_content)) {
				mac.update(bb);
			}
			byte[] result = mac.doFinal();
			assembler.getAssembler().write(result);
		} catch (GeneralSecurityException gse) {
			OutOfDataError oode = new OutOfDataError("Unable to compute HMAC");
			oode.initCause(gse);
			throw oode;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this) 
			return true;
		if(!(obj instanceof HmacDataSource)) {
			return false;
		}
		HmacDataSource that = (HmacDataSource) obj;
		return this._key_material.equals(that._key_material) && this._digest_content.equals(that._digest_content) && this._alg_name.equals(that._alg_name);
	}
	
	public int hashCode() {
		// Adding a different constant to each part before the XOR keeps swapped or identical key
		// and content hashes from cancelling out: with plain XOR, equal key and content hashes
		// would give zero.
		int hash = getClass().hashCode();
		hash ^= (_key_material.hashCode() + 10);
		hash ^= (_digest_content.hashCode() + 20);
		hash ^= (_alg_name.hashCode() + 30);
		return hash;
	}
	
	private static final long serialVersionUID = 1;
}
