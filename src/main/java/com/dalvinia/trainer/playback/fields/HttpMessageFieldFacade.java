/*
 * Root facade over one HTTP message. It has no parent, and its identity comes from the message
 * UUID. It exposes three components: the start line, the headers, and an optional body. Each
 * getter builds a new facade, and the recorded source joins their recorded sources in message
 * order. It has no live source of its own and refuses setSource. Child parsing uses the registry
 * supplied at construction.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Client-provided HTTP content can be variable based on the datasource,
    so we simply introspect it.
    TODO - allow it to create an entity/message wrapper
*/
public class HttpMessageFieldFacade
    extends BaseComponentFieldFacade
    implements ComponentFieldFacade {
    protected final HttpMessage _message;
    protected final HttpMessageFieldData _field;
    private final ParserRegistry _parser_registry;

    public HttpMessageFieldFacade (HttpMessage message) {
        this (message, ParserRegistry.getGlobalParserRegistry());
    }

    public HttpMessageFieldFacade (HttpMessage message, ParserRegistry registry) {
        // A null parent makes this a root. The UID has the form message(<uuid>), so two facades
        // over the same message compare equal.
        super (
            null,
            new FieldFacadeRelativeUID ("message("+message.getUUID().toString()+")"),
            "transaction"
        );
        this._message = message;
        this._field = new HttpMessageFieldData (message);
        // The registry is checked only after super and the message fields are set, but the throw
        // still stops the constructor.
        if (registry == null) {
            throw new NullPointerException ("parser registry");
        }
        this._parser_registry = registry;
    }

    @Override
    public HttpMessageFieldData getField () {
        return this._field;
    }

    @Override
    public DataSource getCurrentSource (boolean ignore_required_encoding) {
        // The encoding flag has no effect here; the result always comes from getCurrentSource,
        // which returns null.
        return this.getCurrentSource();
    }

    public DataSource getCurrentSource() {
        return null; // TODO - allow constant source creation?
    }

    @Override
    public DataSource getRecordedSource () {
        // The order matters: start line, then headers, then body, matching the byte order of a
        // message. Capacity 3 covers the case where a body is present.
        List<DataSource> sources = new ArrayList<>(3);
        sources.add (this.getStartLine().getRecordedSource());
        sources.add (this.getHeaderSet().getRecordedSource());
        BodyFacade body = this.getBody();
        if (body != null) {
            sources.add (body.getRecordedSource());
        }
        return new ConcatenatingDataSource<> (
            DataSourceInitializer.createNewContext (AutomatedDataSourceAuthor.Recorded),
            sources
        );
    }

    @Override
    public String getDisplayValue() {
        return super.getDisplayValue();
    }

    @Override
    public void setSource (DataSource source, boolean override_parent_encoding, DataSourceReplacementConflictHandler replacementMode) {
        // Every call throws, whatever the arguments.
        throw new IllegalArgumentException ("setting datasource on response not supported");
    }

    /** Gets sub-field: headers */
    public HeaderSetFacade getHeaderSet() {
        // A new HeaderSetFacade is returned on each call, so callers do not share one instance.
        return new HeaderSetFacade (this, this._field.getHeaders());
    }

    /** Gets sub-field: body */
    public BodyFacade getBody() {
        BinaryValueFieldData field = this._field.getBody();
        BodyFacade body = null;
        // A message without body data gives a null body, which getRecordedSource skips.
        if (field != null) {
            body = new BodyFacade (this, TextFactory.getText("(POST_content)"), field, this._message.getHeaders());
        }
        return body;
    }

    /** Gets sub-field: starting line */
    public StartLineFacade getStartLine() {
        return new StartLineFacade (this, this._field.getStartLine());
    }

    @Override
    public Map<String, FieldFacade> getComponents() {
        // Insertion order is kept, so components iterate as start line, headers, body. Spare
        // capacity leaves room for entries added by subclasses in addComponents.
        LinkedHashMap<String,FieldFacade> children = new LinkedHashMap<> (6);
        this.addComponents (children);
        return children;
    }

    /** Allows overriding by subclasses to add more components */
    protected void addComponents (LinkedHashMap<String, FieldFacade> children) {
        // add the startline first, headers, then body
        children.put ("STARTLINE", this.getStartLine());
        // The key matches the header facade's relative UID string.
        children.put ("HEADERS", this.getHeaderSet());
        // When the message has no body, BODY maps to null rather than being left out.
        children.put ("BODY", this.getBody()); // TODO - synthetic wrapper
    }

    @Override
    protected ParserRegistry getChildParserRegistry() {
        return this._parser_registry;
    }

    @Override
    public String toString() {
        return BaseFieldFacade.toString(this).toString();
    }
    @Override
    public String getStringValue() {
        // Returns the message's own text, while toString uses the shared facade formatting.
        return _message.toString();
    }
    public HttpMessage getMessage() {
        return this._message;
    }
}
