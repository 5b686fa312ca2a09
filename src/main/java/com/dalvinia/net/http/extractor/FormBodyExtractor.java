/*
 * Builds a form-url-encoded body from the controls of one <form> in the response HTML and stores
 * it in a user variable. extractData finds the requested form, then walks its INPUT and SELECT
 * children through a TreeMap ordered by RegionComparator, which holds at most one pending element
 * of each type and always yields the least one. extractResult skips disabled or unnamed controls
 * and hands the rest to extractFromSelect or extractFromInputTag. These write name=value pairs
 * through captureRegion, and extractData joins the pairs with '&'.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.parsing.Region;
import com.dalvinia.util.parsing.RegionComparator;
import com.dalvinia.util.parsing.html.ContentElement;
import com.dalvinia.util.parsing.html.Element;
import com.dalvinia.util.parsing.html.ElementType;
import com.dalvinia.util.parsing.html.HtmlConstants;
import com.dalvinia.util.parsing.html.InputType;

import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

public class FormBodyExtractor extends BaseExtractor {
    private static final ElementType[] RECOGNIZED_INPUT_ELEMENTS =
            { ElementType.INPUT, ElementType.SELECT };
    /**
     * Every name and value written to the output passes through this decoder's capture call in
     * captureRegion.
     */
    private static final IVariableDecoder ATTRIBUTE_DECODER =
            EntityDecoder.suggestDecoder(URLEncoder.FORM_URL_ENCODER);

    /**
     * Name of the user variable that receives the assembled body; it is never null.
     */
    private final String _user_var_name;
    /**
     * Zero-based position of the form to read: 0 selects the first <form> found, and negative
     * values are rejected in the constructor.
     */
    private final int _form_index;

    public FormBodyExtractor(String user_var_name, int form_index) {
        if (user_var_name == null)
            throw new NullPointerException();
        _user_var_name = user_var_name;
        if (form_index < 0)
            throw new IndexOutOfBoundsException(Integer.toString(form_index));
        _form_index = form_index;
    }

    @Override
    public void extractData(HttpRequest request, HttpResponse response,
                            UserState user, DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException {
        final ByteArrayBuffer html_doc = response.getContent();

        Element form_element = null;
        // Runs _form_index + 1 times, and every pass searches on from the end of the previous form.
        // It throws as soon as a pass finds no form element.
        for (int form_idx = 0; form_idx <= _form_index; form_idx++) {
            try {
                // The first pass searches from offset 0; later passes start at the previous form's
                // _end, so the same form is not found twice. For example, with _form_index 2 the
                // third pass returns the third form.
                final int start = (form_element == null) ? 0 : form_element._end;
                form_element = ElementType.FORM.find(
                        html_doc.peekByteArray(), start, html_doc.getDataLength());
            } catch (NullPointerException npe) {
                ExtractorSourceNotFoundException ex =
                        new ExtractorSourceNotFoundException("No content");
                ex.initCause(npe);
                throw ex;
            }
            if (form_element == null) {
                // The message counts from one: a failure on pass form_idx 1 reports "No <form>
                // number 2".
                throw new ExtractorSourceNotFoundException(
                        "No <form> number " + (form_idx+1));
            }
        }
        // The map is seeded with the first child of each recognized type, so it holds at most one
        // INPUT and one SELECT.
        SortedMap<Element, ElementType> tags =
                new TreeMap<Element, ElementType>(RegionComparator.INSTANCE);
        for (ElementType et : RECOGNIZED_INPUT_ELEMENTS) {
            Element ele = form_element.getNextChild(null, et);
            if (ele != null) {
                tags.put(ele, et);
            }
        }

        ByteArrayBuffer output = new ByteArrayBuffer(256);
        while (! tags.isEmpty()) {
            Element ele = tags.firstKey();
            final ElementType type = tags.remove(ele);
            // Each control writes into its own buffer, so a control that yields nothing adds
            // neither bytes nor a separator to output.
            final ByteArrayBuffer pair = new ByteArrayBuffer(256);
            final boolean extracted = extractResult(ele, type, pair);
            // The next element of the same type is queued whether or not this one produced output,
            // so a skipped control does not end the walk over its type.
            ele = form_element.getNextChild(ele, type);
            if (ele != null) {
                tags.put(ele, type);
            }
            // A separator is written only before a control that produced output, and only after
            // an earlier one.
            if (extracted) {
                if (output.getDataLength() > 0)
                    output.addByte((byte) '&');
                output.addBytes(pair.peekByteArray(), 0, pair.getDataLength());
            }
        }
        byte[] content;
        // When no control produced output, the variable gets the shared empty array instead of the
        // buffer's backing array.
        if (output.getDataLength() == 0) {
            content = ByteArrayUtils.EMPTY_DATA;
        } else {
            output.compact();
            content = output.peekByteArray();
        }
        // The variable is set even when the body is empty.
        user.setVariable(_user_var_name, content);
    }

    @Override
    public String getVariableName() {
        return _user_var_name;
    }

    @Override
    public CharSequence getDescription() {
        return "Whole Body Extractor";
    }

    /**
     * Only a Boolean.TRUE result marks the element disabled; a null or FALSE result counts as
     * enabled.
     */
    private static boolean isElementDisabled(final Element ele) {
        return Boolean.TRUE.equals(ele.hasAttributeSet(
                HtmlConstants.CONTROL_ATTRIBUTE_DISABLED));
    }

    /**
     * Returns whether anything was written to output. The else branch throws for types other than
     * INPUT or SELECT, which extractData never queues.
     */
    private static boolean extractResult(final Element ele,
                                         final ElementType type,
                                         final ByteArrayBuffer output)
            throws ExtractorSourceNotFoundException {
        if (isElementDisabled(ele)) return false;
        final Region name = ele.getAttributeValue(
                HtmlConstants.ELEMENT_ATTRIBUTE_NAME);
        if (name == null) return false; // unnamed controls are not submitted
        boolean extracted = false;
        if (type == ElementType.SELECT) {
            extracted = extractFromSelect(name, ele, output);
        } else if (type == ElementType.INPUT) {
            extracted = extractFromInputTag(name, ele, output);
        } else {
            throw new UnsupportedOperationException(
                "Unrecognized type " + type);
        }
        return extracted;
    }

    private static boolean extractFromSelect(final Region name,
                                             final Element select,
                                             final ByteArrayBuffer output)
        throws ExtractorSourceNotFoundException {
        // The select counts as single-choice unless its multiple attribute reports Boolean.TRUE.
        final boolean single_select = ! Boolean.TRUE.equals(
                select.hasAttributeSet(HtmlConstants.SELECT_ATTRIBUTE_MULTIPLE));
        boolean extracted = false;
        Element last_option = null;
        Element best_option = null;
        while ((last_option = select.getNextChild(
                last_option, ElementType.OPTION)) != null) {
            // Disabled options are skipped both as selected values and as the fallback.
            if (isElementDisabled(last_option)) continue;
            Boolean selected = last_option.hasAttributeSet(
                    HtmlConstants.OPTION_ATTRIBUTE_SELECTED);
            if (Boolean.TRUE.equals(selected)) {
                // In a multiple select, every selected option after the first is preceded by '&'
                // inside this control's pair.
                if (extracted)
                    output.addByte((byte) '&');
                extractNameValuePair(
                        name, getValue(last_option), output);
                // A single select writes only its first selected option and returns at once.
                if (single_select)
                    return true;
                extracted = true;
            }
            // best_option records the first enabled option whose selected check returned null. It
            // is used only in a single select where no option is selected: with options A (not
            // selected) and B (selected), B is written, and with neither selected, A is written.
            if (single_select && best_option == null && selected == null) {
                best_option = last_option;
            }
        }
        if (best_option != null) {
            // A single select that extracted has already returned, and best_option is never set
            // for a multiple select, so extracted is false here.
            assert ! extracted;
            extractNameValuePair(name, getValue(best_option), output);
            extracted = true;
        }
        return extracted;
    }

    /**
     * Text, password and hidden inputs are always written; checkbox and radio only when checked
     * reports TRUE; submit, reset, image and button never. Any other type throws.
     */
    private static boolean extractFromInputTag(final Region name,
                                               final Element ele,
                                               final ByteArrayBuffer output)
        throws ExtractorSourceNotFoundException {
        final InputType type;
        try {
            type = InputType.getType(ele);
        } catch (NoSuchElementException nsee) {
            // An input whose type InputType cannot identify fails the whole extraction instead of
            // being skipped.
            throw new ExtractorSourceNotFoundException(
                    "Unrecognized input type: " + nsee.getMessage());
        }
        switch (type) {
            case TEXT:
            case PASSWORD:
            case HIDDEN:
                break;
            case CHECKBOX:
            case RADIO:
                if (! Boolean.TRUE.equals(ele.hasAttributeSet(
                        HtmlConstants.INPUT_ATTRIBUTE_CHECKED))) {
                    return false;
                }
                break;
            case SUBMIT:
            case RESET:
            case IMAGE:
            case BUTTON:
                return false; // do not extract
            default:
                throw new ExtractorSourceNotFoundException(
                        "Unsupported input type: " + type);
        }
        captureRegion(name, output);
        output.addByte((byte) '=');
        final Region value = ele.getAttributeValue(
                HtmlConstants.ELEMENT_ATTRIBUTE_VALUE);
        // An input without a value attribute is still written, as "name=" with an empty value.
        if (value != null) {
            captureRegion(value, output);
        }
        return true;
    }

    /**
     * Uses the value attribute if present, otherwise the element's content if it is a
     * ContentElement; otherwise it throws.
     */
    private static Region getValue(final Element ele) throws ExtractorSourceNotFoundException {
        Region reg = ele.getAttributeValue(
                HtmlConstants.ELEMENT_ATTRIBUTE_VALUE);
        if (reg == null) {
            if (! (ele instanceof ContentElement))
                throw new ExtractorSourceNotFoundException(
                        ele.getName() + " with no value");
            reg = ((ContentElement) ele).getContent();
        }
        return reg;
    }

    private static void extractNameValuePair(final Region name,
                                             final Region value,
                                             final ByteArrayBuffer output) {
        captureRegion(name, output);
        output.addByte((byte) '=');
        captureRegion(value, output);
    }

    private static void captureRegion(final Region region,
                                      final ByteArrayBuffer output) {
        // The bytes in region._content from _start, over length() bytes, are captured by
        // ATTRIBUTE_DECODER and appended.
        output.addBytes(ATTRIBUTE_DECODER.capture(
                region._content, region._start, region.length()));
    }


    @Override
    public boolean requiresContent() {
        // The form has to be parsed from the response body, so content is required.
        return true;
    }

    @Override
    public Actor replaceReferences(DataSourceReplacementContext references) {
        // No data-source references are held, so there is nothing to replace.
        return this;
    }
}
