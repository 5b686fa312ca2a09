package com.aldelix.browser;

/**
 * Supports running AldeLix in embedded mode. In certain cases we are
 * launching a browser in order to display the start page, and there is no
 * recording in progress so we don't actually want the browser to be
 * running under the context of the recording window.
 *
 * We use several kinds of "launch" context to determine what
 * environmental settings are available:
 *
 *  1. Launching in the context of the recording window.
 *  2. Launching in an embedded env where a Runtime contextualized
 *     in launched, presumably to an embedded control that is the
 *     state reference for the browser's launch prefs.
 *  3. A fall back that launches a totally independant browser
 *     process.
 */
public enum BrowserLaunchContext {

  // Launching in the context of the recording window.
  EXTERNAL_RECORDING_WINDOW,

  // Launching in an embedded env where a Runtime contextualized
  // is launched, presumably to an embedded control.
  EMBEDDED_CONTROL,

  // A fall back that launches a totally independant browser process.
  INDEPENDANT_PROCESS,

  // Launching a browser that records through the real browser recorder.
  REAL_BROWSER_RECORDING


}
