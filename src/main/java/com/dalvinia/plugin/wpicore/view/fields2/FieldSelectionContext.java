/*
 * Wraps a collection of selected fields and answers the selection questions of its superclass:
 * display name, text charset, base value and data sources. Most single-valued answers come from
 * the first field in iteration order that gives one, and the charset falls back to the superclass.
 * The extra queries for recorded value, required encoder, encoding state and parsers instead check
 * that all fields agree. Binary and encoding answers go through BaseFieldFacade.asBinaryField, so
 * fields that are not BaseFieldFacade, or that yield no binary view, count as having no binary
 * data.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * Provides the selection context for a set of selected fields.
 */
class FieldSelectionContext extends DatasourceEditorSelectionContext {

    /**
     * The constructor stores the caller's collection itself, so later changes to it are seen by
     * every query here.
     */
    private final Collection<FieldFacade> _fields;

    /**
     * Constructor.
     * 
     * @param fields
     *            the selected fields
     */
    public FieldSelectionContext(Collection<FieldFacade> fields) {
        super();
        _fields = fields;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Returns the first non-null display name in the collection's iteration order, or null
        // when every field (or the empty selection) has none.
        for (FieldFacade field : _fields) {
            String name = field.getDisplayName();
            if (name != null) {
                return name;
            }
        }

        return null;
    }

