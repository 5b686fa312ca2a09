/*
 * Presents an HTTP message's header list under an HttpMessageFieldFacade. It takes its current
 * source from the parent's request data source. It finds a recorded source either from the
 * request's header source or by copying the raw header bytes. It also looks up headers by HeaderID
 * and can add authentication parsers for its children.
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
import java.util.Collection;
import java.util.List;

public class HeaderSetFacade extends ListBinaryFieldFacade
{
  HeaderSetFacade(HttpMessageFieldFacade parent,
          ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> list)
  {
    super(parent, new FieldFacadeRelativeUID("HEADERS"), TextFactory.getText("Headers"), list);
  }

  @Override
  public DataSource getCurrentSource(boolean nested)
  {
    // The nested flag is not consulted: the header source always comes from the parent message,
    // whose current source is cast to RequestDataSource.
    DataSource httpHeaderSource = ((HttpMessageFieldFacade) this.getParent()).getCurrentSource();
    if (httpHeaderSource != null)
    {
      return ((RequestDataSource) httpHeaderSource).getHeaderSource();
    }
    else
    {
      return null;
    }
  }

  @Override
  public DataSource getRecordedSource()
  {
    FieldFacade parent = this.getParent();
    if (!(parent instanceof HttpMessageFieldFacade))
    {
      return null;
    }

    // For requests, prefer the recorded source underlying the current header
    // source, if there is one
    if (parent instanceof HttpRequestFieldFacade)
    {
      DataSource headersource = (((HttpRequestFieldFacade) parent).getCurrentSource() != null)
          ? ((HttpRequestFieldFacade) parent).getCurrentSource().getHeaderSource() : null;

      // A reference is followed one level, to the source it points at, before the recorded checks
      // below.
      if (headersource instanceof ReferenceDataSource)
      {
        headersource = ((ReferenceDataSource) headersource).getSource();
      }

      // A constant source counts only if it was first authored as Recorded; a derived source is
      // checked through its constant base instead.
      if ((headersource instanceof ConstantDataSource) &&
          (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(headersource))))
      {
        return headersource;
      }

      if (headersource instanceof DerivedDataSource)
      {
        ConstantDataSource headerbase = ((DerivedDataSource)headersource).getBaseSource();
        if (AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(headerbase)))
        {
          return headerbase;
        }
      }
    }

    // Responses, and requests whose header source is not recorded, fall back to a new Recorded
    // byte-array source. It is built over the current header bytes from offset 0 to the header
    // length.
    HeaderSet headers = ((HttpMessageFieldFacade) parent).getMessage().getHeaders();
    return ByteArrayDataSource.createFromByteArray(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
        headers.peekBytes(), 0, headers.getLength());
  }

  public List<NameValueFieldFacade> getHeadersById(HeaderID hid)
  {
    // XXX: implement more efficiently, it may be worthwhile to maintain a
    // shadow map of headers against their HeaderIds

    List<NameValueFieldFacade> list = new ArrayList<NameValueFieldFacade>();

    // Scans the children in order and matches only name/value children, by their name string. An
    // empty list is returned when none match or there are no children.
    Collection<? extends FieldFacade> children = this.getChildren();
    if (children != null)
    {
      for (FieldFacade f : children)
      {
        if (f instanceof NameValueFieldFacade)
        {
          NameValueFieldFacade nvf = (NameValueFieldFacade) f;
          if (hid.isMatch(nvf.getName().getStringValue()))
          {
            list.add(nvf);
          }
        }
      }
    }
    return list;
  }

  @Override
  protected ParserRegistry getChildParserRegistry()
  {
    ParserRegistry child_registry = super.getChildParserRegistry();

    // When detailed authentication fields are enabled, child headers get an inheriting registry
    // that adds the authentication-header and NTLM message parsers on top of the inherited one.
    if (SystemProperties.getInstance().showDetailedAuthenticationFields())
    {
      child_registry = new InheritableParserRegistry(child_registry, new AuthenticationHeaderParser(),
          new NtlmMessageParser());
    }

    return child_registry;
  }
}
