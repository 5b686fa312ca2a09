/*
 * Holds a proxy strategy that overrides a parent configuration until reset. While no strategy is
 * set, both the strategy and the proxify-testcase flag come from the parent, which defaults to the
 * shared DefaultProxyStrategyConfiguration instance. setStrategy always stores the flag together
 * with the strategy, so the two are inherited or overridden as a pair.
 */
package com.dalvinia.net.http.proxy;

import java.io.Serializable;

public class BasicInheritableProxyStrategyConfiguration implements InheritableProxyStrategyConfiguration, Serializable {

  public BasicInheritableProxyStrategyConfiguration() {
    this( null );
  }

  public BasicInheritableProxyStrategyConfiguration( ProxyStrategyConfiguration parent ) {
    _parent_config = parent;
  }

  public ProxyStrategyConfiguration getParent() {
    // The shared instance is looked up on each call, so a null parent follows whichever instance
    // is current, including a temporary one.
    if ( _parent_config == null )
      return DefaultProxyStrategyConfiguration.getInstance();
    else
      return _parent_config;
  }

  public synchronized boolean isUsingDefault() {
    if ( _strategy == null )
      return true;
    else
      return false;
  }


  public synchronized void resetDefault() {
    // The stored flag is kept but ignored until a strategy is set again.
    _strategy = null;
  }


  public synchronized ProxySelectionStrategy getStrategy() {
    if ( isUsingDefault() )
      return getParent().getStrategy();
    else
      return _strategy;
  }

  public synchronized boolean willProxifyTestcase() {
    if ( isUsingDefault() )
      return getParent().willProxifyTestcase();
    else
      return _proxify_testcase;
  }


  public synchronized void setStrategy( ProxySelectionStrategy strategy, boolean proxifytestcase ) {
    if ( strategy == null )
      throw new NullPointerException( "strategy" );
    _strategy = strategy;
    _proxify_testcase = proxifytestcase;
  }


  private ProxySelectionStrategy _strategy;
  private boolean _proxify_testcase;
  private final ProxyStrategyConfiguration _parent_config;
  private static final long serialVersionUID = -1958041912858196606L;
}
