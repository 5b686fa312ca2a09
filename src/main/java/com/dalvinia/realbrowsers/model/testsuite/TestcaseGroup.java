package com.dalvinia.realbrowsers.model.testsuite;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem.GroupType;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Each item is either a whole repository filtered by GroupType or one explicit testcase;
 * getTestcases expands the repository items.
 */
public class TestcaseGroup
{
  private List<TestcaseGroupItem> _items = new ArrayList<TestcaseGroupItem>();
  
  
  public void addAllTestcases(Repository repository, GroupType type)
  {
    // See if all of the testcases from this repo have already been added
    
    List<TestcaseGroupItem> emptying = new ArrayList<TestcaseGroupItem>();
    
    for (TestcaseGroupItem item : _items)
    {
      // Repositories are matched by identity, not equals.
      if (item._repository == repository)
      {
        // An ALL entry, or a repository entry of the same type, already covers these testcases, so nothing is added.
        if (item._type == GroupType.ALL || (item._testcase == null && item._type == type))
          return;
                  
        // Explicit testcases that the new entry will cover are collected here and removed before
        // it is appended.
        if (type == GroupType.ALL)
        {
          emptying.add(item);
        }
        else
        if (type == GroupType.HTTP && item._testcase instanceof HTTPTestCase)
        {
          emptying.add(item);
        }
        else
        if (type == GroupType.RB && item._testcase instanceof BrowserTestcase)
        {
          emptying.add(item);
        }
      }
    }
    
    // Remove any entries that will be included as part of this group entry
    
    _items.removeAll(emptying);
    _items.add(new TestcaseGroupItem(repository, type));
  }
  
  
  public void addTestcase(Repository repository, com.dalvinia.realbrowsers.model.testcase.ITestcase testcase)
  {
    // See if all of the testcases from this repo have already been added
    // or this testcase has already been added
    
    for (TestcaseGroupItem item : _items)
    {
      if (item._repository == repository)
      {
        // A single testcase counts as already added only if the same object was added before.
        if (item._type == null && item._testcase == testcase)
          return;
        
        if (item._type == GroupType.ALL)
          return;
        
        // A typed repository entry already includes every testcase of its kind, so no separate
        // item is needed.
        if (item._type == GroupType.HTTP && testcase instanceof HTTPTestCase)
          return;
        
        if (item._type == GroupType.RB && testcase instanceof BrowserTestcase)
          return;
      }
    }
    
    _items.add(new TestcaseGroupItem(repository, testcase));
  }
  
  
  /**
   * Returns a new list with one item per testcase. For ALL, browser testcases come before HTTP
   * ones. Explicit items keep their place in the list.
   */
  public List<TestcaseGroupItem> getTestcases()
  {
    List<TestcaseGroupItem> ret = new ArrayList<TestcaseGroupItem>();
    
    for (TestcaseGroupItem item : _items)
    {
      // A null testcase marks a repository-wide entry.
      if (item._testcase == null)
      {
        // Add all testcases from the entire repository
        
        if (item._type == GroupType.ALL || item._type == GroupType.RB)
        {
          // Add all Real Browser testcases from this repository
          
          for (com.dalvinia.realbrowsers.model.testcase.ITestcase tc : item._repository.getBrowserTestcaseList())
          {
            ret.add(new TestcaseGroupItem(item._repository, tc));
          }
        }
        
        if (item._type == GroupType.ALL || item._type == GroupType.HTTP)
        {
          // Add all HTTP testcases from this repository
          
          for (com.dalvinia.realbrowsers.model.testcase.ITestcase tc : item._repository.getTestcaseList())
          {
            ret.add(new TestcaseGroupItem(item._repository, tc));
          }
        }
      }
      else
      {
        ret.add(item);
      }
    }
    
    return (ret);
  }
}
