package com.dalvinia.plugin.wpicore.editor.view;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editor.WPEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

/** Web page object for tree placement in the WPEditor. */
public class WebPageElement extends WPEditorElement
{
   /**
    * construct with page, and read the child transactions for this page element.
    *
    * @param httptc  - testcase containing the page.
    * @param page    - web page
    */
   public WebPageElement(WPEditor editor, HTTPTestCase httptc, HttpTransaction txn, WebPage page)
   {
      // The title is read from the testcase for this page rather than from the page itself; the
      // child list is filled below in page order.
      super(null, httptc, txn, page);
      _editor = editor;
      _title = httptc.getTitle(_page);

      // One TransactionElement per transaction of the page, in page index order, each with this
      // element as its parent.
      for (int i = 0; i < _page.getCompositeSize(); i++)
         _children.add(new TransactionElement(httptc, _page.getTransaction(i), null, this));
   }

   /**
    *
    * In case the page object was modified, we need to rebuild the transaction info.
    *
    */
   public void rebuild(HTTPTestCase httptc)
   {
      // The base transaction, fields and children are re-read while holding the testcase's
      // modification lock, so they agree with other code that takes the same lock.
      synchronized (httptc.getModificationLock())
      {
         // If the base transaction has changed, update member variables.

         int page_idx = _page.findPageTransaction();
         HttpTransaction transaction = _page.getTransaction(page_idx);
         // This is a reference comparison. Fields are re-derived only when a different transaction
         // object has become the page transaction. An edit made in place on the same object leaves
         // _url, _status and _title as they were. A page with no transactions left (all filtered
         // out; getTransaction gives null) keeps them too: the testcase removes its row next.
         if (transaction != null && transaction != _txn)
         {
            _txn = transaction;
            // The secure flag is passed so the URL scheme matches how the transaction was sent.
            _url = transaction.getRequest().getFullURL(transaction.isSecure());
            _status = transaction.getResponse().getStatusLine().getStatusCode();
            _title = httptc.getTitle(_page);
         }

         // A new list replaces the old one rather than clearing it. A caller still holding the
         // list from getSortableList keeps the old children.
         _children = new ArrayList<TransactionElement>();

         for (int i = 0; i < _page.getCompositeSize(); i++)
            _children.add(new TransactionElement(httptc, _page.getTransaction(i), null, this));
      }
   }

   /** get the page delay.
    *
    *  @return - formatted duration string
    */
   public String getDelay()
   {
      return DateUtil.toDurationString(_page.getTimeDelay(), 0);
   }

   /** Get the effective goal for this page.
    *  The page's own goal is used if it has one, otherwise the testcase default
    *  page goal. A missing goal or a "no goal" counts as none.
    *
    * @return - duration goal in millis or zero if no goal.
    */
   public int getDurationGoal()
   {
      // The page's own goal wins. A NoPageDurationGoal set on the page is not null, so the
      // testcase default is not consulted and the result is 0.
      PageDurationGoal page_goal = getPage().getPerformanceGoal();
      if (page_goal == null)
         page_goal = _testcase.getDefaultPageDurationGoal();
      if (page_goal != null && !(page_goal instanceof NoPageDurationGoal))
         return page_goal.getMaxDuration();
      // 0 means no goal, whether the goal is missing or a NoPageDurationGoal.
      return 0;
   }

   /** Get tooltip for goals which describes the goal, and where it came from.
    *  Look at whether or not the page has a goal and report it, noting
    *  use of the testcase default goal for pages that don't have a goal.
    *
    * @return - tooltip text describing the goal
    */
   public String getDurationGoalTooltip()
   {
      String tag = null;
      StringBuffer buff = new StringBuffer();
      PageDurationGoal page_goal = getPage().getPerformanceGoal();
      // tag is set only on the fallback path, so the testcase-goal note appears only for goals
      // taken from the testcase default.
      if (page_goal == null)
      {
         page_goal = _testcase.getDefaultPageDurationGoal();
         tag = "\n " + TextFactory.getText("WPEditor.tip.testcase_goal");
      }

      if (page_goal != null && !(page_goal instanceof NoPageDurationGoal))
      {
         // The result looks like " <seconds> <goal text>", followed by "\n <testcase goal text>"
         // when the default was used.
         buff.append(" ");
         buff.append(NumberUtil.formatDurationMillisAsSeconds(page_goal.getMaxDuration()));
         buff.append(" ");
         buff.append(TextFactory.getText("WPEditor.tip.goal"));
         if (tag != null)
            buff.append(tag);

         return buff.toString();
      }
      // This is also returned when the page has no goal and the testcase default is missing or a
      // NoPageDurationGoal.
      return TextFactory.getText("WPEditor.tip.no_goal");
   }

