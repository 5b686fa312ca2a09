/*
 * Proposes cookie-based assignments for a field. When a name/value pair's value matches a cookie
 * sent with the field's request, it builds a data source that reads that cookie at playback. The
 * constructor reads optional regular expressions for field name, field value and cookie name, plus
 * a dynamic-name flag that requires the cookie-name pattern. findAssignments filters the field,
 * then tries the request cookies in order, comparing values directly or through transform chains.
 * Each match is reported to the collector at one confidence.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource.DynamicCookieValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.Properties;
import java.util.regex.Pattern;

public class CookieDetector extends TransformDetectorBase implements FieldConfigurationDetector
{
	public CookieDetector (final Properties props)
	{
        super (props);
        this._field_name_match = optionalPattern (props, "accept.field.name");
        this._field_value_match = optionalPattern (props, "accept.field.value");
        this._cookie_name_match = optionalPattern (props, "accept.cookie.name");
        // A missing property parses as false.
        this._dynamic_cookie_name = Boolean.parseBoolean (props.getProperty ("dynamic.cookie.name"));
        if (this._dynamic_cookie_name && this._cookie_name_match == null)
            throw new IllegalArgumentException ("accept.cookie.name is required for dynamically named cookies");
	}
	/**
	 * Accepts "CookieAssignmentDetector" exactly, or "cad" in any case; null gives false.
	 */
	public static boolean isDetectorType (final String behavior)
	{
		if (!"CookieAssignmentDetector".equals (behavior) &&
			!"cad".equalsIgnoreCase (behavior))
		{
			return false;
		}
		return true;
	}
	@Override
	public void findAssignments (final FieldAssignmentHarness harness,
								 final FieldSource fieldsource,
								 final AssignmentCollector collector,
								 final ConfiguredTransactionIndex index)
	{
		final FieldFacade valuefield = fieldsource.getField ();
        if (!valuefield.isType (FieldType.Value))
        	return;
        if (!valuefield.getParent ().isType (FieldType.NameValuePair))
        	return;
        
        final NameValueFieldFacade namevalue = (NameValueFieldFacade) valuefield.getParent ();
        // The patterns use matches(), so they must cover the whole name or value, not just part of
        // it.
        if (this._field_name_match != null) {
        	if (!this._field_name_match.matcher (namevalue.getName ().getStringValue ()).matches ())
        		return;
        }
        if (this._field_value_match != null) {
        	if (!this._field_value_match.matcher (namevalue.getValue ().getStringValue ()).matches ())
        		return;
        }
        
        final CookieJar usage_cookies = fieldsource.getTransaction ().getRequest ().getCookies ();
        if (usage_cookies == null || usage_cookies.getTotalCookies () == 0)
            return;
        
        boolean extractable_found = false;
        AssignmentConfidence confidence = getMaximumConfidence ();
        // The loop stops once the collector refuses this confidence. In dynamic mode it also stops
        // after the first cookie whose name matches and whose value is non-null, even if that
        // value then fails to match the field.
        for (int c = 0; c < usage_cookies.getTotalCookies () && collector.willAcceptAssignments (confidence) && !extractable_found; ++c) {
	        final Cookie sent_cookie = usage_cookies.getCookie (c);
	        final byte[] cookie_name = sent_cookie.getName ();
	        if (this._cookie_name_match != null) {
	        	// The name bytes are decoded with the platform default charset before matching.
	        	if (!this._cookie_name_match.matcher (new String (cookie_name)).matches ())
	        		continue;
	        }
	        final byte[] sent_value = sent_cookie.getValue ();
	        if (sent_value == null)
	            continue;
	        if (this._dynamic_cookie_name)
	            extractable_found = true;
	        
	        TransformChain transformchain = null;
	        if (valuefield instanceof BaseBinaryFieldFacade) {
		        final BaseBinaryFieldFacade binaryfield = (BaseBinaryFieldFacade) valuefield;
		        // For binary fields the sent value may be an encoded form of the field value; only
		        // the first transform chain found is used.
		        final Collection<TransformChain> matches = getMatchOptions (sent_value, binaryfield);
	        	if (matches.isEmpty ())
	                continue;
	        	transformchain = CollectionUtils.first (matches);
	        } else {
	        	if (!valuefield.getStringValue ().equals (new String (sent_value)))
	        		continue;
	        }
	        
	        final DataSourceInitializer init = DataSourceInitializer.createNewContext (AutomatedDataSourceAuthor.ASM);
	        DataSource<Http> datasource;
	        // A dynamic source finds the cookie by the name pattern at playback, whereas the fixed
	        // source uses this cookie's exact name bytes.
	        if (this._dynamic_cookie_name) {
	            datasource = new DynamicCookieValueSource (init, this._cookie_name_match);
	        }
	        else {
	            datasource = new CookieValueSource (init, cookie_name);
	        }
	        if (transformchain != null) {
	            datasource = transformchain.wrapDataSource (init, datasource);
	        }
	        collector.addAssignment (new CookieAssignment (datasource), confidence);
        }	
	}
	@Override
	protected AssignmentConfidence getDefaultConfidence ()
	{
		// With no filter configured the detector reports LOOKSLIKE; any configured pattern defers
		// to the base class default.
		if (this._field_name_match == null && this._field_value_match == null && this._cookie_name_match == null)
            return AssignmentConfidence.LOOKSLIKE;
        return super.getDefaultConfidence();
	}
	
	private final Pattern _field_name_match;
	private final Pattern _field_value_match;
	private final Pattern _cookie_name_match;
	private final boolean _dynamic_cookie_name;
}
