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
 * Base of a tree of field facades. A facade built with a null name is an alternate view of its
 * parent. It shares the parent's name and _self_host, and the as*Field and other forwarding calls
 * go to that host so every view answers alike.
 */
public abstract class BaseFieldFacade implements FieldFacade
{
 protected final BaseFieldFacade     _parent;
 protected final BaseFieldFacade     _self_host;
 private   final String              _name;
 private   final FieldFacadeRelativeUID
                 _relative_uid;
 private         Parser              _parser;


 //
 // Configurable constants
 /**
  * The largest string of characters that will be returned for a call to
  * {@link #getDisplayValue}.
  */
 public static final int MAX_DISPLAY_VALUE_LENGTH = 1000;

 //
 // Internal constants
 protected static final char DISPLAY_TEXT_TRUNCATED_ELLIPSIS = '\u2026';

 public static final boolean DEBUG_PARSE_EXCEPTIONS = false;


 /**
  * A null name makes this an alias of the parent, so the parent must then be non-null.
  * relative_uid is always required.
  */
 protected BaseFieldFacade(BaseFieldFacade parent,
                        FieldFacadeRelativeUID relative_uid,
                        String name)
 {
  // _parent and _self_host must both be set before getContainer below, which reads
  // _self_host._parent.
  _parent = parent;
  if (name == null)
  {
   _name = parent.getDisplayName();
   _self_host = parent._self_host;
  }
  else
  {
   _name = name;
   _self_host = this;
  }

  if (relative_uid == null)
   throw new NullPointerException("relative_uid");
  _relative_uid = relative_uid;

  // The cast inside getContainer rejects a host whose parent is not a CompositeFieldFacade. A null
  // parent passes, so roots are allowed.
  try
  {
   getContainer();
  }
  catch (ClassCastException cce)
  {
   throw new IllegalArgumentException("Created a child directly under a leaf node", cce);
  }
 }


 /**
  * Skips alias views on both ends, so callers only ever see host objects.
  */
 public FieldFacade getParent()
 {
  BaseFieldFacade parent = _self_host._parent;
  if (parent != null)
   parent = parent._self_host;
  return parent;
 }


 public FieldFacade getCanonicalSelf()
 {
  return _self_host;
 }


 public CompositeFieldFacade getContainer()
 {
  return (CompositeFieldFacade) _self_host._parent;
 }


 public String getDisplayName()
 { return _name; }


 /**
  * {@inheritDoc}<BR>
  * This implementation calls {@link #getStringValue()}, then truncates long values.
  * @see #MAX_DISPLAY_VALUE_LENGTH
  */
 public String getDisplayValue()
 {
  String str = getStringValue();
  // getStringValue may return null, which is returned as is.
  if (str != null && str.length() > MAX_DISPLAY_VALUE_LENGTH)
  {
   // Keeps MAX_DISPLAY_VALUE_LENGTH - 1 characters plus the ellipsis. A 1500-character value
   // becomes 999 characters and one ellipsis, exactly 1000.
   str = str.substring(0, MAX_DISPLAY_VALUE_LENGTH - 1) + DISPLAY_TEXT_TRUNCATED_ELLIPSIS;
  }
  return str;
 }


 /**
  * {@inheritDoc}<BR>
  * The default implementation calls {@link #asStringField} which may call {@link #convertToStringField}.
  * If {@link #asStringField} returns non-null, then this method returns
  * {@link StringFieldFacade#getStringValue()}, otherwise null is returned.
  */
 public String getStringValue()
 {
  StringFieldFacade stringself = asStringField();
  if (stringself == null)
   return null;

  return stringself.getStringValue();
 }


 /**
  * Allows subclasses to indicate that the value of this fieldfacade is rendered
  * in its encoded form.
  * <P>
  * The default version returns false.
  */
 protected boolean isValueRenderedEncoded()
 { return false; }


 /**
  * {@inheritDoc}<BR>
  * This implementation takes the following approach:<OL>
  * <LI> If {@link #_self_host} is not <b>this</b> object, then {@link #_self_host} is forwarded the call.</LI>
  * <LI> Otherwise the negation of {@link #isValueRenderedEncoded()} is returned.</LI>
  * </OL>
  */
 public boolean isValueRenderedDecoded()
 {
  // Only the host decides. Aliases never consult their own isValueRenderedEncoded.
  if (_self_host != this)
   return _self_host.isValueRenderedDecoded();
  return !isValueRenderedEncoded();
 }

