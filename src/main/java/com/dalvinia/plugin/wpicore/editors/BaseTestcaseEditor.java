/*
 * Shows one HTTP test case, named by the input, in a repository editor. Once the base class has
 * taken the repository, repositoryAvailable looks up the case by name. If it exists, its page URLs
 * go into a read-only pane above an editable comments pane; otherwise a not-found error is shown.
 * Comment edits are stored directly in the input's "comments" property.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class BaseTestcaseEditor extends BaseRepositoryEditor implements ModifyListener
{
   public final static String ID = "com.dalvinia.plugin.wpicore.editors.BaseTestcaseEditor";

   /**
    * Hides the base class's private field of the same name; because fillUserPanel is overridden,
    * the base field stays null and the base repositoryAvailable leaves the listing and panel
    * switch to testcaseAvailable.
    */
   private Text _default_ui_output;
   private Text _comment_field;

   private BaseTestcaseInput _input;
   
   private HTTPTestCase _testcase;


   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      super.init(site, input);
      _input = (BaseTestcaseInput)input;
   }

   protected void fillUserPanel(Composite parent)
   {
      parent.setLayout(new FillLayout());
      SashForm sashform = new SashForm(parent, SWT.VERTICAL);

      _default_ui_output = new Text(sashform, SWT.MULTI);
      _default_ui_output.setEditable(false);

      _comment_field = new Text(sashform, SWT.MULTI);
      _comment_field.addModifyListener(this);
   }

   public void repositoryAvailable(Repository repository)
   {
      super.repositoryAvailable(repository);
      HTTPTestCase tc = repository.getTestCase(_input.getTestcaseName());
      if (tc != null)
      {
         testcaseAvailable(tc);
      }
      else
      {
         String msg = TextFactory.getText("BaseTestcaseEditor.message.not_found", 
               new Object[]{_input.getTestcaseName(), repository.getFilePath()});
         showErrorMessage(msg);
      }
   }

   public void testcaseAvailable(HTTPTestCase testcase)
   {
      // Stored before the null check, so getTestcase returns the case even when no output pane
      // exists.
      _testcase = testcase;
      if (_default_ui_output != null)
      {
         StringBuffer sb = new StringBuffer();
         // List the URL of each page, one per line
         for (int idx=0; idx<testcase.getCompositeSize(); idx++)
         {
            // Every child is cast to WebPage; for three pages the text is three URLs joined by two
            // newlines, with no trailing newline.
            WebPage webpage = (WebPage)testcase.childAt(idx);
            if (idx !=0)
            {
               sb.append('\n');
            }
            sb.append(webpage.getURL());
         }
         _default_ui_output.setText(sb.toString());

         // SWT's setText fires modifyText, which writes the same text back into the property.
         String comments = _input.getProperties().getString("comments");
         if (comments != null)
         {
            _comment_field.setText(comments);
         }
         // Show our contents panel
         showContentPanel();
      }
   }

   public HTTPTestCase getTestcase()
   {
      return _testcase;
   }


   public BaseTestcaseInput getInput()
   {
      return _input;
   }

   // *****************************************************
   // * ModifyListener methods *
   // *****************************************************
   public void modifyText(ModifyEvent modify_event)
   {
      _input.getProperties().setString("comments", _comment_field.getText());
   }
}
