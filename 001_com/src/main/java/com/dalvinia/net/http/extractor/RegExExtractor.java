/*
 * Runs a regular expression over text taken from a response, by default its content, and stores
 * chosen capture groups into user variables, re-encoded with the response's charset. The parameter
 * table is indexed first by repetition, with each repetition consuming the next match, and then by
 * group number; a null set stands for the last set. Groups may carry a qualifier data source whose
 * value is resolved once per extraction through the assembler. A match whose qualified groups
 * differ, ignoring JavaScript encoding, is skipped, and the same repetition is retried on the next
 * match.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableText;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.asm2.FieldNameEquivalencyContext;
import com.dalvinia.util.StringUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExExtractor extends BaseExtractor implements EditableHttpExtractor,DecodingExtractor {

	public RegExExtractor(Pattern pattern,
						  List<? extends List<CaptureParameter>> parameters,
						  IVariableDecoder decoder,
						  HttpMessageFilter extraction_source,
						  TranslatableText custom_name) {
		// Null inner lists stay null in the array and mark repetitions that reuse the last
		// parameter set.
		this(pattern,toArray(parameters),decoder,extraction_source,custom_name);
	}

	private RegExExtractor(Pattern pattern,
						  CaptureParameter[][] parameters,
						  IVariableDecoder decoder,
						  HttpMessageFilter extraction_source,
						  TranslatableText custom_name) {
		if (pattern == null) throw new NullPointerException("pattern");
		_pattern = pattern;
		if (parameters == null) throw new NullPointerException("parameters");
		_parameters = parameters;
		if (decoder == null) throw new NullPointerException("decoder");
		_decoder = decoder;
		
		// Names are counted as distinct, so two groups writing the same variable count once; the
		// emptiness check guarantees that getVariableName has a parameter to read.
		Set<String> vars = getUserVariableNames();
		if (vars.isEmpty()) throw new IllegalArgumentException("Must specify at least one variable to capture");
		_variable_count = vars.size();

		_extraction_source = extraction_source;
		_custom_name = custom_name;
	} // end init
	

	public HttpMessageFilter getHttpMessageFilter() { 
		// A null filter from the constructor or from deserialization is replaced here by the
		// content filter on first use, and that filter is kept.
		if (_extraction_source == null) {
			_extraction_source = HttpMessageFilters.CONTENT;
		}
		return _extraction_source;
	}
	
	private static CaptureParameter[][] toArray(List<? extends List<CaptureParameter>> params) {
		CaptureParameter[][] result = new CaptureParameter[params.size()][];
		ListIterator<? extends List<CaptureParameter>> li = params.listIterator();
		while (li.hasNext()) {
			List<CaptureParameter> lparams = li.next();
			if (lparams != null) {
				// previousIndex() is the index of the list just returned by next(), so each set
				// keeps its original position in the array.
				result[li.previousIndex()] = (CaptureParameter[]) lparams.toArray(new CaptureParameter[lparams.size()]);
			}
		}
		return result;
	}
	
	
	public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler) throws ExtractorSourceNotFoundException, OutOfDataError {
		String content = getHttpMessageFilter().captureText(response);
		// Missing text is searched as empty text, so it ends in the usual no-match exception
		// unless the pattern matches empty input.
		if (content == null) content = "";
		extractData(response,user,assembler,null,_decoder,content);
	} // end extract data
	
	
	/**
	 * Results land in the user state, not in a return value. match_list, when given, is cleared at
	 * the start of each repetition, so it ends holding only the groups of the repetition that ran
	 * last.
	 */
	public void extractData(HttpResponse response, UserState user, DataSourceAssembler assembler, Collection<? super RegExExtractorMatch> match_list, IVariableDecoder decoder, CharSequence content) throws ExtractorSourceNotFoundException, OutOfDataError {
		Matcher match = _pattern.matcher(content);
		// REPORT turns unmappable or malformed characters into CharacterCodingException, which the
		// capture step below rewraps.
		CharsetEncoder encoder = response.getContentTextCharset().newEncoder().onUnmappableCharacter(CodingErrorAction.REPORT).onMalformedInput(CodingErrorAction.REPORT);
		// buffer for decoding purpose, reused for all
		ByteBuffer bb = null; 
		// tell the parameters to read from this CCS
		CharBuffer content_wrapper = CharBuffer.wrap(content);
		// Null when no group is qualified, which switches off every qualifier check below.
		String[][] required_matches = buildRequiredMatches(user,assembler);
		
		for(int rep=0; rep<getNormalizedRepetitions(); rep++) {
			if (match_list!=null) match_list.clear();
			// Each pass consumes a fresh match, retries and skipped sets included, so with three
			// sets the text must hold at least three matches.
			if (!(match.find())) {
				throw new ExtractorSourceNotFoundException("Unable to find match for " + getDescription());
			}
			
			CaptureParameter[] match_params = getNormalizedCaptureParameters(rep);
			// Only possible when the last set is null, since normalization fills every other gap
			// with that set.
			if (match_params == null) continue; // unused parameter set
			
			// initialize buffer, sized for the whole match
			if (bb == null && _variable_count > 2) bb = ByteBuffer.allocate(1 + (int)encoder.averageBytesPerChar()* (match.end(0) - match.start(0)));
			
			// Every qualified group is checked before anything is captured, so a rejected match
			// leaves no values behind; the same repetition is retried against the next match.
			if (required_matches != null && !matchesRequired(match, required_matches[rep])) {
				// rep -= 1 cancels the rep++ in the loop header, so the search repeats for the
				// same repetition; it ends only on success, or when find() fails and throws.
				rep -= 1; continue;
			}
			
			// Group numbers are array positions, so entry 0 captures the whole match and entry 2
			// captures the second group.
			for(int group=0; group<getNormalizedCaptureParameters(rep).length; group++) {
				CaptureParameter cp = match_params[group];
				if (cp == null) continue;
				
				int start,end;
				try {
					start = match.start(group);
					end = match.end(group);
					// A group that did not take part reports -1 for both ends; OR keeps the sign
					// bit, so -1|-1 is negative while any two non-negative offsets stay
					// non-negative.
					if ((start|end) < 0) {
						// An unqualified group that did not take part is simply left uncaptured.
						if (required_matches == null || required_matches[rep][group] == null) continue;
						// With rep++ in the loop header, this repeats the same repetition.
						rep -= 1; // try next extraction and hope for a better match
						break;
					}
				} catch (IndexOutOfBoundsException e) { 
					// Thrown when a parameter set lists more groups than the pattern defines.
					throw new ExtractorSourceNotFoundException("Unable to find group " + group + " for expression " + _pattern);
				}
				
				// Only an EQUAL result from equalsIgnoreEncoding passes; a mismatch retries this
				// repetition, just as a missing qualified group does.
				if (required_matches != null && required_matches[rep][group] != null && !equalsIgnoreEncoding(required_matches[rep][group],match.group(group))) {
					rep -= 1; break; // try next extraction and hope for a better match
				}
				
				if (match_list !=null) {
					// The offsets are relative to content, and the length is end minus start.
					match_list.add(new RegExExtractorMatch(start,end-start,cp.getUserVariableName()));
				}
				
				// set the limit before the start because
				// start must be <= limit
				content_wrapper.limit(end).position(start); 
				// The wrapper now exposes only this group. If the previous group ended at 10 and
				// this one spans 20 to 30, calling position(20) first would throw, because 20 lies
				// past the old limit.
				try {
					// bb stays null unless more than two distinct variables exist; it is then
					// sized once from the first match that reaches this point. For example, an
					// averageBytesPerChar of 1.1 truncates to 1, and a 40-character match gives 41
					// bytes.
					cp.capture(user,content_wrapper,encoder,bb,decoder);
				} catch (CharacterCodingException cce) {
					// would only occur on unmappable or malformed input
					throw new ExtractorSourceNotFoundException("Unable to re-encode decoded result",cce);
				}
			} // end for each variable to get
		} // end for each repetition
	} // end extract data

	/**
	 * True when every qualified group of the match took part in it and equals its qualifier.
	 */
	private boolean matchesRequired(Matcher match, String[] required) throws ExtractorSourceNotFoundException {
		// Entries are indexed by group, and null entries are groups without a qualifier.
		for (int group=0; group<required.length; group++) {
			if (required[group] == null) continue;
			try {
				// A qualified group that did not take part fails the whole match instead of being
				// skipped.
				if ((match.start(group)|match.end(group)) < 0) return false;
			} catch (IndexOutOfBoundsException e) {
				throw new ExtractorSourceNotFoundException("Unable to find group " + group + " for expression " + _pattern);
			}
			if (!equalsIgnoreEncoding(required[group],match.group(group))) return false;
		}
		return true;
	}

	private String[][] buildRequiredMatches(UserState user, DataSourceAssembler assembler) 
		throws OutOfDataError,ExtractorSourceNotFoundException {
		// The first pass only detects whether any qualifier exists, so extractors without
		// qualifiers never need an assembler.
		boolean found_required_match = false;
		for (int i=0; i < _parameters.length; i++) {
			if (getNormalizedCaptureParameters(i) == null) continue;
			for (int j=0; j < getNormalizedCaptureParameters(i).length; j++) {
				if (getNormalizedCaptureParameters(i)[j] != null) {
					found_required_match |= getNormalizedCaptureParameters(i)[j]._must_match != null; 
				}
			}
		}
		if (!found_required_match) return null;
		
		// Qualifier values come from the assembler, so without one they cannot be resolved.
		if (assembler == null) throw new ExtractorSourceNotFoundException("Tried to use a qualified RegExExtractor without a DataSourceAssembler.");
		
		// Rows are built from normalized sets, so a null repetition gets the qualifiers of the
		// last set. Every value is resolved once here, before matching starts.
		String[][] result = new String[_parameters.length][];
		for (int i=0; i < _parameters.length; i++) {
			if (getNormalizedCaptureParameters(i) == null) continue;
			result[i] = new String[getNormalizedCaptureParameters(i).length];
			for (int j=0; j < getNormalizedCaptureParameters(i).length; j++) {
				if (getNormalizedCaptureParameters(i)[j] != null && getNormalizedCaptureParameters(i)[j]._must_match != null) {
					result[i][j] = DataSourceAssembler.getValueAsString(assembler, getNormalizedCaptureParameters(i)[j]._must_match);
				}
			}
		}
		return result;
	}
	

	public CharSequence getDescription() {
		List<String> groupdescriptions = new ArrayList<>(_parameters.length);
		List<Serializable> custom_name_parameter = new ArrayList<>();
		
		// rep counts from 1 for display. Null sets are skipped here, unlike during extraction,
		// where they reuse the last set.
		for (int rep=1,group; rep <= _parameters.length ; rep++) {
			CaptureParameter[] match_parameters = _parameters[rep-1];
			if (match_parameters == null) continue;
			// Each non-null set adds the pattern text and its 1-based number, then one entry per
			// group in group order; the whole list is handed to the custom name.
			custom_name_parameter.add(_pattern.pattern()); // one parameter
			custom_name_parameter.add(Integer.valueOf(rep)); // two parameter
			
			for (group=0; group < match_parameters.length; group++) {
				CaptureParameter cp = match_parameters[group];
				if (cp != null) {
					if (cp._must_match == null) {
						groupdescriptions.add(TextFactory.getText("RegExExtractor.parameterdescription",
																  new Object[]{Integer.valueOf(rep),
																			   Integer.valueOf(group),
																			   cp.getUserVariableName()}));
						custom_name_parameter.add(cp.getUserVariableName()); // remaining generated parameters
					} else {
						groupdescriptions.add(TextFactory.getText("RegExExtractor.qualifieddescription",
																  new Object[]{Integer.valueOf(rep),
																			   Integer.valueOf(group),
																			   cp._must_match.toString()}));
						if (cp._must_match instanceof FixedValueSource) {
							// A fixed qualifier contributes its literal content rather than its
							// toString form.
							custom_name_parameter.add(((FixedValueSource)cp._must_match).getContent()); // remaining generated parameters
						} else {
							custom_name_parameter.add(cp._must_match.toString()); // remaining generated parameters
						}
					}
				} // end if need to fill in parameter
			} // end for each group
		} // end for each regex match

		if (_custom_name != null) {
			return _custom_name.params(custom_name_parameter).toString();
		}
		
		// Without a custom name, the group descriptions are joined into one readable list that
		// follows the pattern.
		return TextFactory.getText("RegExExtractor.description",
								   new Object[] {_pattern,StringUtils.formatForHumans(groupdescriptions)});
	} // end get description
	
	
	public boolean requiresContent() { return true; }
	public boolean isRequired() { return false; }
	
	/**
	 * The constructor guarantees at least one non-null parameter, so getFirstParameter does not
	 * return null here.
	 */
	public String getVariableName() { return getFirstParameter().getUserVariableName(); }
	public Set<String> getUserVariableNames() {
		// The TreeSet sorts the names and drops duplicates.
		Set<String> vars = new TreeSet<>();
		for(CaptureParameter[] cps: _parameters) {
			if (cps == null) continue;
			for(CaptureParameter cp: cps) {
				if(cp != null) vars.add(cp.getUserVariableName());
			}
		}
		return vars;
	}
	
	public Set<Object> getMatchComponents() {
		Set<Object> vars = new HashSet<>();
		for(CaptureParameter[] cps: _parameters) {
			if (cps == null) continue;
			for(CaptureParameter cp: cps) {
				// The set mixes types: variable names for plain groups and data sources for
				// qualified ones.
				if(cp != null && cp._must_match == null) vars.add(cp.getUserVariableName());
				else if (cp != null && cp._must_match != null) vars.add(cp.getDataSourceMatch());
			}
		}
		return vars;
	}
	
	private CaptureParameter getFirstParameter() {
		for(CaptureParameter[] cps: _parameters) {
			if (cps == null) continue;
			for(CaptureParameter cp: cps) {
				if(cp != null) return cp;
			}
		}
		return null;
	}
	
	public Pattern getPattern() { return _pattern; }
	public List<List<CaptureParameter>> getParameters() {
		ArrayList<List<CaptureParameter>> params = new ArrayList<>(_parameters.length);
		for (CaptureParameter[] cps: _parameters) {
			// The outer list is new, but each inner list is a read-only view over the internal
			// array and holds the same CaptureParameter objects.
			if (cps != null) params.add(Collections.unmodifiableList(Arrays.asList(cps)));
			else params.add(null);
		}
		
		return params;
	}
	
	public IVariableDecoder getDecoder() { return _decoder; }
	
	private Object readResolve()
		throws ObjectStreamException
	{
		// A deserialized instance without a decoder is rebuilt with NULL_DECODER, which passes it
		// through the constructor's checks again.
		if (_decoder == null) {
			IVariableDecoder decoder = IVariableDecoder.NULL_DECODER;
			return new RegExExtractor(_pattern,_parameters,decoder,getHttpMessageFilter(),_custom_name);
		}
		return this;
	}
	
	
	public Actor replaceReferences(DataSourceReplacementContext references) {
		// clone makes fresh CaptureParameter objects, so replacing _must_match on the copy leaves
		// this instance's qualifiers unchanged.
		RegExExtractor result = (RegExExtractor)clone();
		for (int i=0; i < _parameters.length; i++) {
			if (_parameters[i] != null) {
				for (int j=0; j < _parameters[i].length; j++) {
					if (_parameters[i][j] != null && _parameters[i][j]._must_match != null) 
						result._parameters[i][j]._must_match = _parameters[i][j]._must_match.replaceReferences(references);
				}
			}
		}
		return result;
	}

	public Object clone() {
		// The parameter arrays and CaptureParameter objects are copied; the pattern, decoder,
		// filter, custom name and qualifier data sources are shared.
		CaptureParameter[][] new_params = new CaptureParameter[_parameters.length][];
		for (int i=0; i < _parameters.length; i++) {
			if (_parameters[i] != null) {
				new_params[i] = new CaptureParameter[_parameters[i].length];
				for (int j=0; j < _parameters[i].length; j++) {
					if (_parameters[i][j] != null) {
						new_params[i][j] = new CaptureParameter(_parameters[i][j]._user_variable_name,_parameters[i][j]._must_match);
					}
				}
			}
		}
		// getHttpMessageFilter also fixes the default filter on this instance if none was set.
		return new RegExExtractor(_pattern,new_params,getDecoder(),getHttpMessageFilter(),_custom_name);	
	}
	
	public Set<DataSource<Http>> getDependencies() {
		Set<DataSource<Http>> result = new HashSet<>();
		result.addAll(super.getDependencies());
		// Qualifier data sources count as dependencies because buildRequiredMatches resolves them
		// before any match is tried.
		result.addAll(getMatchQualifiers());
		return result;
	}
	
	public Set<DataSource<Http>> getMatchQualifiers() {
		Set<DataSource<Http>> result = new HashSet<>();
		for(CaptureParameter[] i: _parameters) {
			if (i == null) continue;
			for(CaptureParameter j: i) {
				if(j != null && j._must_match != null) result.add(j._must_match);
			}
		}
		return result;
	}
	
	
	public static boolean equalsIgnoreEncoding(String x,String y) {
		// No equivalency context is passed, so only an exact or decoded match counts and
		// EQUIVALENT is never produced.
		return equivalentIgnoreEncoding(null,x,y) == EquivalencyResult.EQUAL;
	}
	
	public static enum EquivalencyResult {
		EQUAL,EQUIVALENT,DIFFERENT;
	}
	
	public static EquivalencyResult equivalentIgnoreEncoding(FieldNameEquivalencyContext.Equivalency equiv,String x,String y) { 
		if (x == null || y == null) return EquivalencyResult.DIFFERENT;
		if (x.equals(y)) return EquivalencyResult.EQUAL;

		// first try decoding encodings that are native to javascript
		CharSequence x_js = JavascriptDecoder.JAVASCRIPT_ONLY_DECODER.toDecodedForm(CharBuffer.wrap(x));
		CharSequence y_js = JavascriptDecoder.JAVASCRIPT_ONLY_DECODER.toDecodedForm(CharBuffer.wrap(y));
		
		
		// Each side is compared with the other side's JavaScript-decoded form, never both decoded
		// forms with each other, so only one side may carry the encoding.
		if (StringUtils.sequenceEquals(x,y_js)) return EquivalencyResult.EQUAL;
		if (StringUtils.sequenceEquals(y,x_js)) return EquivalencyResult.EQUAL;
		if (equiv != null) {
			// The context is consulted only after the stricter checks fail, and it yields
			// EQUIVALENT, which equalsIgnoreEncoding treats as a mismatch.
			if (equiv.equivalent(x,y_js.toString())) return EquivalencyResult.EQUIVALENT;
			if (equiv.equivalent(x_js.toString(),y)) return EquivalencyResult.EQUIVALENT;
		}
		return EquivalencyResult.DIFFERENT;
	} // end equals ignoring encoding of URL
	

	private int getNormalizedRepetitions() {
		// Null sets are counted too, so every slot of the table costs one match.
		return _parameters.length;
	}
	
	private CaptureParameter[] getNormalizedCaptureParameters(int i) {
		// For sets [A, null, B], repetition 1 uses B; null is returned only when the last set
		// itself is null.
		if (_parameters[i] != null) {
			return _parameters[i];
		} else {
			// replace unused with last parameter set
			return _parameters[_parameters.length - 1];
		}
	}

	//
	// Members
	//
	private final Pattern _pattern;
	/**
	 * Indexed as [repetition][group]; null entries mark groups that are not captured.
	 */
	private final CaptureParameter[][] _parameters;
	private final IVariableDecoder _decoder;
	/**
	 * Not final because getHttpMessageFilter fills in the default lazily.
	 */
	private HttpMessageFilter _extraction_source;
	private final TranslatableText _custom_name;
	
	/**
	 * The number of distinct variable names; above two, extraction allocates a shared byte buffer.
	 */
	private final int _variable_count;
	
	private static final long serialVersionUID = -5606319891110703053L;


	/**
	 * One group's target variable, optionally with a qualifier data source that the group's text
	 * must equal before anything from the match is stored.
	 */
	public static class CaptureParameter implements Serializable {
		
		public CaptureParameter(String var) { 
			if (var==null) throw new NullPointerException();
			_user_variable_name = var; 
		}
		public CaptureParameter(String var, DataSource must_match) { 
			this(var);
			_must_match = must_match;
		}
		
		public String getUserVariableName() { return _user_variable_name; }  

		public DataSource getDataSourceMatch() { return _must_match;} 

		/**
		 * The content buffer's position and limit, set by the caller, bound the characters
		 * captured; the encoder and cache are passed straight through.
		 */
		ByteBuffer capture(UserState state,
							CharBuffer content,
							CharsetEncoder encoder, 
							ByteBuffer cache,
							IVariableDecoder decoder) throws CharacterCodingException {
			return state.captureVariable(_user_variable_name,
										 content,
										 encoder,
										 cache,
										 decoder);
		}
		
		
		public String toString() { return _user_variable_name; }
		
		@Deprecated private final boolean _require_url_encoding = false;
		
		private final String _user_variable_name;
		/**
		 * Not final, so replaceReferences can swap the qualifier on a cloned parameter.
		 */
		private DataSource _must_match = null;

		private static final long serialVersionUID = -6822007607364864028L;
	} // end Capture Parameter class
}
