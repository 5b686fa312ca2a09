/*
 * Reports engine lifecycle events on standard error, one line per event. Failure events also write
 * the exception to the debug log, so the stack trace is kept while the console line shows only the
 * message. It holds no state, so every callback depends only on its arguments.
 */
package com.dalvinia.commandline;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

class EngineConfigListener
  implements EngineActivationListener
{
  @Override
  public void engineConfigurationAdded( EngineConfiguration config )
  {
    System.err.println( "Added engine configuration: " + config.getEngineName() + "." );
  }

  @Override
  public void engineActivationStateChanged( EngineConfiguration config )
  {
    // Only an enabled local engine gets the short message; a disabled local engine and every other
    // engine fall through to the status and version line.
    if( config instanceof LocalEngineConfiguration && config.isEnabled() )
    {
      System.err.println( "Using local load engine." );
    }
    else
    {
      System.err.println( "Engine " + config.getEngineName() + " is now " + config.getStatusDescription() + ". (" + config.getVersion() + ")" );
    }
  }
  
  @Override
  public void engineForcablyDisabled( EngineConfiguration config, EngineMetricSetDefinition def, Exception ex )
  {
    // A null exception message prints as the text null through string concatenation.
    System.err.println( "Engine " + config.getEngineName() + " was forcably disabled (" + ex.getMessage() + ")." );
    Debug.log.out( "Engine " + config.getEngineName() + " was forcably disabled.", ex );
  }
  
  @Override
  public void engineConfigurationRemoved( EngineConfiguration config )
  {
    System.err.println( "Removed engine configuration: " + config.getEngineName() + "." );
  }

  @Override
  public void engineAutoActivationFailed( EngineConfiguration config, Exception ex )
  {
    System.err.println( "Automatic activation of engine " + config.getEngineName() + " failed (" + ex.getMessage() + ")." );
    Debug.log.out( "Automatic activation of engine " + config.getEngineName() + " failed.", ex );
  }

  @Override
  public void engineConfigurationStateChanged( CloudEngineConfiguration config )
  {
    // Cloud state changes print the status without the version that the other engine status line
    // shows.
    System.err.println( "Cloud engine " + config.getEngineName() + " is now " + config.getStatusDescription() + ".");
  }

  @Override
  public void engineConfigurationStateChangeFailed( CloudEngineConfiguration config, Exception ex )
  {
    System.err.println( "Cloud engine " + config.getEngineName() + " failed (" + ex.getMessage() + ")." );
    Debug.log.out( "Cloud engine " + config.getEngineName() + " failed.", ex );
  }

}
