package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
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
 * Provides functionality common to many subclasses.
 */
public abstract class BaseFieldFacade implements FieldFacade {
    /**
     * {@link #_parent} is the facade this one was created under. {@link #_self_host} is the canonical facade: this
     * object when it was created with its own name, otherwise the canonical facade of the parent it wraps.
     */
    protected final BaseFieldFacade _parent, _self_host;

    /**
     * The fields must be set in this order: _name and _self_host first, because the container
     * check at the end reads _self_host. A null name with a null parent throws
     * NullPointerException.
     */
    protected BaseFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name) {
        _parent = parent;
        if (name != null) {
            _name = name;
            _self_host = this;
        } else {
            // Without a name of its own, this facade is a wrapper of its parent.
            _name = parent.getDisplayName();
            // A wrapper of a wrapper points straight at the first canonical facade, so _self_host
            // never refers to a non-canonical object.
            _self_host = parent._self_host;
        }

        if (relative_uid == null) {
            throw new NullPointerException("relative_uid");
        }
        this._relative_uid = relative_uid;

        // May cause an exception
        try {
            // Fails with ClassCastException when the canonical parent is not a
            // CompositeFieldFacade. That is rethrown as IllegalArgumentException, so a child can
            // never hang under a leaf.
            CompositeFieldFacade container = getContainer();
        } catch (java.lang.ClassCastException new_exception) {
            throw new IllegalArgumentException("Created a child directly under a leaf node", new_exception);
        }
    }

    /**
     * The canonical parent of the canonical facade of this object.
     *
     * @return The canonical facade of the parent, or {@code null} if there is no parent.
     */
    @Override
    public FieldFacade getParent() {
        // Both ends are canonical. The lookup starts from the canonical self, and the parent found
        // is replaced by its canonical facade, so wrappers never appear in the parent chain.
        BaseFieldFacade parent = _self_host._parent;
        if (parent != null) {
            parent = parent._self_host;
        }
        return parent;
    }

    /**
     * Casts the parent of the canonical facade to a {@link CompositeFieldFacade}.
     *
     * @throws ClassCastException If that parent is not a {@link CompositeFieldFacade}.
     * @see #getParent()
     */
    @Override
    public CompositeFieldFacade getContainer() {
        //noinspection unchecked,RedundantCast
        return (CompositeFieldFacade)_self_host._parent;
    }

    /**
     * An object that represents the canonical wrapper for this field. If this method returns this, then this object is
     * the canonical one. If it returns something else, then this object should be treated as the same object, though in
     * implementation terms it is not (i.e. it is an equivalent wrapper).
     *
     * @return Another field that should be treated as the same object, but is not necessarily identical to this
     *         one.
     */
    @Override
    public FieldFacade getCanonicalSelf() {
        return _self_host;
    }

    private final String _name;

    @Override
    public String getDisplayName() {
        return _name;
    }

    /**
     * Maximum number of text characters that the result of {@link #getDisplayValue} will contain. See that method for
     * details.
     */
    public static final int MAX_DISPLAY_VALUE_LENGTH = 1000;
    /**
     * Character appended to the result of {@link #getDisplayValue} if it has been truncated.
     */
    protected static final char DISPLAY_TEXT_TRUNCATED_ELLIPSIS = '\u2026';

    /**
     * Gets some textual representation of this field appropriate to be displayed in the UI. Defers to {@link
     * #getStringValue}, and truncates the result to {@link #MAX_DISPLAY_VALUE_LENGTH} and appends {@link
     * #DISPLAY_TEXT_TRUNCATED_ELLIPSIS} if necessary.
     */
    @Override
    public String getDisplayValue() {
        String result = getStringValue();
        // The result is at most 1000 characters: the first 999, then the ellipsis. A value of
        // exactly 1000 characters is left untouched.
        if (result != null && result.length() > MAX_DISPLAY_VALUE_LENGTH) {
            result = result.substring(0, MAX_DISPLAY_VALUE_LENGTH - 1) + DISPLAY_TEXT_TRUNCATED_ELLIPSIS;
        }
        return result;
    }

    /**
     * Gets the unabridged text that is a logical representation of this field's value, as defined by {@link
     * StringFieldFacade#getStringValue}. Defers to that method.<p/>
     * Note that this method may or may not return {@code null}.
     */
    @Override
    public String getStringValue() {
        StringFieldFacade field = asStringField();
        if (field == null) {
            return null;
        }
        return field.getStringValue();
    }

    /**
     * Finds the root node of the tree. This is the node that parents the tree, and has no parent.
     *
     * @return The root node mentioned above.
     */
    protected FieldFacade getRoot() {
        // Follows getParent, so the root found is the canonical root even when called on a
        // wrapper.
        FieldFacade that = this;
        FieldFacade parent;
        do {
            parent = that.getParent();
            if (parent == null) {
                return that;
            }
            that = parent;
        } while (true);
    }

    /**
     * Only the canonical facade runs the conversion, so a wrapper and the object it wraps always
     * yield the same binary view.
     */
    public BaseBinaryFieldFacade asBinaryField() {
        BaseBinaryFieldFacade result;
        if (_self_host != this) {
            result = _self_host.asBinaryField();
        } else {
            result = convertToBinaryField();
        }
        return result;
    }

    /**
     * Get a {@link BaseBinaryFieldFacade} object that represents the same data as the value of {@code this}.
     *
     * @return A FieldFacade that is only an interface for binary data, or {@code null} if there is none.
     */
    @SuppressWarnings("SameReturnValue")
    protected BaseBinaryFieldFacade convertToBinaryField() {
        return null;
    }

    /**
     * Same delegation rule as asBinaryField; only the canonical facade calls convertToStringField.
     */
    protected StringFieldFacade asStringField() {
        StringFieldFacade result;
        if (_self_host != this) {
            result = _self_host.asStringField();
        } else {
            result = convertToStringField();
        }
        return result;
    }

    /**
     * See {@link #getStringValue}. Note that this method may or may not return {@code null}.
     */
    @SuppressWarnings("SameReturnValue")
    protected StringFieldFacade convertToStringField() {
        return null;
    }

    /**
     * Walks up the raw parent chain until a subclass supplies a registry. Returns null when no
     * ancestor overrides this.
     */
    protected ParserRegistry getChildParserRegistry() {
        if (_parent instanceof BaseFieldFacade) {
            return ((BaseFieldFacade)_parent).getChildParserRegistry();
        }

        return null;
    }

    /**
     * Same delegation rule as asBinaryField; only the canonical facade calls convertToComposite.
     */
    protected CompositeFieldFacade asCompositeField() {
        CompositeFieldFacade result;
        if (_self_host != this) {
            result = _self_host.asCompositeField();
        } else {
            result = convertToComposite();
        }
        return result;
    }

    /**
     * Get the {@link CompositeFieldFacade} object that presents the structured nature of the data of {@code this}. This
     * object itself is used if it is composite; otherwise the binary and then the string conversions are tried.
     *
     * @return A FieldFacade that presents a collection of sub-objects, or {@code null} if no conversion yields one.
     */
    @SuppressWarnings("ConstantConditions")
    protected CompositeFieldFacade convertToComposite() {
        if (this instanceof CompositeFieldFacade) {
            return (CompositeFieldFacade)this;
        } else {
            // Now try to use what can be converted to a byte field.
            BaseBinaryFieldFacade byte_field = convertToBinaryField();
            // The != this check stops endless recursion when a conversion returns this object
            // itself. The binary view is tried before the string view.
            if (byte_field != null && byte_field != this) {
                CompositeFieldFacade result = byte_field.convertToComposite();
                if (result != null) {
                    return result;
                }
            }

            // Finally, try to use what can be converted to a string field.
            StringFieldFacade string_field = convertToStringField();
            if (string_field != null && string_field != this) {
                CompositeFieldFacade result = string_field.convertToComposite();
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see FieldFacade#respectsParserPreferences()
     */
    @Override
    public boolean respectsParserPreferences() {
        // Composite facades never follow parser preferences; every other facade does unless a
        // subclass overrides this.
        return !(this instanceof CompositeFieldFacade);
    }

    protected ParserRegistry getParserRegistry() {
        return getChildParserRegistry();
    }

    @Override
    public Collection<? extends FieldFacade> getChildren() {
        // Returns null rather than an empty collection when no composite view exists.
        CompositeFieldFacade field = asCompositeField();
        if (field == null) {
            return null;
        }

        return field.getChildren();
    }

    /**
     * Delegates the replacements to the parent.
     *
     * @throws UnsupportedOperationException If the parent is not a {@link BaseFieldFacade}.
     */
    protected void applyReplacements(DataSourceReplacementContext replacement_context) {
        // Each level hands the work to its raw parent. Unless some ancestor overrides this, the
        // root throws.
        if (!(_parent instanceof BaseFieldFacade)) {
            throw new UnsupportedOperationException();
        }

        ((BaseFieldFacade)_parent).applyReplacements(replacement_context);
    }

    /**
     * Writes a tree representation of the facade to the output. This calls {@link #getChildren} and writes the structure
     * of the entire visible data model.
     *
     * @param writer The tree will be written to this object.
     * @param indent The number of spaces that the root node of the tree will be indented from the left.
     */
    public static void write(FieldFacade facade, PrintWriter writer, int indent) {
        // The root, with indent 0, gets neither spaces nor the corner mark. Each nesting level
        // adds one space, so a child of the root prints as " └(Type) value".
        if (indent > 0) {
            for (int i = 0; i < indent; i++) {
                writer.print(' ');
            }

            // Normally, we will print the following character iff this is not the root node.
            writer.print('└');
        }

        writer.print('(');
        writer.print(facade.getClass().getSimpleName());
        writer.print(')');
        if (facade instanceof CompositeFieldFacade) {
            // Each child starts on a new line. The output never ends with a line break.
            Iterator iter = facade.getChildren().iterator();
            if (iter.hasNext()) {
                do {
                    writer.println();
                    write((FieldFacade)iter.next(), writer, indent + 1);
                } while (iter.hasNext());
            }
        } else {
            writer.print(' ');
            writer.print(facade.getDisplayValue());
        }
    }

    public static CharSequence toString(FieldFacade facade) {
        // Returns the writer's own buffer as a CharSequence; 512 is only the starting capacity.
        final StringWriter string_writer = new StringWriter(512);
        final PrintWriter persistent_writer = new PrintWriter(string_writer);
        write(facade, persistent_writer, 0);
        persistent_writer.flush();
        return string_writer.getBuffer();
    }

    public Parser getOriginatingParser() {
        Parser result = null;
        BaseFieldFacade that = this;
        // Checks this facade first, then each raw parent. Returns the nearest non-null parser, or
        // null if no facade on the path has one.
        do {
            result = that.getParser();
            if (result != null) {
                break;
            }
            that = that._parent;
        } while (that != null);
        return result;
    }

    private Parser _parser;

    @Override
    public Parser getParser() {
        return _parser;
    }

    protected void setParser(Parser initialParser) {
        _parser = initialParser;
    }

    @Override
    public String toString() {
        return toString(this).toString();
    }

    public static List<FieldFacade> pathTo(FieldFacade facade) {
        if (facade == null) {
            return new ArrayList<FieldFacade>();
        } else {
            List<FieldFacade> result;
            // Uses the raw _parent instead of getParent, so wrappers stay on the path. The list
            // runs from the root to the facade; a null facade gives an empty list.
            if (facade instanceof BaseFieldFacade) {
                result = pathTo(((BaseFieldFacade)facade)._parent);
            } else {
                result = pathTo(facade.getParent());
            }
            result.add(facade);
            return result;
        }
    }

    @Override
    public final String getAbsoluteIdentity() {
        // Each path element adds "/" plus its relative identity. A root "r" with a child "a" that
        // has parser identity "p" gives "/r/a:p".
        StringBuilder result = new StringBuilder("");
        Collection<FieldFacade> path = pathTo(this);
        for (FieldFacade path_element : path) {
            final String element_identity = path_element.getRelativeIdentity();
            result.append("/");
            result.append(element_identity);
        }

        return result.toString();
    }

    @Override
    public final String getLocalIdentity() {
        final String absolute_identity = getAbsoluteIdentity();
        // Drops the root element. "/r/a/b" becomes "/a/b". With only a root, for example "/r",
        // there is no second slash and the whole string is returned.
        int first_slash = absolute_identity.indexOf('/', 1);
        String localIdentity = absolute_identity;
        if (first_slash >= 0) {
            localIdentity = localIdentity.substring(first_slash);
        }

        return localIdentity;
    }

    private final FieldFacadeRelativeUID _relative_uid;

    /**
     * Gets the string that distinguishes this object from its siblings. It is the relative UID, followed by the identity
     * of the parser if there is one.
     *
     * @return A string that identifies this object among its siblings.
     */
    @Override
    public String getRelativeIdentity() {
        String result = _relative_uid.getValue();
        Parser parser = getParser();
        if (parser != null) {
            // With a parser the identity reads "uid:parserIdentity". Without one it is just the
            // UID value.
            result += ":" + parser.getIdentity().getValue();
        }
        return result;
    }

    /**
     * Tests if this object is semantically analogous to an object in the argument. This uses {@link #getRelativeIdentity}
     * and {@link #getAbsoluteIdentity}. Also, the objects must have the same type.
     *
     * @param other The object to compare to {@code this}.
     * @return {@code true} if and only if {@code this} is structurally equivalent to {@code other}.
     * @see FieldFacadeRelativeUID
     */
    @Override
    public final boolean equals(Object other) {
        boolean result = false;
        // Check for null or incompatible
        do {
            if (other == null) {
                break;
            }
            // The classes must match exactly, so a subclass instance is never equal to its base
            // class. This also makes the cast below succeed.
            if (!other.getClass().equals(getClass())) {
                break;
            }

            // Look at objects from the root to here.
            String this_relative = getRelativeIdentity();
            FieldFacade other_facade = (FieldFacade)other;
            String other_relative = other_facade.getRelativeIdentity();
            // The cheaper sibling-level identity is compared before the full path is built.
            if (!this_relative.equals(other_relative)) {
                break;
            }

            String this_absolute = getAbsoluteIdentity();
            String other_absolute = other_facade.getAbsoluteIdentity();
            if (!this_absolute.equals(other_absolute)) {
                break;
            }

            result = true;
        } while (false);

        return result;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals: equal objects share an absolute identity, so their hashes match.
        return getAbsoluteIdentity().hashCode();
    }

    @Override
    public boolean isType(FieldType fieldType) {
        return getTypes().contains(fieldType);
    }

    @Override
    public boolean isDescendentOfType(final FieldType fieldType) {
        FieldFacade that = this;
        do {
            // The starting facade itself counts, so a field of the type is its own "descendent".
            if (that.isType(fieldType)) {
                return true;
            }

            that = that.getParent();
        } while (that != null);

        return false;
    }

    @Override
    public Collection<FieldType> getTypes() {
        final FieldData raw_field = getField();
        if (raw_field == null) {
            // A facade with no field data has no types, so isType is false for every type.
            return Collections.emptyList();
        } else {
            return raw_field.getTypes();
        }
    }

    public static final boolean DEBUG_PARSE_EXCEPTIONS = false;
}
