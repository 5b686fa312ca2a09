/*
 * Runs an HTTP extractor against the current transaction's request and response, then writes an
 * inner data source with the same assembler. Writing needs the backing user state to be a
 * TransactionLocalUserState; otherwise an OutOfDataError is thrown. The references this source
 * reports come from the extractor's dependencies. Replacement rewrites only the extractor and
 * carries the inner source over unchanged.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.TransactionLocalUserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;

import java.util.ArrayList;
import java.util.List;

public class EmbeddedExtractorDataSource extends AbstractCompoundDataSource<Http> {
	private DataSource<DataSourceAssembler> _source;
	private HttpExtractor _extractor;
	
	/**
	 * Copy constructor used by wrapChildReplacements; the copy shares the extractor and the inner
	 * source with orig.
	 */
	private EmbeddedExtractorDataSource(EmbeddedExtractorDataSource orig) {
		super(DataSourceInitializer.createCopyContext(orig));
		_extractor = orig._extractor;
		_source = orig._source;
	}
	
	public EmbeddedExtractorDataSource(DataSourceInitializer init,HttpExtractor extractor,DataSource source) {
		super(init);
		_extractor = extractor;
		_source = source;
	}
	
	public void write(Http assembler) throws OutOfDataError {
		try {
			// it'd be nice if this could be supported outside of a transaction
			if(!(assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState() instanceof TransactionLocalUserState)) {
				throw new OutOfDataError(TextFactory.getText("EmbeddedExtractorDataSource.out_of_context"));
			}
			TransactionLocalUserState localstate = (TransactionLocalUserState) assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState();
			// Extraction runs before the inner source is written, and the same user state and
			// assembler are handed to both.
			_extractor.extractData(assembler.getAssembler().getTransaction().getRequest(),localstate.getResponse(),assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState(),assembler.getAssembler());
			_source.write(assembler.getAssembler());
		} catch(ExtractorSourceNotFoundException e) {
			// A missing extractor source becomes an OutOfDataError that carries the same localized
			// message.
			throw new OutOfDataError(e.getLocalizedMessage());
		}
		finally {
			for(String name : _extractor.getUserVariableNames()) {
				assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState();
			}
		}
	}
	
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
		EmbeddedExtractorDataSource result = new EmbeddedExtractorDataSource(this);
		// The result is cast back to HttpExtractor; if the same extractor instance comes back, the
		// fresh copy is dropped and this instance is returned.
		result._extractor = (HttpExtractor) _extractor.replaceReferences(replacements);
		if(result._extractor == _extractor)
			return this;
		return result;
	}
	
	public List<DataSource<Http>> getReferences() {
		// Builds a fresh list on every call from the extractor's dependencies alone.
		return new ArrayList<DataSource<Http>>(_extractor.getDependencies());
	}
	
	public boolean equals(Object other) {
		if(other == null) 
			return false;
		// Requires an exact class match, so an instance of a subclass never compares equal to an
		// instance of this class.
		if(!getClass().equals(other.getClass()))
			return false;
		EmbeddedExtractorDataSource other_datasource = (EmbeddedExtractorDataSource) other;
		if(!_extractor.equals(other_datasource._extractor))
			return false;
		if(!_source.equals(other_datasource._source))
			return false;
		return true;
	}
	
	public int hashCode() {
		// Built from the same extractor and inner source that equals compares, plus the class, so
		// equal objects get equal hashes.
		return _extractor.hashCode() ^ _source.hashCode() ^ getClass().hashCode();
	}
	
	public String toString() {
		return _extractor.getDescription().toString();
	}
	
	public HttpExtractor getExtractor() {
		return _extractor;
	}
	
	public DataSource<DataSourceAssembler> getSource() {
		return _source;
	}
	
	private static final long serialVersionUID = -6849231574184257790L;
}