   /**
    * overrides SWT method, to help compare new tree nodes against elements in the
    * test case model.
    *
    * @param obj parameter of equals().
    * @return - true if test, if object instance
    */
   public boolean equals(Object obj)
   {
      // A TreeItem compares by the WebPageElement held as its data; any other data type is not
      // equal.
      if (obj instanceof TreeItem)
      {
         Object data = ((TreeItem)obj).getData();
         if (data instanceof WebPageElement)
         {
            return compareItems((WebPageElement)data);
         }
      }
      else if (obj instanceof WebPageElement)
      {
         return compareItems((WebPageElement)obj);
      }
      return false;
   }

   /**
    * overrides SWT method, to help compare new tree nodes against elements in the
    * test case model.
    *
    * @return - hashcode
    */
   public int hashCode()
   {
      int hash = System.identityHashCode(getPage());
      hash = 31 * hash + System.identityHashCode(getTransaction());
      hash = 31 * hash + System.identityHashCode(getParent());
      return hash;
   }

   /** compare two page objects to see if they are equal or not.
    * The comparison is to see if web page objects are the same,
    * have the same base transaction and parent.
    *
    * @param obj  - page element to compare against
    * @return - true if equal
    */
   private boolean compareItems(WebPageElement obj)
   {
      // Page, transaction and parent are compared by reference only. Title, URL and children are
      // not compared.
      if (obj.getPage() == getPage() &&
          obj.getTransaction() == getTransaction() &&
          obj.getParent() == getParent())
      {
         return true;
      }
      return false;
   }

   public void remove(TransactionElement txn)
   {
      // This removes the element from this tree node only, not from the page. The next rebuild
      // recreates it from the page.
      _children.remove(txn);
   }

   public void resetTitle(HTTPTestCase httptc)
   {
      _title = httptc.getTitle(_page);
   }
   /**
    * Human readable representation of this element.
    */
   public String toString()
   {
      return "WebPage" + ": title " + _title + " url " + _url;
   }

   /**
    * Inherited method to test if this element's label requires display
    * of a particular property.
    */
   public boolean isLabelProperty(String str)
   {
      return false;
   }

   /**
    * Return a list of all children.
    * A single child is only shown if it has children of its own.
    */
   public Object[] getChildren()
   {
      switch (_children.size())
      {
         case 0:
            return NO_CHILDREN;

         // A page with a single transaction that has no children is shown as a leaf. Example: 1
         // transaction with 0 children gives NO_CHILDREN. This must agree with hasChildren.
         case 1:  // If just one, return it only if it has children
            WPEditorElement child = (WPEditorElement)_children.get(0);
            if ( ! child.hasChildren())
               return NO_CHILDREN;
            else
               return _children.toArray();

         default: // return just that many children
            return _children.toArray();
      }

   }

   /**
    * Return a list of all transcations.
    *
    * @return _children
    */
   public List<TransactionElement> getSortableList()
   {
      // This returns the live list, so caller changes alter this element's children until the next
      // rebuild replaces the list.
      return _children;
   }

   /**
    * A page has children if it has more than one transaction, or if its
    * single transaction has children of its own.
    *
    * @return - true if has children
    */
   public boolean hasChildren()
   {
      switch (_children.size())
      {
         case 0:
            return false;

         // This mirrors getChildren, so a single childless transaction does not make the page
         // expandable.
         case 1:  // If just one, report whether it has children
            WPEditorElement child = (WPEditorElement)_children.get(0);
            return child.hasChildren();

         default:
            return true;
      }
   }

   /** get size of the page
    *
    * @return  total bytes for this page
    *
    */
   public long getSize()
   {
      return _page.getTotalSize();
   }

   /** get duration of the page
    *
    * @return  elapsed time for this page
    *
    */
   public long getDuration()
   {
      return _page.getElapsedTime();
   }

   protected WPEditor getEditor()
   {
      return _editor;
   }

   // private data
   private ArrayList<TransactionElement>    _children = new ArrayList<TransactionElement>();
   private final WPEditor _editor;
}
