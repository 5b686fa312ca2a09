/*
 * Writes the current time as decimal milliseconds since the epoch, encoded with the platform
 * default charset.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.io.Serializable;

public class CurrentUnixTimeDataSource extends AbstractDataSource implements Serializable
{
  public CurrentUnixTimeDataSource(DataSourceInitializer init)
  {
    super(init);
  }

  @Override
  public void write(DataSourceAssembler asm_context) throws OutOfDataError
  {
    // The clock is read on each call, so repeated writes give different values.
    asm_context.write(Long.toString(System.currentTimeMillis()).getBytes());
  }

  @Override
  public String toString()
  {
    return TextFactory.getText("CurrentUnixTimeDataSource.name");
  }

  private final static long serialVersionUID = 8666899838718728603L;
}
