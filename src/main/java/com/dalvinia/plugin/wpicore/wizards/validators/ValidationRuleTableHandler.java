/*
 * Presents the rules of a ValidationRuleList in a two-column checkbox table built by TableManager,
 * with this class answering the manager's callbacks. Callers load _validators, then call
 * createTable and resetTable; resetTable fills the rows and checks each enabled rule. Ticking or
 * unticking a row sets the rule's enabled flag, refreshes the page message when the rule is a
 * default one, and then passes the event on to the optional listener given to the constructor. The
 * table offers no cell editing: isEditable returns false and the editing callbacks do nothing.
 */
package com.dalvinia.plugin.wpicore.wizards.validators;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.validator.global.ContentValidationRule;
import com.dalvinia.net.http.validator.global.StatusCodeValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRuleList;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;

/**
 * handles SWT table-specific requirements of the table for listing {@link ValidationRule} elements
 */
public class ValidationRuleTableHandler implements TableManagerListener 
{
	/**
	 * Builds a handler whose check changes are not forwarded to any listener.
	 */
	public ValidationRuleTableHandler(IWorkbench workbench)
	{
		this(workbench, null);
	}
	
	public ValidationRuleTableHandler(IWorkbench workbench, ICheckStateListener listener)
	{
		_table_manager = new TableManager(this);
		_table_manager.setCheckboxStyle(true);
		_table_manager.excludeBaseStyle(SWT.VIRTUAL);
		// Shared workbench images supply the error icon returned by getImage.
		_image_cache = workbench.getSharedImages();
		
		_rule_enable_change_listener = listener;
	}
	
	public Table createTable(Composite parent, DialogPage page, IMessageProvider default_message)
	{
		// Column widths come from the dialog font measured on parent (see createColumnData); the
		// style gives a border and a single selected row.
		Table table = _table_manager.createTable(parent, createColumnData(parent), SWT.BORDER | SWT.SINGLE, false);

		CheckboxTableViewer tv = getViewer();
		tv.setColumnProperties(TABLE_PROPERTIES);
		// The responder's constructor sets the page message at once from the current rules, so
		// _validators should already be loaded here.
		tv.addCheckStateListener(new RuleEnableRequestResponder(page, default_message));
		
		return table;
	}
	
	public void resetTable()
	{
		CheckboxTableViewer tv = getViewer();
		tv.setSelection(StructuredSelection.EMPTY);
		// The rows are an array of the rules taken at this moment; checked states are applied
		// afterwards because they must refer to elements of that input.
		_table_manager.setInput(getElements());

		// when done, set proper checked states
		Collection rules = _validators.getList();
		List to_check = new ArrayList(rules.size());
		
		// For example, rule A enabled and rule B disabled leave only A checked.
		for (Iterator r = rules.iterator(); r.hasNext(); )
		{
			ValidationRule rule = (ValidationRule) r.next();
			if (rule.getEnabled())
				to_check.add(rule);
		}
		
		tv.setCheckedElements(to_check.toArray());
	}
	
	/**
	 * the table manager's viewer, as a checkbox viewer.
	 */
	public CheckboxTableViewer getViewer()
	{
		return (CheckboxTableViewer) _table_manager.getViewer();
	}
	
	public String getFileLoadFailureMessage(Exception x)
	{
		// Logs the exception, then builds a message naming the source of the rule list's
		// preferences file.
		Debug.log.out("GlobalValidatorPreferencePage.performDefaults()", x);
		return TextFactory.getText("ValidationRuleTableHandler.load_error_message", new Object[] {_validators._prefs_file.getSource()});
	}
	
	/**
	 * The callbacks from here to getBackground are empty or return false or null: rows cannot be
	 * edited, so there is no combo, tooltip, empty row or custom colour.
	 */
	public void initializeItem(Object item) {}
	public void editStarted() {}
	public void editCompleted() {}
	public boolean validToSave() { return false; }
	public void textModified(Object element, int column, int offset, String text) {}
	public void columnModified(String property_name, Object element, int row) {}
	public void columnSelected(int column) {}
	public void keyPressed(KeyEvent event, int row, int col, String property) {}
	public void keyReleased(KeyEvent event, int row, int col, String property) {}
	public boolean isEditable(Object element, int col) { return false; }
	public ComboData getComboItems(int row, int col) { return null; }
	public Listener getColumnListener(int col) { return null; }
	public String getTooltip(Object element, int column) { return null; }
	public Object getEmptyRowItem() { return null; }
	public void handleEvent(Event event) {}
	public RGB getForeground(Object wpi_datum, int col) { return null; }
	public RGB getBackground(Object wpi_datum, int col) { return null; }

	public Object[] getElements()
	{
		// toArray returns a new array, so rules added to the list later appear only after
		// resetTable sets the input again.
		return _validators.getList().toArray();
	}
	
	public String getText(Object element, int column)
	{
		ValidationRule rule = (ValidationRule) element;
		
		// Column 0 shows the rule's message. Column 1 has text only for a ContentValidationRule,
		// the yes or no label for getMatchIsError; for any other rule control leaves the switch
		// and the cell gets null.
		switch(column)
		{
			case COLUMN_CONTENT:
				return rule.getMessage().toString();
			case COLUMN_IS_ERROR:
				if (rule instanceof ContentValidationRule)
				{
					if (((ContentValidationRule) rule).getMatchIsError())
						return IS_ERROR;
					else
						return IS_NOT_ERROR;
				}
		}
		
		return null;
	}
	
