/*
 * Wraps an ExtractorEditPane in an actor creation dialog. The pane does the editing and builds the
 * HttpExtractor, and it reports problems back through a ProblemListener that calls updateState,
 * which sets the dialog message and the OK status. The constructors for specific extractor types
 * all delegate to the EditableHttpExtractor one. restoreDefaultMessage is overridden to do
 * nothing, so the default message comes back only when the pane reports that there is no problem.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.repository.Repository;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This class creates a new {@link HttpExtractor}.
 *
 */
class ExtractorCreationDialog extends ActorCreationDialog<HttpExtractor>
   {
   /**
    * old_extractor may be null; it is handed to the edit pane as the extractor to edit.
    */
   public ExtractorCreationDialog(Shell parentShell, HttpTransaction txn, Repository repository, EditableHttpExtractor old_extractor )
      {
      super(parentShell,repository);
      this._txn = txn;
      this._existing_extractor = old_extractor;
      }
   
   /**
    * Constructor to create an extractor
    */
   public ExtractorCreationDialog(Shell parentShell, HttpTransaction txn, Repository repository )
      {
      super(parentShell,repository);
      this._txn = txn;
      this._existing_extractor = null;
      }
   
   /**
    * Typed overloads let callers pass a concrete extractor; each one casts to
    * EditableHttpExtractor and delegates.
    */
   public ExtractorCreationDialog(Shell parentShell, HttpTransaction txn, Repository repository, StringDelimitedExtractor old_extractor)
      {
      this(parentShell,txn,repository,(EditableHttpExtractor) old_extractor);
      }

   public ExtractorCreationDialog(Shell parentShell, HttpTransaction txn, Repository repository, RegExExtractor old_extractor)
      {
      this(parentShell,txn,repository,(EditableHttpExtractor) old_extractor);
      }

   public ExtractorCreationDialog(Shell parentShell, HttpTransaction txn, Repository repository, ScriptedExtractor old_extractor)
      {
      this(parentShell,txn,repository,(EditableHttpExtractor) old_extractor);
      }

   @Override
   protected Control createDialogAreaControl(Composite parent)
      {
      Composite box_composite = new Composite(parent,SWT.NONE);
      box_composite.setLayout(new GridLayout(1,true));
      
      // Scans every test case in the repository for the one containing the transaction; if several
      // match, the last one wins, and httptc stays null if none does.
      HTTPTestCase httptc = null;
      for (HTTPTestCase t : (List<HTTPTestCase>) (List) _repository.getTestcaseList())
         {
         if (t.getTransactions().contains(_txn))
            httptc = t;
         }
      
      this._edit_pane = new ExtractorEditPane(box_composite,_repository,httptc, _txn,_existing_extractor);
      this._edit_pane.setLayoutData(new GridData(GridData.FILL_BOTH));
      // Reported problems keep their matched flag, and clearing a problem counts as matched, which
      // enables OK.
      this._edit_pane.setProblemListener((new ExtractorEditPane.ProblemListener()
         {
         public void setProblem(String problem, boolean matched)
            {updateState(problem,matched);}
         public void clearProblem()
            {updateState(null,true);}
         }));
      
      return box_composite;
      }

   @Override
   protected HttpExtractor createActor()
      {
      return this._edit_pane.createActor();
      }
   
   /**
    * Calls to restoreDefaultMessage on this dialog leave the current message in place; updateState
    * reaches the superclass version directly.
    */
   @Override
   protected void restoreDefaultMessage()
      { /* do nothing here as the ExtractorEditPane will handle it. */ }

   /**
    * No problem restores the default message, a problem with a match is a warning, and a problem
    * without a match is an error; OK is enabled exactly when matched is true.
    */
   public void updateState(String problem, boolean matched)
      {
      if (problem == null)
         super.restoreDefaultMessage();
      else if (matched)
         super.setMessage(problem,IMessageProvider.WARNING);
      else
         super.setMessage(problem,IMessageProvider.ERROR);
      
      // getButton returns null until the button bar exists, so a report that arrives earlier
      // updates only the message.
      if (this.getButton(IDialogConstants.OK_ID) != null)
         setOkStatus(matched);
      }
   
   private ExtractorEditPane _edit_pane;
   
   private HttpTransaction _txn;
   private EditableHttpExtractor _existing_extractor;
   }
