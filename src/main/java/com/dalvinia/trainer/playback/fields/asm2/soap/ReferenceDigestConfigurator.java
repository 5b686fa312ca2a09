/*
 * Recognises an XML DigestValue whose recorded value equals the digest of the element its
 * enclosing Reference points to through a same-document "#id" URI. From the DigestValue field it
 * walks up to the Reference and reads its URI attribute. It then searches the whole document for
 * an element with a matching Id attribute. A data source canonicalises that element, hashes it
 * with SHA1 and Base64-encodes it, and is evaluated over recorded values. On an exact byte match a
 * definite assignment is added, which rebuilds the same chain over configured values at playback.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.DigestTransform;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.Assignment;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentContext;
import com.dalvinia.trainer.playback.fields.asm2.ConfiguredTransactionIndex;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentHarness;
import com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class ReferenceDigestConfigurator implements FieldConfigurationDetector {

	/**
	 * Element names match in any namespace; the Id and URI attribute names also ignore case, so
	 * "ID" or "uri" match too.
	 */
	private final XmlNameMatcher _digest_value = new XmlNameMatcher("DigestValue");
	private final XmlNameMatcher _reference;
	final XmlNameMatcher _id_attribute;
	private final XmlNameMatcher _uri_attribute;
	
	public ReferenceDigestConfigurator() {
		_digest_value.setIgnoreNamespace(true);
		_reference = new XmlNameMatcher("Reference");
		_reference.setIgnoreNamespace(true);
		_id_attribute = new XmlNameMatcher("Id");
		_id_attribute.setIgnoreCase(true);
		_id_attribute.setIgnoreNamespace(true);
		_uri_attribute = new XmlNameMatcher("URI");
		_uri_attribute.setIgnoreCase(true);
		_uri_attribute.setIgnoreNamespace(true);
	}
	
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.DEFINITE;
	}

	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector, ConfiguredTransactionIndex index) {
		FieldFacade field = fieldsource.getField();
		// Only binary-backed XML value fields qualify, since their raw bytes are compared directly
		// with the computed digest.
		if (!field.isType(FieldType.XML) || !field.isType(FieldType.Value)) return;
		if (!(field instanceof BaseBinaryFieldFacade)) return;
		ByteBuffer matchvalue = ((BaseBinaryFieldFacade)field).getField().getValue();
		
		// Check that field contains DigestValue
		FieldFacade wholefield = field.getParent();
		if (!(wholefield instanceof NameValueFieldFacade)) return;
		// The pair holding this value must be named DigestValue; any other element is ignored.
		if (!_digest_value.isMatch((NameValueFieldFacade) wholefield)) return;
		
		Debug.log.out("ReferenceDigestConfigurator - examining XML field: " + field);
		
		// Search up for reference
		NameValueAttributeFieldFacade ref = XmlFieldFacades.findParentFieldByName(field, _reference);
		if (ref == null) return;
		
		Debug.log.out("ReferenceDigestConfigurator - examining reference: " + ref);
		
		NameValueFieldFacade uri = XmlFieldFacades.findXmlAttribute(ref, _uri_attribute);
		if (uri == null) return;
		
		String uriValue = uri.getValue().getStringValue();
		// Only fragment references are followed: "#body" looks for an element whose Id is "body",
		// while an empty or external URI ends detection here.
		if (!uriValue.startsWith("#")) {
			Debug.log.out("Reference(s) with general URI not presently supported, document URI was: "+uriValue);
			return;
		}
		
		Debug.log.out("ReferenceDigestConfigurator - looking for referenced field: "+uriValue);
		
		// Find the referenced field
		NameValueAttributeFieldFacade referencedtag = findTagWithMatchingId(uriValue.substring(1), ref);
		if (referencedtag == null) return;
		
		// Compute the digest from the recorded values and compare
		Set<FieldFacade> requirements = new HashSet<FieldFacade>();
		DataSource<Http> ds;
		try {
			ds = createDatasource(referencedtag, DatasourceSelector.RECORDED, requirements);
			if (ds == null) return;
		} catch (RuntimeException re) {
			Debug.log.out("ReferenceDigestConfigurator - unexpected field? ", re);
			return;
		}
		
		// Null here means recorded data ran out; ByteBuffer.equals is false for null, so no
		// assignment is added.
		ByteBuffer result = evalSource(ds);
		
		Debug.log.out("ReferenceDigestConfigurator - computed digest is: "+ByteBufferUtils.toString(result));
		// ByteBuffer.equals compares the bytes between position and limit, so the recorded value
		// must equal the Base64 digest text exactly.
		if (!matchvalue.equals(result)) return;
		
		collector.addAssignment(new ReferenceDigestAssignment(referencedtag, requirements), AssignmentConfidence.DEFINITE);
	}
	
	private static ByteBuffer evalSource(DataSource<Http> source) {
		try {
			// Each evaluation gets a fresh assembler with a new UserState.
			DataSourceAssembler assembler = new DataSourceAssembler(new UserState());
			return DataSourceAssembler.getValueAsByteBuffer(assembler, source);
		} catch (OutOfDataError oode) {
			Debug.log.out("ReferenceDigestConfigurator - unable to resolve recorded source", oode);
			return null;
		}
	}

	/**
	 * Visits elements from the document root and returns the first one with an Id attribute equal
	 * to id, or null when there is no root or no match. The Reference element itself is passed
	 * over with NEXT_SIBLING rather than examined.
	 */
	private NameValueAttributeFieldFacade findTagWithMatchingId(final String id, final NameValueAttributeFieldFacade caller) {
		FieldFacade xmlroot = XmlFieldFacades.findXmlRoot(caller);
		if (xmlroot == null) return null;
		
		// Serves as a holder the anonymous visitor can write to, since captured locals must be
		// effectively final.
		final AtomicReference<NameValueAttributeFieldFacade> result = new AtomicReference<NameValueAttributeFieldFacade>();
		
		XmlFieldFacades.visitNodes(xmlroot, new XmlDescendantVisitor() {
			public NodeVisitorResult visit(NameValueAttributeFieldFacade node) {
				if (caller.equals(node)) return NodeVisitorResult.NEXT_SIBLING;
				
				for (NameValueFieldFacade idattribute : XmlFieldFacades.findXmlAttributes(node, _id_attribute)) {
					FieldFacade value = idattribute.getValue();
					if (value != null && id.equals(value.getStringValue())) {
						result.set(node);
						return NodeVisitorResult.COMPLETE;
					}
				}
				
				return NodeVisitorResult.NEXT_CHILD_OR_SIBLING;
			}
		});
		
		return result.get();
	}
	
	/**
	 * Used both for detection with RECORDED and by the assignment with CONFIGURED, so the value
	 * verified against the recording is the same canonicalise, SHA1 and Base64 chain later
	 * replayed. The required_fields set may be null.
	 */
	static DataSource<Http> createDatasource(NameValueAttributeFieldFacade field, DatasourceSelector selector, Set<FieldFacade> required_fields) {
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
		XmlCanonicalizer canon = new XmlCanonicalizer(dsinit, selector, false);
		DataSource<Http> canonical = canon.canonicalize(field, required_fields);
		
		Debug.log.out("ReferenceDigestConfigurator - canonical form computed: "+ByteBufferUtils.toString(evalSource(canonical)));
		
		TransformedDataSource<Http> sha1 = new TransformedDataSource<Http>(dsinit, canonical, new DigestTransform("SHA1"));
		TransformedDataSource<Http> base64 = new TransformedDataSource<Http>(dsinit, sha1, ConversionOfBaseEncoder.BASE64.getEncodingTransform());
		
		return base64;
	}
	
	static class ReferenceDigestAssignment extends Assignment {

		private final NameValueAttributeFieldFacade _referenced;
		private final Set<FieldFacade> _subrequirements;
		
		ReferenceDigestAssignment(NameValueAttributeFieldFacade field, Set<FieldFacade> subreqs) {
			_referenced = field;
			_subrequirements = subreqs;
		}
		
		public void configureField(AssignmentContext context) {
			// Passes null for required fields because the dependencies were already collected
			// during detection.
			context.setFieldSource(createDatasource(_referenced, DatasourceSelector.CONFIGURED, null));
		}
		
		public Set<FieldFacade> getDependancies() {
			// Works on a copy so the stored set is not changed by callers or by adding the
			// referenced element.
			Set<FieldFacade> deps = new HashSet<FieldFacade>(_subrequirements);
			deps.add(_referenced);
			return deps;
		}

		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!super.equals(obj)) return false;
			
			ReferenceDigestAssignment that = (ReferenceDigestAssignment) obj;
			
			// Only the referenced element is compared; the sub-requirements take no part in
			// equality or hashing.
			if (!this._referenced.equals(that._referenced)) return false;
			
			return true;
		}
		
		public int hashCode() {
			return super.hashCode() ^ _referenced.hashCode();
		}

	}

}
