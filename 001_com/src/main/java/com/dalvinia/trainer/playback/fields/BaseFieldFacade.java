package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.BaseIdentityTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base class that implements most of the FieldFacade methods in a way that can be shared amongst differing implementations
 * 
 *
 */
public abstract class BaseFieldFacade implements FieldFacade
{
    /**
     * Create a new facade for the specified relative position in the facade hierarchy.
     * 
     * @param parent the parent facade node this node is built under, or null if this is a toplevel query node
     * @param relative_uid the relative uid of the field we represent under the parent
     * @param name the human readable display name for this node (null where facades represent child field references to the same parsed field, the parent name will be adopted in that situation)
     * @throws NullPointerException if relative_uid is null
     * @throws IllegalArgumentException if an attempt is made to create a child facade node whose parent is not a composite facade
     */
    protected BaseFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name)
    {
        _parent = parent;
        // A null name requires a non-null parent. Both the name and the host are read from that
        // parent.
        if (name == null) {
            // Null name indicates a child node that is representing the same parsed field as the parent node
            _name = parent.getDisplayName();
            // The host is adopted from the parent's host, so a chain of null-named children all
            // share the first named ancestor.
            _self_host = parent._self_host;
        } else {
            _name = name;
            _self_host = this;
        }
        // This check runs after the parent has been read, so a null name with a null parent fails
        // on the parent first.
        if (relative_uid == null) {
            throw new NullPointerException("relative_uid");
        }
        _relative_uid = relative_uid;
        
        try {
            // This checks the host's parent, not necessarily the direct parent, when the node
            // shares its host.
            getContainer(); // Cause ClassCastException if parent is not acceptable.
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException("Created a child directly under a leaf node", cce);
        }
    }
    
    public FieldFacade getParent()
    {
        // Hosts are resolved on both sides, so nodes sharing a host count as one level.
        BaseFieldFacade parent = _self_host._parent;
        if (parent != null) {
            parent = parent._self_host;
        }
        return parent;
    }
    
    public FieldFacade getCanonicalSelf()
    {
        return _self_host;
    }
    
    /**
     * Returns null for a top-level node.
     */
    public CompositeFieldFacade getContainer()
    {
        // Assume the parent is a CompositeFieldFacade since, generally speaking, it should be if this is not null...
        return (CompositeFieldFacade )_self_host._parent;
    }
    
    public String getDisplayName()
    {
        return _name;
    }
    
    public String getDisplayValue()
    {
        String str = getStringValue();
        // The result is at most MAX_DISPLAY_VALUE_LENGTH characters. For example, a 1500-character
        // value shows its first 999 characters plus the ellipsis, while exactly 1000 characters
        // are left as is.
        if (str != null && str.length() > MAX_DISPLAY_VALUE_LENGTH) {
            str = str.substring(0, MAX_DISPLAY_VALUE_LENGTH-1) + DISPLAY_TEXT_TRUNCATED_ELLIPSIS;
        }
        return str;
    }
    
    public String getStringValue()
    {
        StringFieldFacade stringself = asStringField();
        
        if (stringself == null) {
            return null;
        }
        return stringself.getStringValue();
    }
    
    protected boolean isValueRenderedEncoded()
    {
        // Subclasses override when their value is rendered encoded
        return false;
    }
    
    public boolean isValueRenderedDecoded()
    {
        
        // Nodes that share a host always forward to it, so every node for one parsed field answers
        // alike.
        if (_self_host != this) {
            return _self_host.isValueRenderedDecoded();
        }
        return !isValueRenderedEncoded();
    }
    
    public BaseBinaryFieldFacade asBinaryField()
    {
        BaseBinaryFieldFacade field;
        // Only the host converts; sharing nodes return the host's result.
        if (_self_host != this) {
            field = _self_host.asBinaryField();
        } else {
            field = convertToBinaryField();
        }
        return field;
    }
    
    /**
     * Override to return a binary field representation of this field, or null if this field doesn't have one.
     * 
     * @return a binary field representation, or null if there is no such representation.
     */
    protected BaseBinaryFieldFacade convertToBinaryField()
    {
        return null;
    }
    
    protected StringFieldFacade asStringField() {
        StringFieldFacade field;
        if (_self_host != this) {
            field = _self_host.asStringField();
        } else {
            field = convertToStringField();
        }
        return field;
    }
    
    /**
     * Override to return a String field representation of this field, or null if this field doesn't have one.
     * 
     * @return a string field representation, or null if there is no such representation (and cannot be created).
     */
    protected StringFieldFacade convertToStringField()
    {
        return null;
    }

    /**
     * Subclasses may override to provide parse tree location specific resources to their decendent groups,
     * by default, this implementation uses the registry provided by the parent node.
     *
     * @return the parent's child parser registry, or null if there is no parent
     */
    protected ParserRegistry getChildParserRegistry()
    {
        ParserRegistry registry = null;
        // This walks direct parents, not hosts, and returns null at the root.
        if (_parent instanceof BaseFieldFacade) {
            registry = ((BaseFieldFacade )_parent).getChildParserRegistry();
        }
        return registry;
    }

    protected CompositeFieldFacade asCompositeField() {
        CompositeFieldFacade compositeself;
        if (_self_host != this) {
            compositeself = _self_host.asCompositeField();
        } else {
            compositeself = convertToComposite();
        }
        return compositeself;
    }
    
    /**
     * Override to convert this field into a composite value that reflects internal structure of the value as
     * recognizable by the facade implementation.
     * 
     * The default implementation tries the binary and then the string representation of this field
     * to obtain a composite value.
     * 
     * @return a composite representation, or null if there is none
     */
    protected CompositeFieldFacade convertToComposite()
    {
        if (this instanceof CompositeFieldFacade) {
            return (CompositeFieldFacade )this;
        }
        // The binary form is tried before the string form, and the first non-null composite wins.
        // The check against this stops a subclass that returns itself from recursing forever.
        BaseFieldFacade altself = convertToBinaryField();
        CompositeFieldFacade compositeself = null;
        if (altself != null && altself != this) {
            compositeself = altself.convertToComposite();
            if (compositeself != null) {
                return compositeself;
            }
        }
        altself = convertToStringField();
        if (altself != null && altself != this) {
            compositeself = altself.convertToComposite();
            if (compositeself != null) {
                return compositeself;
            }
        }
        return null;
    }
    
    public boolean respectsParserPreferences()
    {
        // Composite facades never respect parser preferences.
        return !(this instanceof CompositeFieldFacade);
    }
    
    public Collection<? extends FieldFacade> getChildren() {
        CompositeFieldFacade compositeself = asCompositeField();
        if (compositeself == null) {
            // Returns null, not an empty collection, when there is no composite form.
            return null;
        }
        return compositeself.getChildren();
    }
    
    protected ParserRegistry getParserRegistry()
    {
        return getChildParserRegistry();
    }

    protected void applyReplacements(DataSourceReplacementContext context)
    {
        // Replacements pass up through direct parents until an override handles them. The root
        // cannot handle them itself.
        if (_parent == null) {
            throw new UnsupportedOperationException();
        }
        _parent.applyReplacements(context);
    }
    
    public Class<? extends DataSource> getSupportedDataSourceType()
    {
        if (_self_host != this) {
            return _self_host.getSupportedDataSourceType();
        }
        // DataSource.class is the broadest type, accepted unless a subclass narrows it.
        return DataSource.class;
    }
    
    /* diagnostic methods */
    
    public static void write(FieldFacade field, PrintWriter out, int spaces)
    {
        int sp;
        // Each level is indented by its depth in spaces followed by a corner glyph. The root gets
        // neither.
        if (spaces > 0) {
            for (sp = 0; sp < spaces; ++sp) {
                out.print(' ');
            }
            out.print('\u2514');
        }
        out.print('(');
        out.print(field.getClass().getSimpleName());
        out.print(')');
        if (field instanceof CompositeFieldFacade) {
            Iterator<? extends FieldFacade> it = field.getChildren().iterator();
            // Each child goes on its own line one level deeper. An empty composite prints only its
            // class name.
            if (it.hasNext()) {
                do {
                    out.println();
                    write(it.next(), out, spaces+1);
                } while (it.hasNext());
            }
        } else {
            out.print(' ');
            out.print(field.getDisplayValue());
        }
    }
    
    public static CharSequence toString(FieldFacade field)
    {
        StringWriter out = new StringWriter(512);
        PrintWriter pw = new PrintWriter(out);
        
        write(field, pw, 0);
        
        pw.flush();
        return out.getBuffer();
    }
    
    /**
     * Obtain the Parser associated with the creation of this field, searching this facade and then its parents.
     * 
     * @return the nearest assigned parser, or null if neither this facade nor any parent has one
     */
    public Parser getOriginatingParser()
    {
        Parser parser = null;
        // This walks direct parents, not hosts, and stops at the first non-null parser.
        for (BaseFieldFacade ff = this; ff != null; ff = ff._parent) {
            parser = ff.getParser();
            if (parser != null) {
                break;
            }
        }
        return parser;
    }
    
    /**
     * Subclasses may override to provide the parser used to operate on the field,
     * if the object was operated upon by a specific parser.
     * 
     * @return the parser assigned to this facade, or null if none
     */
    public Parser getParser() {
        return _parser;
    }
    
    /**
     * Specify the parser used to operate on the field in the facade.
     * @param parser the parser to assign
     */
    protected void setParser(Parser parser)
    {
        _parser = parser;
    }
    
    // static constant definitions
    /** Maximum number of characters to render for a value display */
    public static final int MAX_DISPLAY_VALUE_LENGTH = 1000;
    protected static final char DISPLAY_TEXT_TRUNCATED_ELLIPSIS = '\u2026';
    public static final boolean DEBUG_PARSE_EXCEPTIONS = false;
    
    /**
     * Obtain text representation of this field.
     */
    @Override
    public String toString()
    {
        return toString(this).toString();
    }
    
    /**
     * Utility method to produce the path of field facades from root to the specified field facade.
     * @param ff the field facade to produce the path for
     * @return the path of field facades from root to ff
     */
    public static List<FieldFacade> pathTo(FieldFacade ff)
    {
        List<FieldFacade> result;
        if (ff == null) {
            // The recursion ends at the top with a fresh list, so the root is added first and ff
            // last.
            result = new ArrayList<FieldFacade>(); // top of path is always empty
        } else {
            if (ff instanceof BaseFieldFacade) {
                // This uses _parent rather than getParent, so facades sharing a host still each
                // appear in the path and in identities.
                result = pathTo( ((BaseFieldFacade )ff)._parent );
            } else {
                result = pathTo(ff.getParent());
            }
            result.add(ff);
        }
        return result;
    }
    
    public final String getAbsoluteIdentity()
    {
        // Each facade adds "/" plus its relative identity. For example, identities "a" then "0"
        // give "/a/0".
        StringBuilder result = new StringBuilder("");
        for (FieldFacade ff : pathTo(this)) {
            result.append("/");
            result.append(ff.getRelativeIdentity());
        }
        return result.toString();
    }
    
    public final String getLocalIdentity()
    {
        String result = getAbsoluteIdentity();
        // The root segment is dropped: "/a/0" becomes "/0". A lone root such as "/a" has no second
        // slash and is returned whole.
        int i = result.indexOf('/', 1);
        if (i >= 0) {
            result = result.substring(i);
        }
        return result;
    }
    
    public String getRelativeIdentity()
    {
        String result = _relative_uid.getValue();
        Parser p = getParser();
        if (p != null) {
            // An assigned parser is part of the identity, so setting a parser changes equals and
            // hashCode.
            result = result + ":" + p.getIdentity().getValue();
        }
        return result;
    }
    
    /**
     * Compare two field facades using identity methods.
     * 
     * Note that we don't try to compare based on content references because different facades may represent different
     * node configurations that use the same fields but only some of them, or a projection of the same nodes in the tree.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        // The exact class must match. Relative identity is compared first, which avoids building
        // both full paths when it already differs.
        if (!obj.getClass().equals(this.getClass())) {
            return false;
        }
        
        if (!getRelativeIdentity().equals(((FieldFacade )obj).getRelativeIdentity())) {
            return false;
        }
        return getAbsoluteIdentity().equals(((FieldFacade )obj).getAbsoluteIdentity());
    }
    
    @Override
    public final int hashCode()
    {
        // This is consistent with equals, since equal facades share the absolute identity.
        return getAbsoluteIdentity().hashCode();
    }
    
    public boolean isType(FieldType type)
    {
        return getTypes().contains(type);
    }
    
    public boolean isDescendentOfType(FieldType type)
    {
        FieldFacade ff = this;
        
        // This node is included. Ancestors are reached through getParent, that is, through hosts.
        do {
            if (ff.isType(type)) {
                return true;
            }
            ff = ff.getParent();
        } while (ff != null);
        
        return false;
    }
    
    public Collection<FieldType> getTypes()
    {
        FieldData field = getField();
        
        if (field == null) {
            // No field means no types, rather than null.
            return Collections.emptyList();
        }
        
        return field.getTypes();
    }
    
    /**
     * Provide a datasource with the parent encoding removed, if requested.
     * 
     * If the base source is a {@link TransformedDataSource} using the parent encoding, its untransformed source
     * is returned.  Otherwise the base source is wrapped in a {@link TransformedDataSource} applying the inverse
     * of the parent encoding, unless that inverse is an identity transform.
     * 
     * @param basesource the datasource built from the parent field of the input
     * @param hide_parent_encoding if false, the base source is returned unchanged
     * @param parent_encoding the encoding that a parent field we are generating a child from uses, or null
     * @return the corresponding best-matched datasource for the facade
     */
    protected static DataSource getSourceWithEncodingRequest(DataSource basesource, boolean hide_parent_encoding, InvertableTransform parent_encoding)
    {
        // Returns the source unchanged unless hiding is requested and an encoding exists.
        if (!hide_parent_encoding || parent_encoding == null) {
            return basesource;
        }

        // Check if given a pre transformed source with the same operation, since in this case
        // it would be better to skip the transform since we know the base source is valid.
        if (basesource instanceof TransformedDataSource<?>) {
            TransformedDataSource<?> tds = (TransformedDataSource<?> )basesource;
            // The base source was produced by applying this very encoding, so its inner source is
            // the decoded data.
            if (parent_encoding.equals(tds.getTransformation())) {
                return tds.getTransformedSource();
            }
        }

        // If here, we need to manually reverse the encoding process.
        Transform inversion = parent_encoding.invert();
        // An identity inversion would change nothing, so no wrapper is added.
        if (inversion instanceof BaseIdentityTransform) {
            return basesource;
        } else {
            // The wrapper is created with an automatic context. toSourceWithEncodingHonored only
            // unwraps sources whose author is Automatic.
            return new TransformedDataSource<DataSource>(DataSourceInitializer.createAutomaticContext(), basesource, inversion);
        }
    }
    

    /**
     * Provide a datasource with the given encoding applied, unless overridden.
     * 
     * If the base source is an automatically created {@link TransformedDataSource} whose transformation is the
     * inverse of the given encoding, its untransformed source is returned instead of encoding it again.
     * Otherwise the base source is wrapped in a {@link TransformedDataSource} applying the encoding.
     * 
     * @param basesource the datasource to encode
     * @param override_parent_encoding if true, the base source is returned unchanged
     * @param encoding the encoding to apply, or null
     * @return the corresponding datasource with the encoding honored
     */
    protected static DataSource toSourceWithEncodingHonored(DataSource basesource, boolean override_parent_encoding, Transform encoding)
    {
        if (override_parent_encoding || encoding == null) {
            return basesource;
        }
        
        if (basesource instanceof TransformedDataSource<?> &&
                // Encoding must be invertable to compare against the existing transformation
                encoding instanceof InvertableTransform && 
                // Only automatically created data sources are unwrapped
                DataSourceAnalyzer.getAuthor(basesource) == AutomatedDataSourceAuthor.Automatic) {
            TransformedDataSource<?> tds = (TransformedDataSource<?> )basesource;
            InvertableTransform invertable = (InvertableTransform )encoding;
            // The wrapper applied this encoding's inverse, so re-encoding would only restore its
            // inner source.
            if (tds.getTransformation().equals(invertable.invert())) {
                return tds.getTransformedSource();
            }
        }
        
        return new TransformedDataSource<DataSource>(DataSourceInitializer.createAutomaticContext(), basesource, encoding);
    }

    /** Reference to the parent facade */
    protected final BaseFieldFacade _parent;
    /** Facade that answers queries for this node (this, or the host shared with the parent) */
    protected final BaseFieldFacade _self_host;
    /** Assigned name for this node */
    private final String _name;
    /** Relative location identifier under the parent */
    private final FieldFacadeRelativeUID _relative_uid;
    /** Parser that was responsible for providing the data for the binding between the field and facade */
    private Parser _parser;
}
