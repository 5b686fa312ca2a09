/*
 * An editor input that keeps the repository name in its property map under REPO_NAME_PROP and
 * serves it through IRepositoryElementEditorInput, where the repository editors read and later
 * rewrite it.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import java.io.File;

import org.eclipse.ui.IMemento;

public class BaseRepositoryInput extends BaseEditorInput implements IRepositoryElementEditorInput
{
   static public final String REPO_NAME_PROP = "repository_name";

   public BaseRepositoryInput(String repo_name, String form_name)
   {
      // A null element name gives just the repository name; otherwise "shop" and "login" give
      // "shop:login".
      super(form_name==null ? repo_name : repo_name+":"+form_name);
      _properties.setString(REPO_NAME_PROP, repo_name);
   }

   public BaseRepositoryInput(IMemento memento)
   {
      super(memento);
   }

   public BaseRepositoryInput(PropertyMap props)
   {
      super(props);
   }

   public String getName()
   {
      String repo_name = _properties.getString(REPO_NAME_PROP);
      if (repo_name == null)
      {
         return "unknown";
      }
      // Return just the repository name, not the path
      File repo = new File(repo_name);

      // Keeps only the last path segment, so "reports/shop.wpt" shows as "shop.wpt"; a missing
      // property gives "unknown".
      return repo.getName();
   }

   // **************************************************
   // * IRepositoryElementEditorInput *
   // **************************************************
   public String getRepositoryName()
   {
      return _properties.getString(REPO_NAME_PROP);
   }

   public void setRepositoryName(String name)
   {
      _properties.setString(REPO_NAME_PROP, name);
   }

   public String getFactoryId()
   {
      return "com.dalvinia.plugin.wpicore.editors.BaseRepositoryInputFactory";
   }


}