    /**
     * Picks the first field that has a binary view; fields that are not BaseFieldFacade are
     * skipped before the cast so no ClassCastException can occur.
     */
    private BaseBinaryFieldFacade getBinaryField() {

        for (FieldFacade field : _fields) {
            if (!(field instanceof BaseFieldFacade)) {
                continue;
            }

            BaseBinaryFieldFacade binaryField = ((BaseFieldFacade) field).asBinaryField();
            if (binaryField != null) {
                return binaryField;
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getTextCharsetName() {

        String charsetName = null;
        BaseBinaryFieldFacade binaryField = getBinaryField();
        if (binaryField != null) {
            charsetName = binaryField.getTextCharsetName();
        }

        // Falls back to the superclass both when no binary field exists and when the binary field
        // reports no charset.
        if (charsetName == null) {
            charsetName = super.getTextCharsetName();
        }

        return charsetName;
    }

    /** {@inheritDoc} */
    @Override
    public ByteBuffer getBaseValue() {
        // Only the first binary field's value is used; other selected fields do not affect the
        // result.
        BaseBinaryFieldFacade binaryField = getBinaryField();
        if (binaryField != null) {
            return binaryField.getField().getValue();
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Collection<? extends DataSource> getSources() {
        // Keeps the fields' order and drops fields whose current source is null, so the result may
        // be shorter than the selection or empty.
        Collection<DataSource> sources = new LinkedList<DataSource>();

        for (FieldFacade field : _fields) {
            DataSource ds = getSource(field);
            if (ds != null) {
                sources.add(ds);
            }
        }

        return sources;
    }

    private static DataSource getSource(FieldFacade field) {
        return field.getCurrentSource(true);
    }

    /**
     * @return the recorded value of the current field selection or <code>null</code> if
     * the selection refers to more than one distinct recorded value.
     */
    public String getRecordedValue() {

        String recorded;

        // Guarded because it.next() below would throw NoSuchElementException on an empty
        // collection.
        if (_fields.size() == 0) {
            return null;
        }

        Iterator<FieldFacade> it = _fields.iterator();

        recorded = it.next().getDisplayValue();

        while (it.hasNext()) {
            // Utils.equal is used because display values may be null; for example, values "a",
            // "a", "b" return null at the third field, while three nulls return null as the agreed
            // value.
            if (!Utils.equal(it.next().getDisplayValue(), recorded)) {
                return null;
            }
        }

        return recorded;
    }

    /**
     * @return the required encoder name of the current field selection or <code>null</code>
     * if the selection refers to more than one distinct field encoding.
     */
    public String getRequiredEncoderName() {

        String encoding;

        if (_fields.size() == 0) {
            return null;
        }

        Iterator<FieldFacade> it = _fields.iterator();

        encoding = getEncoderName(it.next());

        // Maps "no encoding" to the empty string so it compares equal across fields; for example,
        // two plain fields give "", while one field encoded as X plus one plain field compares "X"
        // with "" and returns null.
        if (encoding == null) {
            encoding = "";
        }

        while (it.hasNext()) {
            String nextEncoding = getEncoderName(it.next());
            if (!encoding.equals(nextEncoding == null ? "" : nextEncoding)) {
                return null;
            }
        }
        return encoding;
    }

    /**
     * Returns null for non-binary fields and for binary data that is not EncodedBinaryFieldData;
     * otherwise it returns the encoding's text, taken from the current source's transformation
     * when that equals the field's encoding.
     */
    private String getEncoderName(FieldFacade field) {

        BaseBinaryFieldFacade binaryField = field instanceof BaseFieldFacade ? ((BaseFieldFacade) field).asBinaryField() : null;
        if (binaryField == null) {
            return null;
        }

        BinaryValueFieldData fieldData = binaryField.getField();

        if (fieldData instanceof EncodedBinaryFieldData) {
            InvertableTransform transform = ((EncodedBinaryFieldData) fieldData).getEncoding();
            DataSource ds = binaryField.getCurrentSource(false);

            if (ds instanceof TransformedDataSource) {
                if (((TransformedDataSource) ds).getTransformation().equals(transform)) {
                    return ((TransformedDataSource) ds).getTransformation().toString();
                }
            }

            return transform.toString();
        }

        return null;
    }

    /**
     * @return whether all of the currently selected fields with required encoding
     * have it disabled.
     */
    public FieldSelectionContextRequiredEncodingDisabled getRequiredEncodingDisabled() {

        // Returns null for an empty selection, NOT_APPLICABLE as soon as a visited field has no
        // encoding state, and MULTIPLE as soon as a visited field differs from the first;
        // whichever comes first in iteration order decides.
        if (_fields.size() == 0) {
            return null;
        }

        Iterator<FieldFacade> it = _fields.iterator();

        Boolean disabled = getRequiredEncodingDisabled(it.next());

        if (disabled == null) {
            return FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE;
        }

        while (it.hasNext()) {
            Boolean nextDisabled = getRequiredEncodingDisabled(it.next());
            if (nextDisabled == null) {
                return FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE;
            }
            if (!nextDisabled.equals(disabled)) {
                return FieldSelectionContextRequiredEncodingDisabled.MULTIPLE;
            }

        }

        if (disabled.booleanValue()) {
            return FieldSelectionContextRequiredEncodingDisabled.DISABLED;
        }

        return FieldSelectionContextRequiredEncodingDisabled.ENABLED;
    }

    /**
     * FALSE means the field's current source is a TransformedDataSource applying exactly the
     * field's encoding; TRUE means an encoded field whose source is some other, non-null source;
     * null means not encoded or no current source.
     */
    private Boolean getRequiredEncodingDisabled(FieldFacade field) {

        BaseBinaryFieldFacade binaryField = field instanceof BaseFieldFacade ? ((BaseFieldFacade) field).asBinaryField() : null;
        if (binaryField == null) {
            return null;
        }

        BinaryValueFieldData fieldData = binaryField.getField();

        if (fieldData instanceof EncodedBinaryFieldData) {
            InvertableTransform transform = ((EncodedBinaryFieldData) fieldData).getEncoding();
            DataSource ds = binaryField.getCurrentSource(false);

            if (ds == null) {
                return null;
            }

            if (ds instanceof TransformedDataSource) {
                if (((TransformedDataSource) ds).getTransformation().equals(transform)) {
                    return Boolean.FALSE;
                }
            }

            return Boolean.TRUE;
        }

        return null;
    }

    /**
     * @return parsers presently selected by the fields; a <code>null</code> entry stands for
     * fields with no parser selected
     */
    public Collection<Parser> getSelectedParsers() {

        // A LinkedHashSet keeps first-seen order and holds each parser, including null, at most
        // once.
        Collection<Parser> parsers = new LinkedHashSet<Parser>();

        for (FieldFacade field : _fields) {
            // Fields that ignore parser preferences, or that belong to no HTTP request, contribute
            // no entry at all, not even null.
            if (!field.respectsParserPreferences()) {
                continue;
            }

            HttpRequestFieldFacade request = FieldFacades.getRequest(field);
            if (request == null) {
                continue;
            }

            ParserPreferences pp = request.getTransaction().getParserPreferences();
            if (pp.peekPreferredParser(field) == null) {
                //1. convention - null in this collection means no associated parser
                //2. inclusion - this entry is critical to count the number of
                // fields for which no parser is selected!
                parsers.add(null);
                continue;
            }

            // in fact getPreferredParser() may return null
            Parser p = pp.getPreferredParser(field, new HashSet<Parser>());
            if (p == null) {
                Debug.log.out("FieldSelectionContext: unable to restore Parser by UID."); //TODO: localize me
                parsers.add(null);
            }
            parsers.add(p);
        }

        return parsers;
    }
}
