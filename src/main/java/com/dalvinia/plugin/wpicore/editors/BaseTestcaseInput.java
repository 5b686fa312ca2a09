/*
 * An editor input for one test case: it stores the case name under TESTCASE_NAME_PROP, shows that
 * name as its display name, names BaseTestcaseInputFactory for restoring it and uses
 * "BaseTestcaseEditor" as its settings key.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class BaseTestcaseInput extends BaseRepositoryInput
{
   static public final String TESTCASE_NAME_PROP = "testcase_name";

   public BaseTestcaseInput(String repo_name, String form_name)
   {
      // form_name serves both as the base element name, giving "repo:case", and as the stored test
      // case name.
      super(repo_name, form_name);
      _properties.setString(TESTCASE_NAME_PROP, form_name);
   }

   public BaseTestcaseInput(IMemento memento)
   {
      super(memento);
   }

   public BaseTestcaseInput(PropertyMap props)
   {
      super(props);
   }

   public String getName()
   {
      return getTestcaseName();
   }
   
   public String getTestcaseName()
   {
      return _properties.getString(TESTCASE_NAME_PROP);
   }

   public void setTestcaseName(String name)
   {
      _properties.setString(TESTCASE_NAME_PROP, name);
   }
   
   public String getFactoryId()
   {
      return "com.dalvinia.plugin.wpicore.editors.BaseTestcaseInputFactory";
   }
   
   
   
   /** Whether the settings of this editor are remembered. */
   public static boolean rememberSettings()
   {
      return true;
   }

   public String getSettingsGeneralKey()
   {
      return "BaseTestcaseEditor";
   }

}