 /**
  * Returns a {@link BaseBinaryFieldFacade} that manipulate the value provided by this {@link FieldFacade}.
  * @return A {@link BaseBinaryFieldFacade}, or null.
  */
 public BaseBinaryFieldFacade asBinaryField()
 {
  BaseBinaryFieldFacade field;
  if (_self_host != this)
   field = _self_host.asBinaryField();
  else
   field = convertToBinaryField();

  return field;
 }


 /** Intended to be overridden by subclasses with defined methods of converted to something binary. */
 protected BaseBinaryFieldFacade convertToBinaryField()
 { return null; }


 /**
  * Returns a {@link StringFieldFacade} that manipulate the string provided by this {@link BaseFieldFacade}.
  * <P>
  * Implementation overrides should note that this is a <b>conversion</b> method in that it is
  * <i>expected</i> that the object returned can do MOST of what the original object could do,
  * since it very well may be providing a discrete new view on THE SAME object internally,
  * backed by the SAME delegate.
  * <P>
  * This implementation takes the following approach:<OL>
  * <LI> If this object is not the registered {@link #_self_host}, then {@link #_self_host}'s
  *      implementation is used.<BR></LI>
  * <LI> Otherwise, {@link #convertToStringField()} is called for a result.</LI>
  * </OL>
  */
 protected StringFieldFacade asStringField()
 {
  StringFieldFacade field;
  if (_self_host != this)
   field = _self_host.asStringField();
  else
   field = convertToStringField();

  return field;
 }


 /** Intended to be overridden by subclasses with defined methods of converted to something string. */
 protected StringFieldFacade convertToStringField()
 { return null; }

 /**
  * Retrieves the most-derived relevant parser preference collection.
  * <BR>
  * The default implementation forwards to the same request to <tt>{@link #_parent}</tt> if it is a {@link BaseFieldFacade}.
  *
  * @see #getParserRegistry()
  * @return The first non-null value retrieved, or null if all possible paths led to null.
  */
 protected ParserRegistry getChildParserRegistry()
 {
  ParserRegistry registry=null;
  if (_parent instanceof BaseFieldFacade)
   registry = _parent.getChildParserRegistry();
  return registry;
 }


 /**
  * Returns a {@link CompositeFieldFacade} that manipulate the data backing this {@link BaseFieldFacade}.
  * <P>
  * Implementation overrides should note that this is a <b>conversion</b> method in that it is
  * <i>expected</i> that the object returned can do MOST of what the original object could do,
  * since it very well may be providing a discrete new view on THE SAME object internally,
  * backed by the SAME delegate.
  * <P>
  * This implementation takes the following approach:<OL>
  * <LI> If this object is not the registered {@link #_self_host}, then {@link #_self_host}'s
  *      implementation is used.<BR></LI>
  * <LI> Otherwise, {@link #convertToComposite()} is called for a result.</LI>
  * </OL>
  */
 protected CompositeFieldFacade asCompositeField()
 {
  CompositeFieldFacade compositeself;
  if (_self_host != this)
   compositeself = _self_host.asCompositeField();
  else
  {
   compositeself = convertToComposite();
  }

  return compositeself;
 }


 /** Intended to be overridden by subclasses with defined methods of converted to something composite. */
 protected CompositeFieldFacade convertToComposite()
 {
  // Tries this object first, then its binary view, then its string view. Views that are this
  // object are skipped, since calling convertToComposite on them would recurse forever.
  if (this instanceof CompositeFieldFacade)
   return (CompositeFieldFacade) this;

  BaseBinaryFieldFacade binself = convertToBinaryField();
  if ( (binself != null) && (binself != this) )
  {
   CompositeFieldFacade compositeself = binself.convertToComposite();
   if (compositeself != null)
    return compositeself;
  }

  StringFieldFacade altself;
  altself = convertToStringField();
  if ( (altself != null) && (altself != this) )
  {
   CompositeFieldFacade compositeself = altself.convertToComposite();
   if (compositeself != null)
    return compositeself;
  }

  return null;
 }


 /** True unless this object is a {@link CompositeFieldFacade}. */
 public boolean respectsParserPreferences()
 { return !(this instanceof CompositeFieldFacade); }


 /**
  * Returns null, not an empty collection, when no composite view exists.
  */
 public Collection<? extends FieldFacade> getChildren()
 { 
  CompositeFieldFacade compositeself = asCompositeField();
  if (compositeself == null)
   return null;

  return compositeself.getChildren();
 }


