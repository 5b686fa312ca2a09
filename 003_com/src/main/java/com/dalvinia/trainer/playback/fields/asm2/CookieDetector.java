/*
 * Checks whether the value of a name/value pair is equal to the value of a cookie sent with the
 * request, and for each match adds a cookie assignment at the detector's maximum confidence. Three
 * optional patterns filter candidates by pair name, pair value and cookie name. With
 * dynamic.cookie.name set, the cookie-name pattern is required and only the first accepted cookie
 * that has a value is compared. In that case the new source finds the cookie by pattern instead of
 * by its recorded name. The scan ends once the collector stops accepting that confidence.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.dalvinia.trainer.playback.datasource.CookieSource;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource.DynamicCookieValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Detects name / value field values which are exactly found among the cookies sent with the request. Candidates
 * may be restricted by the containing field name, the containing field value and the cookie name.
 */
public class CookieDetector extends CustomDetectorBase implements FieldConfigurationDetector
{
    /**
     * A null pattern skips its filter.
     */
    private final Pattern _field_name_match, _field_value_match, _cookie_name_match;
    private final boolean _dynamic_cookie_name;

    public CookieDetector(final Properties config)
    {
        super(config);
        _field_name_match = optionalPattern(config, "accept.field.name");
        _field_value_match = optionalPattern(config, "accept.field.value");
        _cookie_name_match = optionalPattern(config, "accept.cookie.name");
        // parseBoolean yields true only for "true" in any case, so an absent property means fixed
        // cookie names.
        _dynamic_cookie_name = Boolean.parseBoolean(config.getProperty("dynamic.cookie.name"));
        // Dynamic sources are built from the cookie-name pattern, so it must be present.
        if (_dynamic_cookie_name && _cookie_name_match == null)
            throw new IllegalArgumentException("accept.cookie.name is required for dynamically named cookies");
    }

    /** {@inheritDoc} */
    @Override
    public void findAssignments(final FieldAssignmentHarness harness, final FieldSource source, final AssignmentCollector detected)
    {
        final FieldFacade field = source.getField();
        // Only the value half of a name/value pair is examined.
        if (!field.isType(FieldType.Value) || !field.getParent().isType(FieldType.NameValuePair))
            return;

        // For each thing that appears to be a name / value pair,
        // we want to determine whether that value *also* appears as an actual cookie.
        NameValueFieldFacade nvfield = (NameValueFieldFacade)field.getParent();
        // matches() needs the whole string to match, so the pattern "sess" rejects the name
        // "session".
        if (_field_name_match != null && !_field_name_match.matcher(nvfield.getName().getStringValue()).matches())
            return;
        if (_field_value_match != null && !_field_value_match.matcher(nvfield.getValue().getStringValue()).matches())
            return;

        CookieJar jar = source.getTransaction().getRequest().getCookies();
        // There is nothing to compare without at least one cookie.
        if (jar == null || jar.getTotalCookies() == 0)
            return;

        boolean foundWithKnownName = false;
        final AssignmentConfidence confidence = this.getMaximumConfidence();
        for (int i = 0; i < jar.getTotalCookies(); i++)
        {
            // This check runs before each cookie. It stops the scan once the collector refuses
            // this confidence, or once a dynamic candidate has been compared.
            if (!detected.willAcceptAssignments(confidence))
                return;
            else if (foundWithKnownName)
                return;

            Cookie cookie = jar.getCookie(i);

            byte[] nameBytes = cookie.getName();
            // The cookie name is decoded with the platform default charset for pattern matching.
            if (_cookie_name_match != null && !_cookie_name_match.matcher(new String(nameBytes)).matches())
                continue;

            final byte[] value = cookie.getValue();
            // Cookies without a value are skipped and never count as the dynamic candidate.
            if (value == null)
                continue;

            // With dynamically named cookies only the first matching cookie with a value is examined.
            if (_dynamic_cookie_name)
                foundWithKnownName = true;

            final boolean matches;
            // Binary facades compare the field's ByteBuffer with the wrapped cookie bytes, which
            // compares their remaining contents; other facades compare strings.
            if (field instanceof BaseBinaryFieldFacade)
                matches = ((BaseBinaryFieldFacade)field).getField().getValue().equals(ByteBuffer.wrap(value));
            else
                matches = field.getStringValue().equals(new String(value));

            if (matches)
            {
                DataSourceInitializer initializer = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
                CookieSource src;
                // A dynamic source keeps the pattern, while a fixed source keeps this cookie's
                // exact name bytes.
                if (_dynamic_cookie_name)
                    src = new DynamicCookieValueSource(initializer, _cookie_name_match);
                else
                    src = new CookieValueSource(initializer, nameBytes);
                // Several cookies can match, and each one adds its own assignment at the same
                // confidence.
                detected.addAssignment(new CookieAssignment(src), confidence);
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    protected AssignmentConfidence getDefaultConfidence()
    {
        // With no filter at all the default is LOOKSLIKE; any configured filter falls back to the
        // base default.
        if (_field_name_match == null && _field_value_match == null && _cookie_name_match == null)
            return AssignmentConfidence.LOOKSLIKE;
        return super.getDefaultConfidence();
    }

    public static boolean isDetectorType(final String type)
    {
        // The full type name must match exactly, while the short alias "cad" is accepted in any
        // case.
        return "CookieAssignmentDetector".equals(type) || "cad".equalsIgnoreCase(type);
    }

}
