/*
 * Builds a cookie string from up to five component sources: name, value, path, domain and expires.
 * On first use they are assembled into a ConcatenatingDataSource, with =, ;path=, ;domain= and
 * ;expires= between them. Changes go through setComponent, setDelete and wrapChildReplacements,
 * which return copies made by the private copy constructor, so an instance's cached concatenation
 * only ever reflects its own components. A delete flag marks a cookie with no value that still
 * writes its =.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CookieAssemblyDataSource extends AbstractCompoundDataSource
{
  public enum Component
  {
    NAME(0,"name"),
    VALUE(1,"value"),
    PATH(2,"path"),
    DOMAIN(3,"domain"),
    EXPIRES(4,"expires");

    public final String _name;

    private final int _index;

    Component(int index, String name) { _index=index; _name=name; }
  }

  /**
   * Indexed by Component._index; absent components are null and are skipped in the concatenation.
   */
  private final DataSource[] _components = new DataSource[5];
  private boolean _delete = false;
  /**
   * Built on first use by init; transient, so after deserialization it is null and is rebuilt on
   * the next call.
   */
  private transient DataSource _concatenation;

  public CookieAssemblyDataSource(DataSourceInitializer init, DataSource name, DataSource value, DataSource path, DataSource domain, DataSource expires)
  {
    super(init);

    _components[Component.NAME._index] = name;
    _components[Component.VALUE._index] = value;
    _components[Component.PATH._index] = path;
    _components[Component.DOMAIN._index] = domain;
    _components[Component.EXPIRES._index] = expires;
  }

  public static CookieAssemblyDataSource newDeleteCookieByName(DataSourceInitializer init, DataSource name)
  {
    // The flag is set after construction, so init writes the name followed by = with no value.
    CookieAssemblyDataSource inst = new CookieAssemblyDataSource(init,name,null,null,null,null);
    inst._delete=true;
    return inst;
  }

  public DataSource getConcatenation()
  {
    init();
    return _concatenation;
  }

  @Override
  public void write(DataSourceAssembler asm_context) throws OutOfDataError
  {
    asm_context.write(getConcatenation());
  }

  public DataSource getComponent(Component component)
  {
    return getSource(component._index);
  }

  public DataSource getSource(int index)
  {
    return _components[index];
  }

  @Override
  protected DataSource wrapChildReplacements(DataSourceReplacementContext replacement_context)
  {
    // Each non-null component is replaced in a copy. The copy is returned only if some component
    // changed by identity; otherwise it is discarded and this is returned.
    CookieAssemblyDataSource wrapper = new CookieAssemblyDataSource(this);

    for (int src_ctr=0; src_ctr<wrapper._components.length; src_ctr++)
    {
      if (_components[src_ctr]!=null)
      {
        wrapper._components[src_ctr] = _components[src_ctr].replaceReferences(replacement_context);
      }
    }

    for (int wrapper_ctr=0; wrapper_ctr<wrapper._components.length; wrapper_ctr++)
    {
      if (wrapper._components[wrapper_ctr]!=_components[wrapper_ctr])
      {
        return wrapper;
      }
    }

    return this;
  }

  @Override
  public List<DataSource> getReferences()
  {
    // The list is fixed-size, backed by the component array, and holds null entries for missing
    // components.
    return Arrays.asList(_components);
  }

  public CookieAssemblyDataSource setComponent(Component c, DataSource new_source)
  {
    CookieAssemblyDataSource c2 = new CookieAssemblyDataSource(this);
    c2._components[c._index]=new_source;

    // Giving the cookie a value cancels deletion; clearing the value does not set the flag, which
    // only setDelete does.
    if (c==Component.VALUE && new_source!=null)
    {
      c2._delete = false;
    }

    return c2;
  }

  public boolean isDelete()
  {
    return _delete;
  }

  public DataSource setDelete(boolean delete)
  {
    CookieAssemblyDataSource new_source;

    if (delete)
    {
      // A deleted cookie is one whose value has been set to null.
      new_source = setComponent(Component.VALUE,null);
    }
    else
    {
      new_source = new CookieAssemblyDataSource(this);
    }

    // setDelete(false) keeps the current value and only clears the flag.
    new_source._delete=delete;

    return new_source;
  }

  private void init()
  {
    if (_concatenation!=null) { return; }

    ArrayList<DataSource> datasource_list = new ArrayList<DataSource>();

    if (_components[Component.NAME._index]!=null)
    {
      datasource_list.add(_components[Component.NAME._index]);
    }
    else
    {
      Debug.log.out("CookieAssemblyDataSource: cookie has no name.");
    }

    // The = is written whenever there is a value or the cookie is deleted. For name sid, value abc
    // and path /, the parts are sid, =, abc, ;path=, /. A deleted cookie named sid with no other
    // parts yields sid=.
    if (_delete || _components[Component.VALUE._index]!=null)
    { datasource_list.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this),"=")); }

    if (_components[Component.VALUE._index]!=null) { datasource_list.add(_components[Component.VALUE._index]); }
    if (_components[Component.PATH._index]!=null)
    {
      datasource_list.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this),";path="));
      datasource_list.add(_components[Component.PATH._index]);
    }
    if (_components[Component.DOMAIN._index]!=null)
    {
      datasource_list.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this),";domain="));
      datasource_list.add(_components[Component.DOMAIN._index]);
    }
    if (_components[Component.EXPIRES._index]!=null)
    {
      datasource_list.add(new FixedValueSource(DataSourceInitializer.createCopyContext(this),";expires="));
      datasource_list.add(_components[Component.EXPIRES._index]);
    }

    _concatenation = new ConcatenatingDataSource(DataSourceInitializer.createCopyContext(this),
                                                 datasource_list.toArray(new DataSource[0]));
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj==null) { return false; }

    if (!getClass().equals(obj.getClass())) { return false; }

    CookieAssemblyDataSource other = (CookieAssemblyDataSource)obj;

    if (_delete!=other._delete)
    {
      return false;
    }

    if (!Arrays.equals(_components,other._components))
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Leaves out _delete, which still keeps equal objects on equal hashes; cookies that differ
    // only in deletion share a hash.
    return Arrays.hashCode(_components)^getClass().hashCode();
  }

  @Override
  public String toString()
  {
    return getConcatenation().toString();
  }

  private CookieAssemblyDataSource(CookieAssemblyDataSource copy_source)
  {
    super(DataSourceInitializer.createCopyContext(copy_source));

    // Copies the component references and the delete flag but not _concatenation, so the copy
    // builds its own on first use.
    for (int src_ctr=0; src_ctr<_components.length; src_ctr++)
    {
      _components[src_ctr] = copy_source._components[src_ctr];
    }

    _delete = copy_source._delete;
  }

  private final static long serialVersionUID = -3722715108136079392L;
}
