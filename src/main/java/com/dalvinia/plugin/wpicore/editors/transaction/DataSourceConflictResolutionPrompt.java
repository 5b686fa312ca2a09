/*
 * Chooses how to resolve an insertion that overlaps existing regions. The caller's EnumSet of
 * handlers is narrowed in place to those that can resolve this overlap, and broader choices are
 * dropped when a narrower one applies. A question dialog then offers one button per remaining
 * handler plus Cancel. The pressed button is mapped back to its handler, and null is returned when
 * none apply or the user cancels.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.util.Region;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class DataSourceConflictResolutionPrompt
{
  /**
   * The order of the two prunes matters. If all three replace handlers can resolve the overlap,
   * the first prune drops REPLACE_ALL and the second drops REPLACE_COMPLETELY_OVERLAPPED, leaving
   * only REPLACE_EXACT_MATCH. If exact match and replace-all apply but completely-overlapped does
   * not, REPLACE_ALL stays.
   */
  public static void refineValidHandlers(int offset_, int length_, List<? extends Region> regions_, EnumSet<DataSourceReplacementConflictHandler> valid_handlers_)
  {
    Iterator iterator = valid_handlers_.iterator();
    while (iterator.hasNext()) {
      DataSourceReplacementConflictHandler handler = (DataSourceReplacementConflictHandler)iterator.next();
      if (!(handler.canResolve(offset_, length_, regions_))) {
        iterator.remove();
      }
    }
    if (valid_handlers_.contains(DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED))
    {
      valid_handlers_.remove(DataSourceReplacementConflictHandler.REPLACE_ALL);
    }
    if (valid_handlers_.contains(DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH))
    {
      valid_handlers_.remove(DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED);
    }
  }

  public static DataSourceReplacementConflictHandler promptForHandler(Shell shell_, int offset_, int length_, List<? extends Region> regions_, EnumSet<DataSourceReplacementConflictHandler> valid_handlers_, String more_ps_text_)
  {
    refineValidHandlers(offset_, length_, regions_, valid_handlers_);
    if (valid_handlers_.isEmpty()) { return null;
    }

    // Buttons follow the EnumSet's iteration order, which is the enum's declaration order. Cancel
    // comes last, at index size, so button indices line up with a second iteration over the set.
    String[] buttons = new String[valid_handlers_.size() + 1];
    int i = 0;
    Iterator iterator = valid_handlers_.iterator();
    while (iterator.hasNext()) {
      DataSourceReplacementConflictHandler handler = (DataSourceReplacementConflictHandler)iterator.next();
      buttons[(i++)] = handler.getShortDescription();
    }
    buttons[i] = IDialogConstants.CANCEL_LABEL;

    String title = TextFactory.getText("DataSourceConflictResolutionPrompt.title");
    // The message is given the number of conflicting regions as its argument.
    String message = TextFactory.getText("DataSourceConflictResolutionPrompt.message", new Object[] { Integer.valueOf(regions_.size()) });
    if (more_ps_text_ != null) {
      message = message + '\n' + more_ps_text_;
    }
    // 3 is MessageDialog.QUESTION, and the default button index i is Cancel.
    MessageDialog dialog = new MessageDialog(shell_, title, null, message, 3, buttons, i);

    // Closing the dialog gives -1, and Cancel's index equals the handler count, so both run past
    // the loop and return null. For example, with handlers {A, B}, pressing button 1 returns B.
    int button = dialog.open();
    if (button >= 0) {
      iterator = valid_handlers_.iterator();
      while (iterator.hasNext()) {
        DataSourceReplacementConflictHandler handler = (DataSourceReplacementConflictHandler)iterator.next();
        if (button-- == 0) return handler;
      }
    }
    return null;
  }

  /**
   * Takes the insertion's offset and length and the list of conflicting regions from the
   * exception.
   */
  public static DataSourceReplacementConflictHandler promptForHandler(Shell shell_, DataSourceReplacementConflictRegionException ex_, EnumSet<DataSourceReplacementConflictHandler> valid_handlers_, String more_ps_text_)
  {
    int offset = ex_._insertion.getOffset();
    int length = ex_._insertion.getLength();
    return promptForHandler(shell_, offset, length, ex_._conflicts, valid_handlers_, more_ps_text_);
  }
}
