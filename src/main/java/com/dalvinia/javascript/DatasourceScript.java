package com.dalvinia.javascript;

import com.dalvinia.javascript.wrappers.JswUserState;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

/**
 * Part of a data source that gives access to a value from the
 * {@link com.dalvinia.net.http.UserState}.
 */
public class DatasourceScript extends VUScript implements Serializable {

  protected DatasourceScript() {
  }

  public DatasourceScript(String name, String script) {
    super(name, script);
  }

  /**
   * Execute the script's getValue function, passing it a {@link JswUserState} object to work with.
   *
   * @param state Current state for the virtual user for which a value is being
   *              retrieved
   * @return The value returned by the script function.
   */
  public Object getValue(UserState state) {
    // The script sees the state only through the JswUserState wrapper.
    Object[] params = {new JswUserState(state)};
    // The script must define getValue, or the lookup throws IllegalArgumentException.
    return callFunction("getValue", params);
  }

  static final long serialVersionUID = 6817805126861541916L;
}
