/*
 * Presents the header block of an HTTP message as a list facade whose children are name/value
 * header fields. Its live source is looked up through the parent message's request source. Its
 * recorded source is either a recorded header source reachable from the request or a new
 * byte-array source built from the message's raw header bytes. It also supplies insertion points
 * around each header, filters headers by ID, adds authentication parsers when a system setting
 * asks for detailed authentication fields, and tags synthetic children with the Header type.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.trainer.playback.datasource2.ReferenceDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.AuthenticationHeaderParser;
import com.dalvinia.trainer.playback.fields.parsers.InheritableParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.NtlmMessageParser;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HeaderSetFacade extends ListBinaryFieldFacade {
    /**
     * The relative UID is the fixed string "HEADERS", so header facades built at different times
     * for the same message share one identity. The parent is typed as HttpMessageFieldFacade,
     * which is what lookupCurrentSource's cast relies on.
     */
    HeaderSetFacade (HttpMessageFieldFacade parent, ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> field) {
        super (
            parent, 
            new FieldFacadeRelativeUID ("HEADERS"), //TODO - make a constant somewhere..
            TextFactory.getText("Headers"),  //TODO - base this on the length/count of headers
            field);
    }
    @Override
    protected DatasourceLookupResult lookupCurrentSource() {
        HttpMessageFieldFacade parent = (HttpMessageFieldFacade)this.getParent();
        DataSource parentsource = parent.getCurrentSource();
        // Only a request source exposes a separate header sub-source. Any other parent source,
        // including a null one (which fails the instanceof test), yields OVERLAPPED_RESULT.
        if (parentsource instanceof RequestDataSource) {
            return DatasourceLookupResult.createResult(this.getField(), ((RequestDataSource)parentsource).getHeaderSource());
        }
        return DatasourceLookupResult.OVERLAPPED_RESULT;
    }
    @Override
    public DataSource getRecordedSource() {
        FieldFacade parent = this.getParent();
        // Any parent that is not a message facade gives no recorded source.
        if (!(parent instanceof HttpMessageFieldFacade)) {
            return null;
        }
        if (parent instanceof HttpRequestFieldFacade) {
            // For requests the live header source is tried first, and is used only if it turns out
            // to be recorded data.
            DataSource self = ((HttpRequestFieldFacade)parent).getCurrentSource().getHeaderSource();
            // unwrap until we get to the base source - if a reference at base,
            // we ignore
            if (self instanceof ReferenceDataSource) {
                // Only one level of reference wrapping is removed before the checks below.
                self = ((ReferenceDataSource)self).getSource();
            }
            if (self instanceof ConstantDataSource) {
                // A constant source counts only when its initial author is Recorded; sources
                // written by other authors fall through.
                if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(self))) {
                    return self;
                }
            }
            if (self instanceof DerivedDataSource) {
                // A derived source is replaced by its base source, and that base is then held to
                // the same Recorded-author test.
                self = ((DerivedDataSource)self).getBaseSource();
                if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(self))) {
                    return self;
                }
            }
        }
        // Responses, and requests whose header source is not recorded, fall back to the raw header
        // bytes from offset 0 to getLength(), wrapped in a new Recorded context; every call builds
        // a new source.
        HeaderSet headers = ((HttpMessageFieldFacade)parent).getMessage().getHeaders();
        return ByteArrayDataSource.createFromByteArray(
            DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
            headers.peekBytes(), 0, headers.getLength());
    }
    @Override
    protected List<ListBinaryFieldFacade.InsertionReferencePoint> getInsertionOffsetPoints() {
        // For n headers this builds 2n+1 points, or an empty list when there are no headers. With
        // header A at offset 0, length 10 and header B at offset 12, length 5, the points are
        // (0,0,before), (0,10,A), (10,0,after A), (12,5,B), (17,0,after B).
        List<ListBinaryFieldFacade.InsertionReferencePoint> result = new ArrayList<> ();
        ParsedBinaryFieldData field = null;
        Iterator<? extends ParsedBinaryFieldData> iterator = this.getField().getChildren().iterator();
        // Only the first header also gets a zero-length point at its start, so something can be
        // inserted before it.
        if (iterator.hasNext()) {
            field = iterator.next();
            result.add (new ListBinaryFieldFacade.InsertionReferencePoint (
                field.getSourceOffset(), 0,
                ListBinaryFieldFacade.InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT,
                field));
            result.add (new ListBinaryFieldFacade.InsertionReferencePoint (
                field.getSourceOffset(), field.getSourceLength(),
                ListBinaryFieldFacade.InsertionReferenceType.ELEMENT,
                field));
            result.add (new ListBinaryFieldFacade.InsertionReferencePoint (
                field.getSourceOffset() + field.getSourceLength(), 0,
                ListBinaryFieldFacade.InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT,
                field));
        }
        // Each later header adds its element span plus a zero-length point at its end; the gap
        // before it is already covered by the previous header's end point.
        while (iterator.hasNext()) {
            field = iterator.next();
            result.add (new ListBinaryFieldFacade.InsertionReferencePoint (
                field.getSourceOffset(), field.getSourceLength(),
                ListBinaryFieldFacade.InsertionReferenceType.ELEMENT,
                field));
            result.add (new ListBinaryFieldFacade.InsertionReferencePoint (
                field.getSourceOffset() + field.getSourceLength(), 0,
                ListBinaryFieldFacade.InsertionReferenceType.AFTER_DELIMITER_BEFORE_ELEMENT,
                field));
        }
        return result;
    }
    /**
     * Headers are matched on the string value of their name field, in child order. Children that
     * are not name/value facades are skipped, and a null child list gives an empty result.
     */
    public List<NameValueFieldFacade> getHeadersById (HeaderID hid) {
        List<NameValueFieldFacade> result = new ArrayList<>();
        Collection<? extends FieldFacade> children = this.getChildren();
        if (children == null) return result;
        for (FieldFacade child : children) {
            if (!(child instanceof NameValueFieldFacade)) continue;
            NameValueFieldFacade header = (NameValueFieldFacade)child;
            if (hid.isMatch (header.getName().getStringValue())) {
                result.add (header);
            }
        }
        return result;
    }
    // overriding to extend with the ability to parse authentication headers
    @Override
    protected ParserRegistry getChildParserRegistry() {
        // The setting is read on every call, so changing it affects the next registry request.
        // When it is off, the inherited registry is returned unchanged.
        ParserRegistry parsers = super.getChildParserRegistry();
        if (SystemProperties.getInstance().showDetailedAuthenticationFields()) {
            parsers = new InheritableParserRegistry (parsers, new AuthenticationHeaderParser(), new NtlmMessageParser());
        }
        return parsers;
    }
    // overriding to set all headers to be of type Header
    @Override
    public List<? extends FieldFacade> getChildren() {
        // Each call resets the type list of every synthetic child to just Header; other children
        // are left untouched.
        List<? extends FieldFacade> result = super.getChildren();
        for (FieldFacade header : result) {
            if (header instanceof SyntheticFieldFacade) {
                ((SyntheticFieldFacade)header).setTypes (Arrays.asList (FieldType.Header));
            }
        }
        return result;
    }
}
