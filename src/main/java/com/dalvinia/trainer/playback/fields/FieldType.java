package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

/** This enumeration defines descriptors for field use and is designed
    to be used to define what is expected to be configurable in a given
    field subtype such that a search can be hinted in that direction */
public enum FieldType {
    // URL Types
    UrlPathSegment,
    // HTTP Types
    MessageBody,
    Name,
    Value,
    Attributes,
    NameValuePair,
    QueryParameter,
    FormField,
    UserDefined,
    FileUpload,
    Header,
    HostPort,
    // Content/structural types
    JSON, XML;
    @Override
    public String toString() {
        // Lookup order is the bare constant name, then "FieldType.name." plus the name, then the
        // raw name. Header tries "Header", then "FieldType.name.Header", then falls back to
        // "Header".
        if (TextFactory.isTextExists (this.name())) {
            return TextFactory.getText(this.name());
        }
        if (TextFactory.isTextExists ("FieldType.name."+this.name())) {
            return TextFactory.getText("FieldType.name."+this.name());
        }
        return this.name();
    }
}
