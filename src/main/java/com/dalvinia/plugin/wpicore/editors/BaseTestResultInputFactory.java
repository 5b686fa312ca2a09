/*
 * Creates BaseTestResultInput objects, either from a repository name and result name or, through
 * createElement, from a saved memento.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class BaseTestResultInputFactory extends BaseRepositoryInputFactory
{
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseTestResultInputFactory";

   public BaseTestResultInput createInput(String repo_name, String testresult_name)
   {
      return new BaseTestResultInput(repo_name, testresult_name);
   }

   public IAdaptable createElement(IMemento memento)
   {
      return new BaseTestResultInput(memento);
   }
}
