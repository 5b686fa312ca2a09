/*
 * Deprecated source that keeps one domain source as its only reference but never yields a value:
 * write always throws OutOfDataError. Replacement builds a new instance only when the domain
 * source itself changes.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Collection;
import java.util.Collections;

/**
 * Supplies input string for NTLMSSP step 1 container.
 *
 */
@Deprecated
public
class NtlmState1DataSource extends AbstractCompoundDataSource
{
  public
  NtlmState1DataSource(DataSourceInitializer params, DataSource domain_source)
  {
    super(params);
    _domain_source = domain_source;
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
    // Returns this when the domain is unchanged, so callers can detect "no replacement" by
    // reference.
    DataSource res_domain = _domain_source.replaceReferences(replContext);
    if (res_domain != _domain_source)
    {
      NtlmState1DataSource result =
        new NtlmState1DataSource(DataSourceInitializer.createCopyContext(this),
                                 res_domain);
      return result;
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
    return Collections.singleton(_domain_source);
  }

  private final DataSource _domain_source;

  private static final long serialVersionUID = 5751304987391181685L;
}
