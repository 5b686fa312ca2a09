/*
 * Presents a message body with a field map as a structure-compare node whose children are one
 * FieldElement per field. The child list is built once, on first request, and cached. Each
 * FieldElement reads its bytes from the enclosing element's full content and message body at the
 * offsets its Field reports. Equality of both the node and its fields rests on field index and
 * name, not on values, so fields can be lined up first and their contents compared afterwards
 * through hasEqualContent. The shared TransactionCompareInput supplies the URL-encoding toggle and
 * the shared document adapter.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLDecoder;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.FormField;
import com.dalvinia.net.http.parsing.PartField;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Content element that has a body field map.
 */
public class FieldMapElement extends MessageContentElement implements IStructureComparator
{

  /**
   * Rejects a null map or input with NullPointerException. The superclass is built before these
   * checks run, and no children are created here.
   */
  public FieldMapElement(HttpUrl url, BaseMessage message, BodyFieldMap map, TransactionCompareInput input)
  {
    super(url, message);
    if (map == null) { throw new NullPointerException("map"); }
    this._map = map;
    if (input == null) { throw new NullPointerException("input"); }
    this._input = input;
  }

  /**
   * On the first call, creates one FieldElement per index from 0 to the map's field count minus
   * one and caches the list. Later calls return that same list, so field-count changes made to the
   * map afterwards are not seen. The method is synchronized so that concurrent first calls still
   * build only one list.
   */
  public synchronized List<FieldElement> getFieldElementList()
  {
    if (this._children == null)
    {
      final int nf = this._map.getNumberFields();
      final List<FieldElement> list = this._children = new ArrayList<FieldElement>(nf);
      for (int i = 0; i < nf; ++i)
        list.add(new FieldElement(i));
    }
    return this._children;
  }

  /**
   * @see org.eclipse.compare.structuremergeviewer.IStructureComparator#getChildren()
   */
  @Override
  public Object[] getChildren()
  {
    return getFieldElementList().toArray();
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object that)
  {
    // Equal when both child lists are equal element by element. By FieldElement.equals this means
    // the same number of fields, with matching indexes and names, whatever the field values are.
    if (!(that instanceof FieldMapElement)) { return false; }
    return getFieldElementList().equals(((FieldMapElement) that).getFieldElementList());
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Derived from the same child list that equals compares, so equal nodes hash alike.
    return getFieldElementList().hashCode() ^ FieldMapElement.class.hashCode();
  }

  /**
   * Stays null until getFieldElementList first runs, and is read and written only under this
   * object's lock.
   */
  private List<FieldElement> _children = null;
  final BodyFieldMap _map;
  /**
   * Source of the URL-encoding toggle read and possibly set by getDocumentContent, and of the
   * adapter returned by getAdapter.
   */
  final TransactionCompareInput _input;

