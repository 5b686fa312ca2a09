package com.dalvinia.util.parsing.html;

import com.dalvinia.util.parsing.Region;

import java.util.NoSuchElementException;

public enum InputType {

  TEXT, PASSWORD, CHECKBOX, RADIO, SUBMIT, RESET, FILE, HIDDEN, IMAGE, BUTTON;

  private final byte[] _match;
  {
    // The lower-case enum name is the attribute value matched; CHECKBOX matches "checkbox" in any
    // case.
    _match = name().toLowerCase().getBytes();
  }

  public static InputType getType(Element ele) {
    Region type = ele.getAttributeValue(HtmlConstants.INPUT_ATTRIBUTE_TYPE);
    if (type != null) {
      for (InputType it : values()) {
        if (type.contentEqualsIgnoreCase(it._match)) return it;
      }
    }
    // Thrown both when the type attribute is absent (message "null") and when its value is
    // unrecognized.
    throw new NoSuchElementException(String.valueOf(type));
  }
  
}
