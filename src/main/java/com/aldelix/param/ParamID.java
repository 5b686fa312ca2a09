/*
 * Names one field of one data set by a pair of strings and compares by both, so it can key hash
 * maps. It also lazily builds and caches the value transformations for that field that
 * ParameterProvider passes to a data set row. The caches are transient and filled under the
 * instance lock, so a deserialized id starts without them and rebuilds them on first use.
 */
package com.aldelix.param;

import com.aldelix.util.URLEncoder;

import java.io.Serializable;

public final class ParamID implements Serializable {

	public ParamID(String dataset, String field) {
		_dataset = dataset;
		_field = field;
	}
	
	public boolean equals(Object o) {
		if(o instanceof ParamID) {
			ParamID other = (ParamID)o;
			if(other._dataset.equals(_dataset) && other._field.equals(_field)) {
				return true;
			}
		}
		return false;
	}
	
	public int hashCode() {
		return ParamID.class.hashCode() ^ _dataset.hashCode() ^ _field.hashCode();
	}
	
	public boolean usesDataSet(DataSet ds) {
		return ds.getName().equals(_dataset);
	}
	
	public String toString() {
		return _dataset + ":" + _field;
	}
	
	synchronized AuthorizationHeaderTransformation getAuthorizationTransformer() {
		if(_auth_transformer == null) {
			_auth_transformer = new AuthorizationHeaderTransformation(_field);
		}
		return _auth_transformer;
	}

	synchronized UrlEncodeTransformation getUrlEncodedTransformation(URLEncoder encoder) {
		// Only one URL transformation is cached, so asking with a different encoder replaces it,
		// and alternating encoders rebuilds it on each call.
		if(_url_transformation == null || !_url_transformation._encoder.equals(encoder)) {
			_url_transformation = new UrlEncodeTransformation(_field, encoder);
		}
		return _url_transformation;
	}
	
	public String getDataset() {
		return _dataset;
	}
	
	public String getField() {
		return _field;
	}
	
	private transient AuthorizationHeaderTransformation _auth_transformer;
	private transient UrlEncodeTransformation _url_transformation;

	final String _dataset;
	final String _field;

	private static final long serialVersionUID = 3994795647654865830L;

}
