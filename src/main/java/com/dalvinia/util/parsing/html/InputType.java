/*
 * Maps an input element's type attribute to a constant by comparing the value, ignoring case, with
 * each constant's lower-case name.
 */
package com.dalvinia.util.parsing.html;

import com.dalvinia.util.parsing.Region;

import java.util.NoSuchElementException;

public enum InputType
{
    TEXT, PASSWORD, CHECKBOX, RADIO, SUBMIT, RESET, FILE, HIDDEN, IMAGE, BUTTON;

    private final byte[] _match;

    private InputType()
    {
        this._match = this.name().toLowerCase().getBytes();
    }

    public static InputType getType(final Element ele)
    {
        final Region type = ele.getAttributeValue(HtmlConstants.INPUT_ATTRIBUTE_TYPE);
        if (type != null)
        {
            for (final InputType it : InputType.values())
            {
                if (type.contentEqualsIgnoreCase(it._match))
                    return it;
            }
        }
        // Thrown both when the attribute is absent (the message is "null") and when its value
        // matches no constant.
        throw new NoSuchElementException(String.valueOf(type));
    }

}
