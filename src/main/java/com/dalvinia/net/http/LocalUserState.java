package com.dalvinia.net.http;

import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.util.Debug;
import com.dalvinia.filing.FileContentProvider;

import java.util.ArrayList;
import java.util.Collection;

/**
 *  This class wraps an existing user state object for use in run-local (generated)
 *  statements.  All reads from this user state can be seen in the underlying
 *  state and all writes to this user state will be local.  The underlying
 *  state should also not be touched while run-local statements are running
 *  since writes to the underlying state during this time may not be recorded
 *  consistently.
 */
@Deprecated
public class LocalUserState extends UserState
  {
  /**
   * Cookies come from the original's deepClone(), so cookie changes made here land in this copy
   * and not in the original's store.
   */
  public LocalUserState( UserState original )
    {
    super();

    _original = original;
    _cookies  = original._cookies.deepClone();
    }

  /**
   *  This method will attempt to find (and get the value of) a variable with
   *  the specified name in this object or its underlying object and return the
   *  result.  If a variable with the specified name cannot be found a
   *  MissingVariableError object will be thrown.
   *  This method overrides the superclass' implementation so that if any
   *  variable is found in this object it's value will be used.
   *  @param name name of the variable to search for.
   *  @exception MissingVariableError thrown if a variable with the specified
   *  name cannot be found.
   */
  @Override
  public UserVariable findVariable( String name ) throws MissingVariableError
    {
    try
      {
      // Local variables shadow the original's. A miss here falls through to the original, whose
      // MissingVariableError reaches the caller.
      return super.findVariable(name);
      }
    catch ( MissingVariableError e )
      {
      }
    return _original.findVariable(name);
    }

  @Override
  public void setParameterProvider( ParameterProvider provider )
    {
    Debug.log.out("Warning: setParameterProvider called for LocalUserState.");
    super.setParameterProvider(provider);
    }
  @Override
  public ParameterProvider getParameterProvider()
    {
    // A provider set on this object wins; otherwise the original's is used.
    if ( super.getParameterProvider() == null )
      return _original.getParameterProvider();
    else
      return super.getParameterProvider();
    }

  @Override
  public void setFileContentProvider( FileContentProvider provider )
    {
    Debug.log.out("Warning: setFileContentProvider called for LocalUserState.");
    super.setFileContentProvider(provider);
    }
  @Override
  public FileContentProvider getFileContentProvider()
    {
    if ( super.getFileContentProvider() == null )
      return _original.getFileContentProvider();
    else
      return super.getFileContentProvider();
    }

  @Override
  public String report()
    {
    // The local report comes first, followed by the original's.
    return super.report() + _original.report();
    }

  @Override
  public boolean isEmpty()
    {
    // Empty only when neither the local state nor the original holds anything.
    if ( super.isEmpty() && _original.isEmpty() )
      return true;
    return false;
    }

  @Override
  public Collection<String> getUserVariableNames()
    {
    // A name defined both here and in the original appears twice, since the list keeps duplicates.
    Collection<String> result = new ArrayList<String>();
    result.addAll(super.getUserVariableNames());
    result.addAll(_original.getUserVariableNames());
    return result;
    }

  private UserState _original;
  }
