/*
 * An editor input for one test result: it stores the result name under TESTRESULT_NAME_PROP,
 * reports that name as its display name, and points workbench restore to
 * BaseTestResultInputFactory.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class BaseTestResultInput extends BaseRepositoryInput
{
   static public final String TESTRESULT_NAME_PROP = "testresult_name";

   public BaseTestResultInput(String repo_name, String testresults_name)
   {
      // The result name is also the base element name, so the label built by the super constructor
      // becomes "repo:result".
      super(repo_name, testresults_name);
      _properties.setString(TESTRESULT_NAME_PROP, testresults_name);
   }

   public BaseTestResultInput(IMemento memento)
   {
      super(memento);
   }

   public BaseTestResultInput(PropertyMap props)
   {
      super(props);
   }

   public String getName()
   {
      return getTestResultName();
   }

   public String getTestResultName()
   {
      return _properties.getString(TESTRESULT_NAME_PROP);
   }

   public void setTestResultName(String name)
   {
      _properties.setString(TESTRESULT_NAME_PROP, name);
   }

   public String getFactoryId()
   {
      return "com.dalvinia.plugin.wpicore.editors.BaseTestResultInputFactory";
   }



   /** Whether the settings of this editor are remembered. */
   public static boolean rememberSettings()
   {
      return true;
   }

   public String getSettingsGeneralKey()
   {
      return "BaseTestResultEditor";
   }

}
