/*
 * Defines one node of a navigable field tree: parent and child links, absolute, relative and local
 * identities, string and display values, current and recorded data sources, the parser and field
 * types. Helpers such as FieldFacades rely on getParent, getChildren and getAbsoluteIdentity to
 * walk and compare nodes.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.util.Collection;

public interface FieldFacade
{
  public FieldFacade getParent();

  public FieldFacade getCanonicalSelf();

  public CompositeFieldFacade getContainer();

  public FieldData getField();

  public String getAbsoluteIdentity();

  public String getRelativeIdentity();

  public String getLocalIdentity();

  public Collection<? extends FieldFacade> getChildren();

  public String getStringValue();

  public String getDisplayValue();

  public String getDisplayName();

  public DataSource getCurrentSource(boolean terminalDataSource);

  public DataSource getRecordedSource();

  public void setSource(DataSource source, boolean extractInvertibleTransforms,
      DataSourceReplacementConflictHandler conflictHandler);

  public boolean respectsParserPreferences();

  public Parser getParser();

  public boolean isType(FieldType type);

  public Collection<FieldType> getTypes();

  public boolean isDescendentOfType(FieldType type);
}
