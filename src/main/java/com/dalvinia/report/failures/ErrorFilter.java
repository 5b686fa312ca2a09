/*
 * A step that takes an error list and returns the list to keep.
 */
package com.dalvinia.report.failures;

import com.aldelix.util.Error;

import java.util.List;

public interface ErrorFilter
{
  List<Error> filter(List<Error> errors);
}