 /**
  * Retrieves the most-derived relevant parser preference collection for actually honoring configuration preferences.
  * <P>
  * The default implementation calls {@link #getChildParserRegistry}.
  *
  * @return The first non-null value retrieved, or null if all possible paths led to null.
  */
 protected ParserRegistry getParserRegistry()
 { return this.getChildParserRegistry(); }


 /**
  * Apply the replacement context to information that could yet be modified by encoding replacement.
  * <P>
  * The default implementation forwards to {@link #_parent}, and throws
  * {@link UnsupportedOperationException} when there is no parent.
  */
 protected void applyReplacements(DataSourceReplacementContext context)
 {
  // Forwards up the _parent chain until some ancestor overrides this. It throws only if the root
  // is reached unhandled.
  if (_parent == null)
   throw new UnsupportedOperationException();
  _parent.applyReplacements(context);
 }


 public Class<? extends DataSource>
                       getSupportedDataSourceType()
 {
  if (_self_host != this)
   return _self_host.getSupportedDataSourceType();
  return DataSource.class;
 }


 /**
  * @param field - The {@link FieldFacade} that is to be printed.
  * @param out - The PrintWriter to print the information to.
  * @param spaces - The number of space characters to indent lines by.
  */
 public static void write(FieldFacade field, PrintWriter out, int spaces)
 {
  // Indents by spaces and then draws a corner glyph. Each composite child goes on its own line one
  // level deeper. Leaves print their display value on the same line, and no trailing newline is
  // written.
  if (spaces > 0)
  {
   for (int sp = 0; sp< spaces; sp++)
    out.print(' ');
   out.print('\u2514');
  }
  out.print('(');
  out.print(field.getClass().getSimpleName());
  out.print(')');
  if (field instanceof CompositeFieldFacade)
   for (Iterator<? extends FieldFacade> it = field.getChildren().iterator(); it.hasNext(); )
   {
    out.println();
    write(it.next(), out, spaces + 1);
   }
  else
  {
   out.print(' ');
   out.print(field.getDisplayValue());
  }
 }

 /**
  * Creates a {@link String} that represents the parameter field by packaging
  * up all field lines of text into one block.
  * <BR>
  * This function is a wrapper for {@link #write}.
  *
  * @see #write
  */
 public static CharSequence toString(FieldFacade field)
 {
  // The writer must be flushed before its buffer is read. The buffer is returned directly rather
  // than copied into a String.
  StringWriter out = new StringWriter(512);
  PrintWriter pw = new PrintWriter(out);
  write(field, pw, 0);
  pw.flush();
  return out.getBuffer();
 }


 /**
  * Returns the parser of the nearest field, starting at this one and walking up
  * through {@link #_parent}, that has a parser set.
  *
  * @return The first non-null {@link #getParser()} result, or null if none is found.
  */
 public Parser getOriginatingParser()
 {
  Parser parser = null;
  // Walks _parent, not the host chain, so an alias's own parser is found before its parent's.
  for (BaseFieldFacade ff = this; ff != null; ff = ff._parent)
  {
   parser = ff.getParser();
   if (parser != null)
    break;
  }

  return parser;
 }


 /** Returns {@link #_parser} with no fallback behavior. */
 public Parser getParser()
 { return _parser; }


 protected void setParser(Parser parser)
 { _parser = parser; }


 /** Wrapper for {@link #toString(FieldFacade)} */
 public String toString()
 { return toString(this).toString(); }


 /**
  * Returns a mutable list ordered root first and ending with ff; null gives an empty list.
  * BaseFieldFacade parents are followed through _parent, so alias views appear in the path. Other
  * facades use getParent. Recursion depth equals tree depth.
  */
 public static List<FieldFacade> pathTo(FieldFacade ff)
 {
  if (ff == null)
   return new ArrayList<FieldFacade>();

  List<FieldFacade> result;
  if (ff instanceof BaseFieldFacade)
   result = pathTo(((BaseFieldFacade)ff)._parent);
  else
   result = pathTo(ff.getParent());

  result.add(ff);
  return result;
 }


 /**
  * Joins relative identities with "/". For a root "r" and a child "c" whose parser identity is
  * "p", the result is "/r/c:p".
  */
 public final String getAbsoluteIdentity()
 {
  StringBuilder result = new StringBuilder("");

  for (FieldFacade ff : pathTo(this))
   result.append("/").append(ff.getRelativeIdentity());

  return result.toString();
 }