	public Image getImage(Object element, int column)
	{
		// Only the first column gets an icon, and only for a rule whose isValid is false.
		if (column == 0)
		{
			ValidationRule rule = (ValidationRule) element;
			if (!rule.isValid())
				return _image_cache.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		}

		return null;
	}
	
	/**
	 * forwards the check state change back to the _listener_, if any, _after_ updating the message (e.g. because of turning
	 * off a default rule).
	 */
	class RuleEnableRequestResponder implements ICheckStateListener
	{
		/**
		 * Sets the page message right away, so it matches the rules before any box is ticked.
		 */
		public RuleEnableRequestResponder(DialogPage page, IMessageProvider default_message)
		{
			_page = page;
			_default_message = default_message;
			updateMessage();
		}

		public void checkStateChanged(CheckStateChangedEvent event)
		{
			// always honor the request on the entry first!
			ValidationRule entry = (ValidationRule) event.getElement();
			// The rule is updated before the message is refreshed, because updateMessage reads the
			// enabled flags.
			entry.setEnabled(event.getChecked());

			// Only a default rule can change the advisory, since updateMessage looks only at
			// default status code rules.
			if (entry.isDefault())
				updateMessage();
			
			// Forwarded last, so the listener sees the rule's new enabled state.
			if (_rule_enable_change_listener != null)
				_rule_enable_change_listener.checkStateChanged(event);
		}

		/**
		 * Starts from the default message, or null with INFORMATION if there is none. Any disabled
		 * default StatusCodeValidationRule replaces it with the advisory.
		 */
		private void updateMessage()
		{
			String message = null;
			int message_type = IMessageProvider.INFORMATION;
			
			if (_default_message != null)
			{
				message = _default_message.getMessage();
				message_type = _default_message.getMessageType();
			}
			
			// replace the default message if a status code rule is turned off
			boolean default_status_code_rule_off = false;
			// Stops at the first disabled default status code rule; one is enough to show the
			// advisory.
			for (Iterator l = _validators.getList().iterator(); l.hasNext(); )
			{
				ValidationRule e = (ValidationRule) l.next();
				if (e instanceof StatusCodeValidationRule  &&  e.isDefault()  &&  !e.getEnabled())
				{
					default_status_code_rule_off  = true;
					break;
				}
			}
			
			if (default_status_code_rule_off)
			{
				message = TextFactory.getText("ValidationRuleTableHandler.status_code_advised");
				message_type = IMessageProvider.INFORMATION;
			}
			
			// With no default message and no disabled status code rule, message is null and the
			// page shows none.
			_page.setMessage(message, message_type);
		}
		
		private final DialogPage _page;
		private final IMessageProvider _default_message;
	}
	
	
	
	// ---------------------
	// static data
	// --------------------
	
	/**
	 * Column property names; also used to look up the column titles.
	 */
	public static final String[] TABLE_PROPERTIES = 
	{
		"content",
		"iserror"
	};

	/**
	 * Indexes into TABLE_PROPERTIES; their order must match the column data built by
	 * createColumnData.
	 */
	public static final int COLUMN_CONTENT = 0;
	public static final int COLUMN_IS_ERROR = 1;

	/**
	 * Labels for the second column; the longer one also sets that column's width.
	 */
	private static final String IS_ERROR = TextFactory.getText("ValidationRuleTableHandler.iserror_true");
	private static final String IS_NOT_ERROR = TextFactory.getText("ValidationRuleTableHandler.iserror_false");
	
	// column widths are derived from the dialog font
	private static ColumnData[] createColumnData(Composite composite)
	{
		// The GC is disposed in the finally block even if measuring fails.
		GC gc = new GC(composite);

		try
		{
			gc.setFont(JFaceResources.getDialogFont());
			FontMetrics metrics = gc.getFontMetrics();
			// The content column is sized for at least 25 characters, the error column for the
			// longer of its two labels.
			return new ColumnData[] {
				createSingleColumnData(COLUMN_CONTENT, 25, metrics),
				createSingleColumnData(COLUMN_IS_ERROR, Math.max(IS_ERROR.length(), IS_NOT_ERROR.length()), metrics),
			};
		}
		finally
		{
			gc.dispose();
		}
	}
	
	private static ColumnData createSingleColumnData(int pos, int base_column_width, FontMetrics metrics)
	{
		final String name = TextFactory.getText("ValidationRuleTableHandler." + TABLE_PROPERTIES[pos]);

		// Width in characters is the larger of the base width and the title length, plus 4; a base
		// of 25 and a 7-character title give 29 characters, converted to pixels with the dialog
		// font metrics.
		int column_width = 
			Dialog.convertWidthInCharsToPixels(metrics, Math.max(base_column_width, name.length()) + 4);
		
		int alignment = SWT.LEFT;
		// The minimum width equals the computed width.
		int minimum_column_width = column_width;

		return new ColumnData(name, false, column_width, true, false, false, alignment, false, minimum_column_width);
	}
	
	
	// ----------------
	// object data 
	// ----------------
	
	public final TableManager _table_manager;
	/**
	 * Created empty; the caller fills it before building the table, as the rule selection page
	 * does with loadFromFile.
	 */
	public final ValidationRuleList _validators = new ValidationRuleList();
	private final ISharedImages _image_cache;
	/**
	 * May be null, in which case check changes stop at the responder.
	 */
	final ICheckStateListener _rule_enable_change_listener;
}