  /**
   * <p>
   * Field element contained within a body field map.
   * </p>
   *
   */
  public class FieldElement implements ITypedElement, IEncodedStreamContentAccessor, IStructureComparator, IAdaptable
  {
    /**
     * Creates a new field element for the field map at the specified index.
     *
     * @param field_index
     */
    FieldElement(int field_index)
    {
      this._field_index = field_index;
      // The Field is looked up once here, so this element keeps the field that sat at this index
      // when it was created.
      this._field = FieldMapElement.this._map.getFieldByIndex(this._field_index);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see org.eclipse.compare.ITypedElement#getName()
     */
    public String getName()
    {
      String name = FieldMapElement.this._map.getFieldName(this._field_index);
      if (name == null)
      {
        // Unnamed fields get a numbered display name counted from one. For example, the unnamed
        // field at index 2 is labelled with the number 3.
        name = TextFactory.getText("FieldMapElement.anonymous_field_name", new Object[] { Integer.valueOf(this._field_index + 1) });
      }
      return name;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see org.eclipse.compare.ITypedElement#getImage()
     */
    public Image getImage()
    {
      final String icon;
      final Field f = this._field;
      if (f instanceof FormField)
      {
        icon = "formField.png";
      }
      else if (f instanceof PartField)
      {
        icon = "partField.png";
      }
      else if (f instanceof FileUploadField)
      {
        icon = "fileField.png";
      }
      else
      {
        // Fields of any other kind have no icon.
        return null;
      }
      return WPImageCache.getInstance().getImage(icon);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see org.eclipse.compare.ITypedElement#getType()
     */
    public String getType()
    {
      return "txt";
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see org.eclipse.compare.IEncodedStreamContentAccessor#getCharset()
     */
    public String getCharset() throws CoreException
    {
      // Every field shares the charset of the enclosing message element.
      return FieldMapElement.this.getCharset();
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object that)
    {
      if (!(that instanceof FieldElement)) { return false; }
      final FieldElement fe = (FieldElement) that;
      // Matching on index and name, not value, is what lets the ordered pairing in
      // TransactionCompareInput.doDiff pair a field whose value changed. For example, "user" at
      // index 0 on both sides is equal even when the values differ, but "user" at index 0 on one
      // side and index 1 on the other is not.
      return this._field_index == fe._field_index && Utils.equal(getName(), fe.getName());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
      // Combines the same index and name that equals compares.
      return this._field_index ^ getName().hashCode() ^ FieldElement.class.hashCode();
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see org.eclipse.compare.structuremergeviewer.IStructureComparator#getChildren()
     */
    public Object[] getChildren()
    {
      // Fields are leaves in the structure tree.
      return null;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see org.eclipse.compare.IStreamContentAccessor#getContents()
     */
    public InputStream getContents() throws CoreException
    {
      final Point value_range = getValueRegion();
      // Streams only the region from getValueRegion out of the full content: x is the start offset
      // and y the length.
      return ByteArrayBufferBlock.getInputStream(FieldMapElement.this.getFullContent(), value_range.x, value_range.y);
    }

    private Point getValueRegion()
    {
      final int start, len;
      // For name/value fields only the value is shown; other fields span their whole extent. The
      // Point carries (start, length), not screen coordinates.
      if (this._field.isFieldNameValuePair())
      {
        start = this._field.getFieldValueStart();
        len = this._field.getFieldValueLength();
      }
      else
      {
        start = this._field.getFieldStart();
        len = this._field.getFieldLength();
      }
      return new Point(start, len);
    }

    /**
     * <p>
     * Returns the decoded text of the field value, URL-decoded unless URL encoding is shown.
     * </p>
     */
    public String getDocumentContent()
    {
      final Point value_range = getValueRegion();
      String content;
      // Integer.MAX_VALUE places no practical cap on how much of the region is decoded.
      content = ContentDecoder.decodeTextContent(getMessage(), value_range.x, value_range.y, Integer.MAX_VALUE);
      if (requiresURLEncoding())
      {
        if (!FieldMapElement.this._input._show_url_encoding.isChecked())
        {
          try
          {
            content = URLDecoder.decodeSequence(content).toString();
          }
          catch (IllegalArgumentException iae)
          {
            // When the value is not valid URL encoding, the raw text is kept and the shared toggle
            // is switched on. This affects every field of this comparison, not only this one.
            FieldMapElement.this._input._show_url_encoding.setChecked(true);
          }
        }
      }
      return content;
    }

    /**
     * <p>
     * Indicates whether the field requires URL encoding.
     * </p>
     *
     * @return true if the field value should be URL encoded.
     */
    public boolean requiresURLEncoding()
    {
      return this._field.requiresUrlEncoding();
    }

    private HttpMessage getMessage()
    {
      return FieldMapElement.this.getMessage();
    }

    public boolean hasEqualContent(FieldElement that)
    {
      // Compares the whole field extent in each message body, name part included, which is wider
      // than the value region that getContents streams.
      return ByteArrayUtils.equals(//
          this.getMessage().getBody().peekBytes(), //
          this._field.getFieldStart(), this._field.getFieldLength(), //
          that.getMessage().getBody().peekBytes(), //
          that._field.getFieldStart(), that._field.getFieldLength());
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    public Object getAdapter(Class adapter)
    {
      // Every field of one comparison gets the input's single shared adapter. For any other
      // requested type, the field returns itself if it implements that type, and null otherwise.
      if (adapter == ISharedDocumentAdapter.class) { return FieldMapElement.this._input.getSharedDocumentAdapter(); }
      if (adapter.isInstance(this)) { return this; }
      return null;
    }

    private final int _field_index;
    private final Field _field;
  }

}
