/*
 * Proposes cookie-backed data sources for a request name=value field whose value equals a cookie
 * sent in the same request. The constructor reads up to three optional regex filters and a
 * dynamic-name flag from properties. findAssignments first filters the field by its pair's name
 * and value, then walks the request's cookie jar, filtering by cookie name and comparing each
 * cookie value to the field. Binary fields are compared through transform chains and other fields
 * by plain string equality. Each hit becomes a CookieValueSource, or a DynamicCookieValueSource
 * keyed by the name pattern, optionally wrapped by a transform chain, and goes to the collector as
 * a CookieAssignment at the detector's maximum confidence.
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

/**
 * {@link FieldConfigurationDetector} that identifies fields that match previously seen cookie
 * assignments and assigns them to the cookie value.
 */
public class CookieDetector extends TransformDetectorBase implements FieldConfigurationDetector
{
    /**
     * The three accept.* properties are regexes, and findAssignments skips any filter left null.
     * dynamic.cookie.name goes through Boolean.parseBoolean, so only "true" in any case turns it
     * on and a missing key leaves it off; the dynamic mode needs a cookie name pattern to key its
     * data source.
     */
    public CookieDetector(Properties props)
    {
        super(props);
        _field_name_match=optionalPattern(props, "accept.field.name");
        _field_value_match=optionalPattern(props, "accept.field.value");
        _cookie_name_match=optionalPattern(props, "accept.cookie.name");
        _dynamic_cookie_name=
                Boolean.parseBoolean(props.getProperty("dynamic.cookie.name"));
        if (_dynamic_cookie_name && _cookie_name_match==null)
        {
            throw new IllegalArgumentException("accept.cookie.name is required for dynamically named cookies");
        }
    }
    
    /**
     * "cad" is matched in any case but the full name only exactly, so "CAD" is accepted and
     * "cookieassignmentdetector" is not.
     */
    public static boolean isDetectorType(String detector)
    {
        return "CookieAssignmentDetector".equals(detector) || "cad".equalsIgnoreCase(detector);
    }
    
    /**
     * Finds cookies with a value that matches the given field.
     */
    @Override
    public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector)
    {
        // Only a Value field whose parent is a NameValuePair is considered; any other field
        // returns without adding anything.
        FieldFacade valuefield=fieldsource.getField();
        if (!valuefield.isType(FieldType.Value)) return;
        if (!valuefield.getParent().isType(FieldType.NameValuePair)) return;
        NameValueFieldFacade namevalue=(NameValueFieldFacade)valuefield.getParent();
        // matches() must cover the whole string, so a pattern "sess.*" accepts the name
        // "sessionid" but rejects "my_sess".
        if (_field_name_match!=null && !_field_name_match.matcher(namevalue.getName().getStringValue()).matches()) return;
        if (_field_value_match!=null && !_field_value_match.matcher(namevalue.getValue().getStringValue()).matches()) return;
        // A null jar or an empty one leaves nothing to compare against, so the method returns
        // early.
        CookieJar usage_cookies=fieldsource.getTransaction().getRequest().getCookies();
        if (usage_cookies==null || usage_cookies.getTotalCookies()==0) return;
        boolean extractable_found=false;
        // The level is read once per call and is used both as the loop guard and for every
        // assignment added below.
        AssignmentConfidence confidence=getMaximumConfidence();
        // Iteration stops at the end of the jar, when the collector declines this level, or once a
        // dynamic-name candidate has been reached.
        for (int c=0;       c<usage_cookies.getTotalCookies() &&
                            collector.willAcceptAssignments(confidence) &&
                            !extractable_found;
             c++)
        {
            Cookie sent_cookie=usage_cookies.getCookie(c);
            byte[] cookie_name=sent_cookie.getName();
            // The cookie name bytes are turned into text with the platform default charset before
            // the pattern is applied.
            if (_cookie_name_match!=null && 
                !_cookie_name_match.matcher(new String(cookie_name)).matches()) continue;
            byte[] sent_value=sent_cookie.getValue();
            if (sent_value==null) continue;
            if (_dynamic_cookie_name) extractable_found=true;//a dynamically named cookie source covers every matching cookie, so stop after this one
            TransformChain transformchain=null;
            // For binary fields, getMatchOptions supplies the transform chains that carry the
            // cookie bytes to the field value; an empty result means no match, and only the first
            // chain the collection yields is kept. Other fields need exact string equality with
            // the cookie value decoded by the default charset.
            if (valuefield instanceof BaseBinaryFieldFacade)
            {
                //if transforms need to be applied to match the cookie to the value, add them as a wrapper data source
                Collection<TransformChain> chains=
                    getMatchOptions(sent_value, 
                                    (BaseBinaryFieldFacade)valuefield);
                if (chains.isEmpty()) continue;
                transformchain=CollectionUtils.first(chains);
            }
            else if (!valuefield.getStringValue().equals(new String(sent_value))) continue;
            // A fresh ASM-authored initializer is used for each assignment and is shared by the
            // cookie source and any transform wrapper around it.
            DataSourceInitializer init=DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
            DataSource<Http> datasource;
            if (_dynamic_cookie_name)
            {
                // The dynamic source is built from the name pattern rather than from this cookie's
                // concrete name.
                datasource=new DynamicCookieValueSource(init, _cookie_name_match);
            }
            else
            {
                datasource=new CookieValueSource(init, cookie_name);
            }
            //add transforms if necessary
            if (transformchain!=null)
            {
                // The chain wraps the cookie source, so the transform is applied to the cookie
                // value before it reaches the field.
                datasource=transformchain.wrapDataSource(init, datasource);
            }
            collector.addAssignment(new CookieAssignment(datasource), confidence);
        }
    }
    
    /**
     * The dynamic-name flag does not count as a filter here; as soon as any of the three patterns
     * is set, the superclass default applies.
     */
    @Override
    protected AssignmentConfidence getDefaultConfidence()
    {
        //if none of the filters are set, by default it matches just about
        //every name=value pair in the document, so we're just taking a stab
        //in the dark
        if (_field_name_match==null &&
            _field_value_match==null &&
            _cookie_name_match==null) return AssignmentConfidence.LOOKSLIKE;
        return super.getDefaultConfidence();
    }
    
    /**
     * A null pattern means that stage of filtering is skipped.
     */
    private final Pattern _field_name_match;
    private final Pattern _field_value_match;
    private final Pattern _cookie_name_match;
    private final boolean _dynamic_cookie_name;
}
