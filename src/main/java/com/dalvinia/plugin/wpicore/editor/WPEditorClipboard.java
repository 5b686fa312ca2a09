package com.dalvinia.plugin.wpicore.editor;

import com.aldelix.command.Command;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.command.CompositeCopyCommand;
import com.aldelix.trainer.command.CompositeCutCommand;
import com.aldelix.trainer.command.CompositePasteCommand;
import com.aldelix.trainer.command.SelectCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editor.configuration.ComparisonWarningDialog;
import com.dalvinia.repository.WptRepository;

import java.util.Stack;
import java.util.Vector;

/**
 * Clipboard and undo/redo support for the testcase editor.
 */
public class WPEditorClipboard
{
  /**
   * Read once when the class loads, so changing the debug property later has no effect on this
   * class.
   */
  public static boolean _debug_progress = DebugProperties.getDebugState( "Clipboard.progress" );

  private HTTPTestCase _testcase; // this testcase is the one being edited
  /**
   * This stack is handed to every cut, copy and paste command built here. undo() only peeks at it
   * and never pops.
   */
  private Stack        _undo;
  /**
   * Used as a stack: the last element is the most recently undone command and is redone first.
   */
  private Vector       _redoCommands; // commands that were undone and can be redone
  private WPEditor     _editor;

  public static final int CUT   = 0;
  public static final int COPY  = 1;
  public static final int PASTE = 2;
  public static final int UNDO  = 3;
  public static final int REDO  = 4;

  /**
   * The repository argument is not stored.
   */
  public WPEditorClipboard( HTTPTestCase httptc, WptRepository repository, WPEditor editor )
  {
    _undo = new Stack();
    if (_debug_progress)
      Debug.log.out( "Clipboard()" );
    _testcase = httptc;
    _redoCommands = new Vector();
    _editor = editor;
  }

  public Stack getUndoStack()
  {
    return _undo;
  }

  /**
   * Cuts a WebPage or an HttpTransaction from the testcase.
   * 
   * @param cut
   *          target
   */
  public void cut( Object cut )
  {
    // With progress debugging on, a null target fails here. Otherwise null matches neither branch
    // and nothing is cut.
    if (_debug_progress)
      Debug.log.out( "Clipboard.cut(obj) -" + cut.toString() );
    // Once the testcase has replays, the user is asked before the model is changed.
    if (!warnAndContinue())
    {
      return;
    }
    CompositeCutCommand cutCommand = null;
    if (cut instanceof WebPage)
    {
      cutCommand = new CompositeCutCommand( _testcase, new int[] { _testcase.indexOf( (WebPage) cut ) }, _undo );
    }
    else if (cut instanceof HttpTransaction)
    {
      // A transaction is cut from its own page, so first find that page, then the transaction's
      // index within it.
      iComposite containing = _testcase.childAt( _testcase.findContainingPageIndex( (HttpTransaction) cut ) );
      int i = ((WebPage) containing).indexOf( (HttpTransaction) cut );
      // A negative index means the transaction is not in that page, so no command is built.
      if (i >= 0)
      {
        cutCommand = new CompositeCutCommand( containing, new int[] { i }, _undo );
      }
    }
    if (cutCommand != null)
    {
      try
      {
        // Failures are only logged; the caller is not told.
        cutCommand.execute();
      }
      catch (Exception ex)
      {
        Debug.log.out( "Clipboard.cut() - ", ex );
      }
    }
  }

  /**
   * Undo
   */
  public void undo()
  {
    if (_debug_progress)
      Debug.log.out( "Clipboard.undo()" );
    // Stack.peek throws EmptyStackException on an empty stack, so check canUndo() first. The
    // command stays on the undo stack.
    Command undoCommand = (Command) _undo.peek();
    undoCommand.undo();
    // Appended, so redo() replays the most recent undo first.
    _redoCommands.add( undoCommand );
  }

  /**
   * @return Returns true if there is anything left to undo
   */
  public boolean canUndo()
  {
    // Synchronized on the stack object itself.
    synchronized (_undo)
    {
      return !_undo.empty();
    }
  }

  public void redo()
  {
    if (_debug_progress)
      Debug.log.out( "Clipboard.redo()" );
    if (_redoCommands.size() > 0)
    {
      // Takes the last element, which is the most recently undone command.
      Command redoCommand = (Command) _redoCommands.get( _redoCommands.size() - 1 );
      try
      {
        redoCommand.execute();
      }
      catch (Exception ex)
      {
        Debug.log.out( "Clipboard.redo() -", ex );
      }
      // The command is removed even if execute failed, so a failed redo is not retried.
      _redoCommands.remove( redoCommand );
    }
  }

