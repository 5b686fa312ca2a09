/*
 * Deprecated source holding four child sources (authorization, username, password and domain) but
 * never producing a value: write always throws OutOfDataError. Replacement passes each child
 * through the context and builds a new instance if any of them changed.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Arrays;
import java.util.Collection;

/**
 * Supplies input string for NTLMSSP step 2 container.
 *
 */
@Deprecated
public
class NtlmState2DataSource extends AbstractCompoundDataSource
{
  public
  NtlmState2DataSource(DataSourceInitializer   params,
                       DataSource authorization,
                       DataSource username,
                       DataSource password,
                       DataSource domain)
  {
    super(params);
    _username = username;
    _password = password;
    _domain = domain;
    _authorization = authorization;
  }

  @Override
  public
  void write(DataSourceAssembler asm)
  throws
    OutOfDataError
  {
    throw new OutOfDataError("NTLM requires CAN configuration from User Identity wizard");
  }

  @Override
  protected
  DataSource wrapChildReplacements(DataSourceReplacementContext replContext)
  {
    DataSource res_username = _username.replaceReferences(replContext);
    DataSource res_password = _password.replaceReferences(replContext);
    DataSource res_domain = _domain.replaceReferences(replContext);
    DataSource res_authorization = _authorization.replaceReferences(replContext);
    // Children are compared by reference, so one changed child is enough to rebuild; if none
    // changed, this is returned and callers can detect "no replacement" by reference.
    if ( (_username != res_username)
         ||
         (_password != res_password)
         ||
         (_domain != res_domain)
         ||
         (_authorization != res_authorization)
       )
    {
      // Arguments follow the constructor's order, with authorization first, not the order of the
      // fields.
      return
        new NtlmState2DataSource(DataSourceInitializer.createCopyContext(this),
                                 res_authorization,
                                 res_username,
                                 res_password,
                                 res_domain);
    }
    else
    {
      return this;
    }
  }

  @Override
  public
  Collection<DataSource> getReferences()
  {
    // The list has a fixed size from Arrays.asList, in the order username, password, domain,
    // authorization; callers cannot add to it or remove from it.
    return Arrays.asList(new DataSource[] { _username,
                                            _password,
                                            _domain,
                                            _authorization });
  }

  private final DataSource _username;
  private final DataSource _password;
  private final DataSource _domain;
  private final DataSource _authorization;

  private static final long serialVersionUID = 6580745669795039091L;
}
