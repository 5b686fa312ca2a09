/*
 * Error raised when a field's value cannot be obtained. The two factories build localized messages
 * through TextFactory: one for a parse failure of a labelled item, which keeps the
 * ParsingException as the cause, and one for a field missing from it.
 */
package com.aldelix.param;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;

public class UnresolvableFieldError
    extends OutOfDataError
{
    public UnresolvableFieldError(String strMsg)
    {
        super(strMsg);
    }

    public UnresolvableFieldError(String strMsg, ParsingException pe)
    {
        super(strMsg);

        // The message-only superclass constructor leaves the cause unset, so initCause can still
        // attach pe; initCause throws IllegalStateException if a cause has already been set.
        initCause(pe);
    }

    public static UnresolvableFieldError forError(String strLabel, ParsingException pe)
    {
        return new UnresolvableFieldError(
            TextFactory.getText("UnresolvableFieldError.parse_error", new Object[]{strLabel}),
            pe);
    }

    public static UnresolvableFieldError forMissingField(String strLabel, String strFieldName)
    {
        return new UnresolvableFieldError(
            TextFactory.getText("UnresolvableFieldError.missing_field", new Object[]{strLabel, strFieldName}));
    }

    private static final long serialVersionUID = 8390632084414289897L;
}
