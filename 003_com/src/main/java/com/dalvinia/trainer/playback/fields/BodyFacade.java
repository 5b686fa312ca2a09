/*
 * Exposes an HTTP message body as a field tagged by the message's headers, under the fixed
 * relative UID POST_content. Current sources are read from the parent request's source, and
 * responses are rejected. When a replacement changes the body, Content-Length headers that were
 * automatic or recorded are rebound to a byte-length transform of the new body, and then
 * replacement continues up the parent chain. The recorded source is the request's recorded body
 * source when there is one, and otherwise it is built from the raw bytes of the parent message's
 * body.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.trainer.playback.datasource2.ReferenceDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;

public class BodyFacade extends HeaderTaggedFieldFacade {
    BodyFacade(HttpMessageFieldFacade parent, BinaryValueFieldData body, HeaderSet headers) {
        super(parent, new FieldFacadeRelativeUID("POST_content"), TextFactory.getText("(POST_content)"), body, headers);
    }

    @Override
    public DataSource getCurrentSource(final boolean displayFilteredResult) {
        final FieldFacade parent = getParent();
        if (parent instanceof HttpRequestFieldFacade) {
            final HttpRequestFieldFacade http_request = (HttpRequestFieldFacade)parent;
            DataSource result = http_request.getCurrentSource().getBodySource();
            if (result instanceof ReferenceDataSource) {
                result = ((ReferenceDataSource)result).getSource();
            }
            return result;
        } else {
            // Response bodies have no current source here, so callers must check the parent type
            // first.
            throw new IllegalArgumentException("not implemented for responses");
        }
    }

    @Override
    protected void applyReplacements(final DataSourceReplacementContext replacement_context) {
        DataSource body_source = getCurrentSource(false);
        DataSource replacement = replacement_context.lookupReplacedValue(body_source);
        // This is an identity comparison: a change is seen only when the lookup returns a
        // different object from the current body source.
        boolean changed = body_source != replacement;

        // When the body was replaced, recompute automatic or recorded Content-Length headers from the new body.
        ListFieldFacade headerField = changed ? getHeaderField() : null;
        if (changed && headerField != null) {
            for (final FieldFacade http_header : headerField.getChildren()) {
                if (!(http_header instanceof NameValueFieldFacade)) {
                    continue;
                }
                final NameValueFieldFacade named_http_header = (NameValueFieldFacade)http_header;
                final String header_name = named_http_header.getName().getStringValue();
                if (!HeaderID.CONTENT_LENGTH.isMatch(header_name)) {
                    continue;
                }

                final FieldFacade content_length = named_http_header.getValue();
                final DataSource old_content_length_source = content_length.getCurrentSource(false);
                if (old_content_length_source == null) {
                    continue;
                }
                DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(old_content_length_source);
                // A null author is treated like an automatic one; headers set by any other author
                // keep their value.
                if (author != null && author != AutomatedDataSourceAuthor.Automatic && author != AutomatedDataSourceAuthor.Recorded) {
                    continue;
                }

                // The new length is derived from the replacement source, so it follows the new
                // body and not the old one.
                final TransformedDataSource new_content_length_source = new TransformedDataSource(DataSourceInitializer.createAutomaticContext(), replacement, ByteLengthTransform.INSTANCE);
                content_length.setSource(new_content_length_source, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
            }
        }

        // The parent chain's replacements run after the headers are updated; BaseFieldFacade
        // throws if the parent is not a BaseFieldFacade.
        super.applyReplacements(replacement_context);
    }

    @Override
    public DataSource getRecordedSource() {
        DataSource result;

        final FieldFacade parent = getParent();
        // Without an HTTP message parent there is no body to record.
        if (!(parent instanceof HttpMessageFieldFacade)) {
            return null;
        } else if (parent instanceof HttpRequestFieldFacade) {
            final HttpRequestFieldFacade http_request = (HttpRequestFieldFacade)parent;
            result = http_request.getCurrentSource().getBodySource();
            if (result instanceof ReferenceDataSource) {
                result = ((ReferenceDataSource)result).getSource();
            }
            // A constant source counts only if its initial author is Recorded; for a derived
            // source, its base is returned when that base was recorded.
            if (result instanceof ConstantDataSource && AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(result))) {
                return result;
            } else if (result instanceof DerivedDataSource) {
                DataSource temp = ((DerivedDataSource)result).getBaseSource();
                if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(temp))) {
                    return temp;
                }
            }
        }

        // This is the fallback for responses and for request bodies whose source was not recorded:
        // a new recorded source is built from the message body's bytes.
        final MessageBody body = ((HttpMessageFieldFacade)parent).getMessage().getBody();
        byte[] value = null;
        if (body != null) {
            value = body.peekBytes();
        }
        DataSourceInitializer initializer = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
        // A missing body, or a body without bytes, gives an empty recorded source.
        if (value == null) {
            result = new ByteArrayDataSource(initializer, ByteArrayUtils.EMPTY_DATA);
        } else {
            // Only the first body.getLength() bytes of the peeked array are used.
            result = ByteArrayDataSource.createFromByteArray(initializer, value, 0, body.getLength());
        }
        return result;
    }
}