  /**
   * @return Returns true if there is anything left to redo
   */
  public boolean canRedo()
  {
    if (_redoCommands.size() > 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks the clipboard for a transaction, a page or a wrapped transaction, in that order. If a
   * class lookup fails, this returns false.
   */
  public boolean canPaste()
  {
    Class clazz;
    try
    {
      clazz = Class.forName( "com.dalvinia.net.http.HttpTransaction" );
      if (Command.canPaste( clazz ))
      {
        return true;
      }
      clazz = Class.forName( "com.aldelix.net.WebPage" );
      if (Command.canPaste( clazz ))
      {
        return true;
      }
      clazz = Class.forName( "com.aldelix.model.CompositeWrapper" );
      if (Command.canPaste( clazz ))
      {
        return true;
      }
    }
    catch (ClassNotFoundException e)
    { }
    return false;
  }

  /**
   * @param paste
   *          - null, a WebPage or an HttpTransaction - this is the selection to use as the paste location.
   */
  public void paste( Object paste )
  {
    if (!warnAndContinue())
    {
      return;
    }

    // When both flags are set, the wrapper branches below win.
    boolean wrapperOnClipboard = false;
    boolean pageOnClipboard = false;
    Class clazz;

    try
    {
      clazz = Class.forName( "com.aldelix.model.CompositeWrapper" );
      if (Command.canPaste( clazz ))
        wrapperOnClipboard = true;
      clazz = Class.forName( "com.aldelix.net.WebPage" );
      if (Command.canPaste( clazz ))
        pageOnClipboard = true;
    }
    catch (ClassNotFoundException e)
    {
      // If a class cannot be found, nothing is pasted.
      return;
    }

    CompositePasteCommand pasteCommand = null;
    WebPage transactionPage = null; // this is for the case of pasting a transaction into a page
    if (paste == null)
    {
      // With no selection, paste at the top of the testcase.
      pasteCommand = new CompositePasteCommand( _testcase, new int[] { 0 }, false, _undo );
    }
    else if (paste instanceof WebPage)
    {
      // paste this into a particular page
      if (wrapperOnClipboard)
      {
        // A wrapped transaction goes in at the start of the selected page.
        pasteCommand = new CompositePasteCommand( (WebPage) paste, new int[] { 0 }, true, _undo );
      }
      else if (pageOnClipboard)
      {
        // paste the clipboard page at this page's position in the testcase
        int i = _testcase.indexOf( (WebPage) paste );
        pasteCommand = new CompositePasteCommand( _testcase, new int[] { i }, true, _undo );
      }
    }
    else if (paste instanceof HttpTransaction)
    {
      if (wrapperOnClipboard)
      {
        // we pick the page and index of this object within the page
        WebPage page = (WebPage) _testcase.childAt( _testcase.findContainingPageIndex( (HttpTransaction) paste ) );
        int index = page.indexOf( (HttpTransaction) paste );
        // The transaction is inserted at the selected transaction's index in its page.
        pasteCommand = new CompositePasteCommand( page, new int[] { index }, true, _undo );
      }
      else if (pageOnClipboard)
      {
        // we're pasting a webpage, so we pick the index of the page containing this object
        int i = _testcase.findContainingPageIndex( (HttpTransaction) paste );
        // This testcase-level paste is replaced below when the clipboard page holds exactly one
        // transaction.
        pasteCommand = new CompositePasteCommand( _testcase, new int[] { i }, true, _undo );
        // make sure there is only 1 transaction on the clipboard since we're going to copy that into a page
        // and we don't want to take reponsibility for copying more than one txn.
        Object objectOnClipboard = Command.getPasteObject();
        if (objectOnClipboard instanceof WebPage)
        {
          WebPage pg = (WebPage) objectOnClipboard;
          if (pg.getCompositeSize() == 1)
          // only pretend to copy a txn to the clipboard if there is 1 txn
          {
            CompositeCopyCommand dummy;
            try
            {
              // copy the single transaction to the clipboard, keeping it off the undo stack
              dummy = new CompositeCopyCommand( pg, new int[] { 0 }, new Stack() );
              dummy.execute();
              // this trashes the clipboard, so remember the page to put it back afterwards
              transactionPage = pg;
            }
            catch (Exception e)
            {
              // Even when this copy fails, the paste below still targets the selected
              // transaction's page.
              Debug.log.out( "WPEditorClipboard.paste() - unable to copy transaction", e );
            }
            WebPage containing = (WebPage) _testcase.childAt( _testcase.findContainingPageIndex( (HttpTransaction) paste ) );
            int index = containing.indexOf( (HttpTransaction) paste );
            // The lone transaction is pasted inside the selected transaction's page instead of as
            // a new page.
            pasteCommand = new CompositePasteCommand( containing, new int[] { index }, true, _undo );
          }
        }
      }

    }
    // If execute throws, the page is not restored, and the clipboard keeps the single transaction.
    if (pasteCommand != null)
    {
      try
      {
        pasteCommand.execute();
        // now since the pasteCommand was successful
        if (transactionPage != null)
        {
          // put the remembered page back on the clipboard
          add( transactionPage );
        }
      }
      catch (Exception ex)
      {
        Debug.log.out( "Clipboard.paste() - ", ex );
      }
    }
  }

  /**
   * Selects by the class of the given object
   * 
   * @param selected
   *          a WebPage, HttpTransaction or null - if null nothing is done.
   */
  public void select( Object selected )
  {
    if (_debug_progress)
      Debug.log.out( "Clipboard.select(obj) -" + (selected == null ? " null" : selected.toString()) );
    if (selected == null)
      return; // Don't do anything cause then everything will be selected.
    // create the command with the class of the object.
    Command cmd = null;
    // Selection goes by runtime class, so every object of that class is selected.
    cmd = new SelectCommand( selected.getClass() );
    try
    {
      cmd.execute();
    }
    catch (Exception ex)
    {
      Debug.log.out( "Clipboard.select() - ", ex );
    }
  }

  /**
   * Just like cut, but without the interference in the model
   * 
   * @param copy
   *          target
   */
  public void copy( Object copy )
  {
    if (_debug_progress)
      Debug.log.out( "Clipboard.copy(obj) - " + copy.toString() );
    Command cmd = null;
    if (copy instanceof WebPage)
    {
      // Unlike add(), copy passes the editor's undo stack to the command.
      cmd = new CompositeCopyCommand( _testcase, new int[] { _testcase.indexOf( (WebPage) copy ) }, _undo );
    }
    else if (copy instanceof HttpTransaction)
    {
      iComposite containing = _testcase.childAt( _testcase.findContainingPageIndex( (HttpTransaction) copy ) );
      int i = ((WebPage) containing).indexOf( (HttpTransaction) copy );
      if (i >= 0)
      {
        cmd = new CompositeCopyCommand( containing, new int[] { i }, _undo );
      }
    }
    if (cmd != null)
    {
      try
      {
        cmd.execute();
      }
      catch (Exception ex)
      {
        Debug.log.out( "Clipboard.copy() - ", ex );
      }
    }
  }

  /**
   * This should be called whenever the testcase being edited changes; the undo and redo history refer to the old
   * testcase and are cleared.
   */
  public void setTestcase( HTTPTestCase tc )
  {
    _testcase = tc;
    _undo.clear();
    _redoCommands.clear();
  }

  /**
   * Checks to see if there has been a replay done now, if so, asks the user if they really want to modify. Returns true
   * if ok to modify.
   */
  private boolean warnAndContinue()
  {
    // With no replays there is nothing to warn about, so no dialog is shown.
    if (_editor.getNumberReplays() == 0)
    {
      return true;
    }
    ComparisonWarningDialog dialog = new ComparisonWarningDialog( _editor );
    // Only a result of 1 cancels; any other result proceeds with the change.
    if (dialog.open() == 1)
    {
      return false;
    }
    return true;
  }

  /**
   * Pastes the clipboard contents at the top of the testcase. A wrapped transaction on the clipboard is first put
   * back on the clipboard inside a new page.
   */
  public void validateAndPaste() throws Exception
  {
    // With nothing on the clipboard, this does nothing.
    Object testcaseOnClipboard = Command.getPasteObject();
    if (testcaseOnClipboard != null)
    {
      if (testcaseOnClipboard instanceof CompositeWrapper)
      {
        // Assumes the wrapped object is a transaction; any other type throws ClassCastException to
        // the caller.
        HttpTransaction txn = (HttpTransaction) ((CompositeWrapper) testcaseOnClipboard).getWrappedObject();
        WebPage wp = new WebPage( txn );
        add( wp );
      }
      // A null location pastes at index 0 of the testcase.
      paste( null );
    }
  }

  /**
   * Copies the given transaction to the clipboard.
   * 
   * @param http
   * @throws Exception
   */
  public void add( HttpTransaction http ) throws Exception
  {
    WebPage wp = new WebPage( http );
    // A throwaway stack keeps this clipboard load out of the editor's undo history.
    Stack stacker = new Stack(); // do this so copy will work properly
    // Copies index 0 of the new page that wraps the transaction.
    Command command = new CompositeCopyCommand( wp, new int[] { 0 }, stacker );
    command.execute();
  }

  /**
   * Copies the given WebPage to the clipboard
   * 
   * @param wp
   */
  public void add( WebPage wp ) throws Exception
  {
    // A throwaway testcase gives the page a parent, so it can be copied at index 0.
    HTTPTestCase dummy = new HTTPTestCase( "editortestzzz" );
    dummy.add( wp );
    Stack stacker = new Stack(); // do this so copy will work properly
    Command command = new CompositeCopyCommand( dummy, new int[] { 0 }, stacker );
    command.execute();
  }

}