 /**
  * Drops the root segment, so "/r/c:p" becomes "/c:p". A root alone has no second '/' and stays
  * "/r".
  */
 public final String getLocalIdentity()
 {
  String result = getAbsoluteIdentity();
  int i = result.indexOf('/', 1);
  if (i >= 0)
   result = result.substring(i);
  return result;
 }


 public String getRelativeIdentity()
 {
  String result = _relative_uid.getValue();

  // When a parser is set, its identity is appended to distinguish the field.
  Parser p = getParser();
  if (p != null)
   result += ":" + p.getIdentity().getValue();

  return result;
 }


 /**
  * Requires the exact same class. The relative identity is compared first because it avoids
  * building the whole path. Both equals and hashCode depend on the parser, so calling setParser
  * changes them. Do not do that while the object sits in a hash collection.
  */
 public final boolean equals(Object obj)
 {
  if (obj == null)
   return false;
  if (!obj.getClass().equals(this.getClass()))
   return false;

  if (!getRelativeIdentity().equals(((FieldFacade)obj).getRelativeIdentity()))
   return false;

  return getAbsoluteIdentity().equals(((FieldFacade)obj).getAbsoluteIdentity());
 }


 public final int hashCode()
 { return getAbsoluteIdentity().hashCode(); }


 public boolean isType(FieldType type)
 { return getTypes().contains(type); }


 /**
  * Includes this facade itself before walking up through getParent.
  */
 public boolean isDescendentOfType(FieldType type)
 {
  FieldFacade ff = this;
  do
  {
   if (ff.isType(type))
    return true;
   ff = ff.getParent();
  }
  while (ff != null);
  return false;
 }


 /**
  * A field with no data has no types, rather than null.
  */
 public Collection<FieldType> getTypes()
 {
  FieldData field = getField();
  if (field == null)
   return Collections.emptyList();
  return field.getTypes();
 }




 /**
  * When hiding the parent encoding, a source that is already that encoding applied is unwrapped.
  * Any other source is wrapped in the inverse transform. The wrap is skipped when the inverse is
  * an identity transform.
  */
 protected static DataSource getSourceWithEncodingRequest(DataSource basesource,
                                                          boolean hide_parent_encoding,
                                                          InvertableTransform parent_encoding)
 {
  boolean strip_encoding = hide_parent_encoding && (parent_encoding != null);
  if (strip_encoding)
  {
   if (basesource instanceof TransformedDataSource<?>)
   {
    TransformedDataSource<?> tds = (TransformedDataSource<?>) basesource;
    if (parent_encoding.equals(tds.getTransformation()))
     return tds.getTransformedSource();
   }

   Transform inversion = parent_encoding.invert();
   if (inversion instanceof BaseIdentityTransform)
   {
    // no need to create a new object just to apply pointless transform.
   }
   else
   {
    basesource = new TransformedDataSource<>(DataSourceInitializer.createAutomaticContext(),
                                             basesource,
                                             inversion);
   }
  }

  return basesource;
 }



 /**
  * Appends encoding unless the parent's encoding is overridden. If basesource is an automatically
  * authored transform equal to this encoding's inverse, it is unwrapped instead of encoding a
  * decoded value. Transforms of any other author are always kept and wrapped.
  */
 protected static DataSource toSourceWithEncodingHonored(DataSource basesource,
                                                         boolean override_parent_encoding,
                                                         Transform encoding)
 {
  boolean apply_appended_encoding = (!override_parent_encoding && (encoding != null));
  if (apply_appended_encoding)
  {
   boolean already_encoded_by_parent = (basesource instanceof TransformedDataSource<?>)
                                     && (encoding instanceof InvertableTransform)
                                     && (DataSourceAnalyzer.getAuthor(basesource) == AutomatedDataSourceAuthor.Automatic);
   if (already_encoded_by_parent)
   {
    TransformedDataSource<?> tds = (TransformedDataSource<?>) basesource;
    InvertableTransform invertable = (InvertableTransform) encoding;
    if (tds.getTransformation().equals(invertable.invert()))
     return tds.getTransformedSource();
   }

   basesource = new TransformedDataSource<>(DataSourceInitializer.createAutomaticContext(),
                                            basesource,
                                            encoding);
  }

  return basesource;
 }
}
