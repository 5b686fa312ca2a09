package com.dalvinia.plugin.wpicore.editor.view;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editor.WPEditorInput;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ColumnManager;
import com.dalvinia.swt.ColumnUser;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.NumberFormatter;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The WPEditorTableManager manages the table of transactions for the WPEditor.
 * It is responsible for creating the columns, supplying the initial column widths
 * and order of the columns, and providing access to columns to preserve column widths
 * and order.
 * @see WPEditor
 */
public class WPEditorTableManager implements ColumnUser {
	public static final String SETTINGS_GROUP = "editor.SETTINGS"; //$NON-NLS-1$
	public static final String HIDDEN_COL_KEY = "editor.HIDDEN_COL"; //$NON-NLS-1$
	public static final String SHOWING_COL_KEY = "editor.SHOWING_COL"; //$NON-NLS-1$

	private WPEditor _editor;
	private ColumnManager _colManager;
	public static boolean _debug_progress = DebugProperties.getDebugState("WPEditorTableManager.progress"); //$NON-NLS-1$
	public static boolean _debug_errors = DebugProperties.getDebugState("WPEditorTableManager.errors"); //$NON-NLS-1$
	private TreeColumn[] _treeColumns;
	public static final int TITLE_COL = 0;
	public static final int SIZE_COL = 1;
	public static final int SIZE_DIF_COL = 2;
	public static final int DURATION_COL = 3;
	public static final int DUR_DIF_COL = 4;
	public static final int GOAL_COL = 5;
	public static final int DELAY_COL = 6;
	public static final int STATUS_COL = 7;
	public static final int URL_COL = 8;
	public static final int NUMBER_COLS = 9;  // must change this value when adding columns
	// elements of difCols must equal DUR_DIF_COL and SIZE_DIF_COL
	private static final int[] difCols = { DUR_DIF_COL, SIZE_DIF_COL };
	private IDialogSettings _settings;

	// the number of 'average' characters to size each column with
	private int sizeMinChars = 7;
	private int durationMinChars = 10;
	private int goalMinChars = 10;
	private int statusMinChars = 5;
	private int sizeDifMinChars = 5;
	private int durDifMinChars = 10;
	private int delayMinChars = 9;
	private int titleMinChars = 45;
	private int urlMinChars = 25;
	private boolean showingDif = false;
	// the amount of inset that is desired in the table by the layout,
	// this it the extra margin of space at the edge of the columns used
	// for white space on each column and including some room for the
	// lines.
	private int inset = 5;
	private Image fail;
	private Image up;
	private Image down;
	private boolean showingPercent = false;

	/**
	 * Constructor - create the table manager
	 * 
	 * @param editor
	 *            The editor that this manager is for.
	 */
	public WPEditorTableManager(WPEditor editor) {
		_editor = editor;
		// create table manager that can manage all columns
		_colManager = new ColumnManager(this, NUMBER_COLS, SETTINGS_GROUP);
		fail = WPImageCache.getInstance().getImage("goalfail.gif"); //$NON-NLS-1$
		up = WPImageCache.getInstance().getImage("up.gif"); //$NON-NLS-1$
		down = WPImageCache.getInstance().getImage("down.gif"); //$NON-NLS-1$
		_settings = WpiCore.getDefault().getSettings(SETTINGS_GROUP);
	}

	/**
	 * Create the table for display in the parent Composite. Service method for
	 * resources used by the Editor.
	 * 
	 * @param superCompositePar
	 *            The Composite that the table is created in.
	 */
	public Tree createTableTree(Composite superCompositePar) {
		if (_debug_progress) {
			Debug.log.out("WPEditorTableManager.createTableTree() -"); //$NON-NLS-1$
		}

		Tree tree = new Tree(superCompositePar, SWT.FULL_SELECTION);
		synchronized (tree) {
			tree.setFont(superCompositePar.getFont());

			// force the tree to be the same size as the composite (to create
			// table with large enough columns)
			Rectangle r = superCompositePar.getClientArea();
			// An empty client area is left alone, since the tree would otherwise be sized to zero
			// before its columns are created.
			if (r.width != 0)
				tree.setSize(r.width, r.height);
			tree.setLayoutData(BorderLayout.CENTER);

			// notify the editor of selection changes
			tree.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					_editor.handleTableSelection();
				}
			});

			// double click on tree item
			tree.addListener(SWT.MouseDoubleClick, new Listener() {
				public void handleEvent(Event e) {
					_editor.handleDoubleClick();
				}
			});

			// Turn on tooltip
			tree.setToolTipText(""); //$NON-NLS-1$

			ColumnData[] pArray = new ColumnData[NUMBER_COLS];

			int iconWdth = fail.getBounds().width;
			iconWdth = iconWdth + inset;

			GC gc = new GC(tree);
			gc.setFont(tree.getFont());
			// Each column is averageCharWidth * chars + icon width + inset. For example, an
			// average width of 6 becomes 7 (7.2 truncated), and the title gives 7 * 45 + 16 + 5 =
			// 336 for a 16-pixel icon.
			int averageCharWidth = (int) (gc.getFontMetrics().getAverageCharWidth() * 1.2); // add 20%
			// A GC holds a native resource and must be disposed once the font metric is read.
			gc.dispose();

			// create columns for tree
			pArray[TITLE_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.title"), //$NON-NLS-1$
					false, (averageCharWidth * titleMinChars) + iconWdth, true, true, false, SWT.LEFT);

			pArray[SIZE_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.size"), //$NON-NLS-1$
					false, (averageCharWidth * sizeMinChars) + iconWdth, true, true, false, SWT.RIGHT);

			pArray[SIZE_DIF_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.sizeDif"), //$NON-NLS-1$
					true, (averageCharWidth * sizeDifMinChars) + iconWdth, false, false, false, SWT.RIGHT);

			pArray[DURATION_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.duration"), //$NON-NLS-1$
					false, (averageCharWidth * durationMinChars) + iconWdth, true, true, false, SWT.RIGHT);

			pArray[DUR_DIF_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.durationDif"), //$NON-NLS-1$
					true, (averageCharWidth * durDifMinChars) + iconWdth, true, false, false, SWT.RIGHT);

			pArray[GOAL_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.goal"), //$NON-NLS-1$
					true, (averageCharWidth * goalMinChars) + iconWdth, true, false, false, SWT.RIGHT);

			pArray[DELAY_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.delay"), false, //$NON-NLS-1$
					(averageCharWidth * delayMinChars) + iconWdth, true, false, false, SWT.RIGHT);

			pArray[STATUS_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.status"), false, //$NON-NLS-1$
					(averageCharWidth * statusMinChars) + iconWdth, true, true, false, SWT.RIGHT);

			pArray[URL_COL] = new ColumnData(TextFactory.getText("WPEditorTableManager.table.url"), false, //$NON-NLS-1$
					(averageCharWidth * urlMinChars) + iconWdth, false, true, true, SWT.LEFT);

			_treeColumns = new TreeColumn[NUMBER_COLS];

			// The returned columns are assumed to be in ColumnData order, so index i matches the
			// column ID constants.
			Object[] cols = _colManager.createColumns(tree, pArray, superCompositePar);
			for (int i = 0; i < NUMBER_COLS; i++) {
				_treeColumns[i] = (TreeColumn) cols[i];
			}

			// A new table starts without comparison, so the difference columns are hidden until
			// showComparison runs.
			if (!showingDif) {
				hideDifCols();
			} else {
				_colManager.contentChanged();
			}

			tree.forceFocus();
			tree.setLinesVisible(true);
			tree.setHeaderVisible(true);
			_colManager.redrawSizedComponent();
		}
		return tree;
	}

	/**
	 * Release this table manager.
	 */
	public void dispose() {
		// After this call the editor is null, so methods that reach the editor must not be used.
		_colManager.dispose();
		_editor = null;
		_treeColumns = null;
	}

	/**
	 * Hide the 'difference' columns duration or size. This determines the
	 * current displayed columns and if they are 'dif' cols. It will remove them
	 * to the side of the table.
	 */
	private void hideDifCols() {
		_colManager.hideColumns(difCols);
	}

	/**
	 * Check whether this manager is in a valid state to save individual columns.
	 * This requires the editor to have both a repository and a testcase.
	 * 
	 */
	public boolean validToSave() {
		// Settings keys are built from the repository and testcase names, so nothing is saved
		// without both.
		if (_editor.getRepository() == null || _editor.getTestcase() == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Find the tooltip that will be displayed at this location. Display
	 * tooltips: 1) Status code 2) Size, duration and goal details
	 * 3) Error notice 4) Up/down size changed arrows 5) else do not show
	 * tooltip
	 * 
	 * @param object
	 *            The object that the mouse is hovering over.
	 * @return Text of the tooltip.
	 */
	public String findTooltip(Object object, int col) {
		TreeItem item = (TreeItem) object;

		// status code tip
		if (col == STATUS_COL) {
			Object o = item.getData();
			WPEditorElement editorElement = null;
			if (o instanceof WPEditorElement) {
				editorElement = (WPEditorElement) o;
			}
			if (editorElement != null) {
				HttpTransaction transaction = editorElement.getTransaction();
				String statusText = transaction.getResponse().getStatusLine().getStatusCode() + " " + //$NON-NLS-1$
						transaction.getResponse().getStatusLine().getReasonPhrase();

				if (isShowingDifference()) {
					Integer status = editorElement.getStatus();
					Integer compareStatus = editorElement.getCompareStatus();
					if (status != null && compareStatus != null && !status.equals(compareStatus)) {
						Object args[] = new Object[4];
						// The side being viewed decides which status is listed first. Viewing
						// oldest lists this element's status, then the comparison's.
						if ( ((WPEditorContentProvider)_editor.getProvider()).getViewingOldest() ) {
							args[0] = status.toString();
							args[1] = editorElement.getTransaction().getResponse().getStatusLine().getReasonPhrase();
							args[2] = compareStatus.toString();
							args[3] = editorElement.getCompareTxn().getResponse().getStatusLine().getReasonPhrase();
						}
						else{
							// viewing newest, so show status of comparison first
							args[0] = compareStatus.toString();
							args[1] = editorElement.getCompareTxn().getResponse().getStatusLine().getReasonPhrase();
							args[2] = status.toString();
							args[3] = editorElement.getTransaction().getResponse().getStatusLine().getReasonPhrase();							
						}
						String difStatusText = TextFactory.getText(
										"WPEditorTableManager.status", args); //$NON-NLS-1$										
						return difStatusText;
					}
				}
				return statusText;
			}
			return null;
		}
		StringBuffer tipBuffer = new StringBuffer();

		// create txn tooltip
		if (col == SIZE_COL) {
			Object o = item.getData();
			if (o instanceof WebPageElement) {
				WebPageElement webElement = (WebPageElement) o;
				HttpTransaction transaction = webElement.getTransaction();
				WebPage page = webElement.getPage();				
				// A page of one composite part is shown with the per-transaction size breakdown
				// instead of page totals.
				if (page.getCompositeSize() == 1) {
					fillTxnSizeTip(tipBuffer, transaction);
				}
				else{
					fillPageSizeTip(tipBuffer, webElement, transaction, page);
				}
			} else if (o instanceof TransactionElement) {
				TransactionElement txnElement = (TransactionElement) o;
				HttpTransaction transaction = txnElement.getTransaction();
				fillTxnSizeTip(tipBuffer, transaction);
			}
		}

		// create txn tooltip
		if (col == DURATION_COL) {
			Object o = item.getData();
			if (o instanceof WebPageElement) {
				WebPageElement webElement = (WebPageElement) o;
				WebPage page = webElement.getPage();
				fillPageDurationTip(tipBuffer, webElement, page);
				// Transaction timing detail is added after the page line only when the page has a
				// single part.
				if (page.getCompositeSize() == 1) {
					HttpTransactionMetrics metrics = webElement.getTransaction().getMetrics();					
					fillTxnDurationTip(tipBuffer, webElement, metrics);
				}
			} else if (o instanceof TransactionElement) {
				TransactionElement txnElement = (TransactionElement) o;
				// Transaction elements use peekMetrics. When it yields null, fillTxnDurationTip
				// adds nothing.
				HttpTransactionMetrics metrics = txnElement.getTransaction().peekMetrics();
				fillTxnDurationTip(tipBuffer, txnElement, metrics);
			}
		}
		if (col == GOAL_COL) {
			Object o = item.getData();
			if (o instanceof WebPageElement) {
				WebPageElement we = (WebPageElement) o;
				tipBuffer.append(we.getDurationGoalTooltip());
			} else if (o instanceof TransactionElement) {
				TransactionElement te = (TransactionElement) o;
				tipBuffer.append(te.getDurationGoalTooltip());
			}
		}
		// Images are compared by identity, so a cell matches only if it was given the same Image
		// instance held by this manager.
		if (item.getImage(col) == fail) { // warning icon column

			Object o = item.getData();
			if (o instanceof TransactionElement) {
				TransactionElement te = (TransactionElement) o;
				ArrayList errors = te.getColumnErrors(col);
				// An empty error list returns no tooltip at all, even if size or duration text was
				// already built for this cell.
				if (errors.isEmpty()) {
					return null;
				}
				if (_debug_errors) {
					Debug.log.out("WPEditorTableManager.findErrorData - WPEditorItem has errors: " + errors); //$NON-NLS-1$
				}
				String tooltip;
				if (tipBuffer.length() == 0) {
					tooltip = generateWarningText(errors);
				} else {
					tooltip = tipBuffer.toString()
							+ TextFactory.getText("WPEditorTableManager.separator") + " " + generateWarningText(errors); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return tooltip;
			} else if (o instanceof WebPageElement) {
				WebPageElement web = (WebPageElement) o;
				ArrayList errors = web.getColumnErrors(col);

				String tooltip;
				if (tipBuffer.length() == 0) {
					tooltip = generateWarningText(errors);
				} else {
					tooltip = tipBuffer.toString()
							+ TextFactory.getText("WPEditorTableManager.separator") + " " + generateWarningText(errors); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return tooltip;

			} else {
				if (_debug_progress) {
					Debug.log.out("WPEditorTableManager.findTooltip() - invalid data"); //$NON-NLS-1$
				}
			}

		} else if ((item.getImage(col) == up) || (item.getImage(col) == down)) { // up/down images
			// The data is cast without a check; any cell showing an up or down arrow must hold a
			// WPEditorElement.
			WPEditorElement te = (WPEditorElement) item.getData();

			String tooltip;
			if (!showingPercent) {
				if (tipBuffer.length() == 0) {
					// relative is true when not showing percent, which selects the old -> new
					// value wording. The percent flag selects the non-relative form.
					tooltip = getDifferenceText(te, col, true, true);
				} else {
					tooltip = tipBuffer.toString()
							+ TextFactory.getText("WPEditorTableManager.separator") + " " + getDifferenceText(te, col, true, true); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return tooltip;
			} else {
				if (tipBuffer.length() == 0) {
					tooltip = getDifferenceText(te, col, false, true);
				} else {
					tooltip = tipBuffer.toString()
							+ TextFactory.getText("WPEditorTableManager.separator") + " " + getDifferenceText(te, col, false, true); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return tooltip;
			}
		}

		if (tipBuffer.length() > 0) {
			return tipBuffer.toString();
		} else {
			return null;
		}
	}

	private void fillPageDurationTip(StringBuffer sb, WPEditorElement webElement, WebPage page) {
		// A separator is added only between sections. The leading space is always written, so
		// every section starts with one.
		if (sb.length() > 0) {
			sb.append(TextFactory.getText("WPEditorTableManager.separator")); //$NON-NLS-1$
		}
		sb.append(" "); //$NON-NLS-1$
		sb.append(TextFactory.getText("WPEditorTableManager.tooltip.page_dur", new Object[] { //$NON-NLS-1$
						DateUtil.toDurationString(webElement.getDuration(), 2, null),
						DateUtil.toDurationString(page.getTimeDelay(), 2, null),
						  NumberFormatter.formatLong(page.getCompositeSize()) 
			}));
	}

	private void fillTxnDurationTip(StringBuffer sb, WPEditorElement element, HttpTransactionMetrics metrics) {
		// Missing metrics leave the buffer untouched, with no separator or space added.
		if (metrics == null) {
			return;
		}
		if (sb.length() > 0) {
			sb.append(TextFactory.getText("WPEditorTableManager.separator")); //$NON-NLS-1$
		}
		sb.append(" "); //$NON-NLS-1$
		sb.append(TextFactory.getText("WPEditorTableManager.tooltip.txn_dur", new Object[] { //$NON-NLS-1$
						DateUtil.toDurationString(element.getDuration(), 2, null),
						DateUtil.toDurationString(metrics.getRequestDuration(), 2, null),
						DateUtil.toDurationString(metrics.getResponseDuration(), 2, null),
						DateUtil.toDurationString(metrics.getTimeToFirstByte(), 2, null),  
			}));
	}

	private void fillTxnSizeTip(StringBuffer sb, HttpTransaction transaction) {
		if (sb.length() > 0) {
			sb.append(TextFactory.getText("WPEditorTableManager.separator")); //$NON-NLS-1$
		}
		HttpRequest req = transaction.getRequest();
		HttpResponse resp = transaction.getResponse();
		sb.append(" "); //$NON-NLS-1$
		sb.append(TextFactory.getText("WPEditorTableManager.tooltip.txn_size", new Object[] { //$NON-NLS-1$
						NumberFormatter.formatLong(req.getLength() + resp.getLength()), 
						NumberFormatter.formatLong(req.getLength()), 
						NumberFormatter.formatLong(req.getHeaderLength()),
						NumberFormatter.formatLong(req.getBodyLength()), 
						NumberFormatter.formatLong(resp.getLength()), 
						NumberFormatter.formatLong(resp.getHeaderLength()),
						NumberFormatter.formatLong(resp.getBodyLength()) 
			}));
	}
	
	private void fillPageSizeTip(StringBuffer sb, WebPageElement element, HttpTransaction transaction, WebPage page) {
		if (sb.length() > 0) {
			sb.append(TextFactory.getText("WPEditorTableManager.separator")); //$NON-NLS-1$
		}
		sb.append(" "); //$NON-NLS-1$
		sb.append(TextFactory.getText("WPEditorTableManager.tooltip.page_size", new Object[] { //$NON-NLS-1$
						NumberFormatter.formatLong(element.getSize()), 
						NumberFormatter.formatLong(transaction.getRequest().getLength()+transaction.getResponse().getLength()), 
						NumberFormatter.formatLong(page.getCompositeSize()),
			}));
	}

	/**
	 * Generate the text for display in the tooltip.
	 */
	private String generateWarningText(ArrayList list) {
		// Entries are joined with the platform line separator. An empty list gives "". An entry
		// whose text is empty does not get a separator before the next one.
		String error = ""; //$NON-NLS-1$
		String lineBreak = System.getProperty("line.separator"); //$NON-NLS-1$
		for (int i = 0; i < list.size(); i++) {
			if (!error.equals("")) { //$NON-NLS-1$
				error += lineBreak;
			}
			error += list.get(i);
		}
		return error;
	}

	/**
	 * Return the columns of the tree.
	 */
	public TreeColumn[] getTreeColumns() {
		return _treeColumns;
	}

	/**
	 * Update the width of the named column based on the addition of the passed
	 * value.
	 * 
	 * @param colID
	 *            The column to update.
	 * @param size
	 *            The minimum column width size.
	 */
	public void addColSize(int colID, int size) {
		// The size difference column only raises its minimum width; all others grow through
		// addColSize.
		if (colID == SIZE_DIF_COL) {
			_colManager.updateMinWidth(colID, size);
		} else {
			_colManager.addColSize(colID, size);
		}
	}

	/**
	 * Check to see whether this tree is showing a difference between two
	 * testcases.
	 * 
	 * @return True/False.
	 */
	public boolean isShowingDifference() {
		return showingDif;
	}

	/**
	 * Check if the named column is in the visual part of the table. If it is not
	 * showing, then it will be in the hidden part of the table.
	 * 
	 * @param colID
	 *            The column identifier to check for.
	 * @return True/False if shown on the visual part of the table.
	 */
	public boolean isShowingColumn(int colID) {
		return _colManager.isShowingColumn(colID);
	}

	/**
	 * Show the difference between the selected testcase and the current one.
	 * 
	 * @param tc
	 *            The testcase to compare with the current one.
	 */
	public void showComparison(HTTPTestCase tc) {
		if (_debug_progress) {
			Debug.log.out("WPEditorTableManager.showComparison() - tc:" + tc.getName()); //$NON-NLS-1$
		}
		if (!(_editor.getProvider() instanceof WPEditorContentProvider)) {
			return;
		}

		// The flag is set before the provider builds comparison data, because tooltips and text
		// read isShowingDifference.
		showingDif = true;
		((WPEditorContentProvider) _editor.getProvider()).showComparison(tc);
		// Sizes are recomputed before the difference columns are shown, so they appear with
		// current widths.
		_colManager.resizeOccurred();
		_colManager.showColumns(difCols);
	}

	/**
	 * The table is having columns rearranged and needs to update the column list and
	 * insure everything is correctly in place (in the table/out of the table). The 
	 * modification is done external to the controller, but must call this method
	 * to finalize the settings. Any columns not in these two lists are removed (and hidden)
	 * from the table.
	 * @param showing
	 * 			the list of columns that should be showing.
	 * @param hidden
	 * 			the list of columns that should be hidden.
	 */
	public void setColumns(int[] showing, int[] hidden) {
		if (_debug_progress) {
			Debug.log.out("WPEditorTableManager.setColumns()"); //$NON-NLS-1$
		}
		if (!(_editor.getProvider() instanceof WPEditorContentProvider)) {
			return;
		}

		// Columns in neither list are removed from the table, so each call must name every column
		// that should stay.
		_colManager.showColumns(showing);
		// list of columns to hide must follow showing because the showing column call can hide
		// one of the columns that should be removed
		_colManager.hideColumns(hidden);

		_colManager.updateCurrentColumnSizes();
		// store cols showing in settings
		if (validToSave()) {
			// Settings are stored per repository and testcase under "repo:tc:editor.SHOWING_COL",
			// so each testcase keeps its own layout.
			_settings.put(getSettingsKey()+":"+SHOWING_COL_KEY, StringUtils.encodeIntegerArray(showing)); //$NON-NLS-1$ //$NON-NLS-2$
			_settings.put(getSettingsKey()+":"+HIDDEN_COL_KEY, StringUtils.encodeIntegerArray(hidden)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Apply saved column settings to the editor table.
	 */
	public void setColumns() {
		// Defaults are written only when no showing list exists. Title, goal and the difference
		// columns are in neither default list, so they are left out.
		if (_settings.get(getSettingsKey()+":"+SHOWING_COL_KEY) == null){ //$NON-NLS-1$
			// define new defaults
			int[] showingColumns = new int[] {
					SIZE_COL,
					DURATION_COL,
					STATUS_COL,
					URL_COL,
					DELAY_COL };			
			int[] hiddenColumns = new int[] {
											};
			// store new defaults
			_settings.put(getSettingsKey()+":"+SHOWING_COL_KEY, StringUtils.encodeIntegerArray(showingColumns)); //$NON-NLS-1$ //$NON-NLS-2$
			_settings.put(getSettingsKey()+":"+HIDDEN_COL_KEY, StringUtils.encodeIntegerArray(hiddenColumns)); //$NON-NLS-1$ //$NON-NLS-2$
			// set new defaults
			setColumns(showingColumns, hiddenColumns);
		}
		else{
			// retrieve current settings
			String showing = _settings.get(getSettingsKey()+":"+SHOWING_COL_KEY); //$NON-NLS-1$
			String hidden = _settings.get(getSettingsKey()+":"+HIDDEN_COL_KEY); //$NON-NLS-1$
			// If only one of the two stored lists is present, nothing is applied.
			if (showing != null && hidden != null){
				setColumns(StringUtils.decodeIntegerArray(showing), StringUtils.decodeIntegerArray(hidden));					
			}
		}
	}

	/**
	 * Remove the compare between two different testcases and put the test
	 * manager back into the default test case display configuration.
	 */
	public void removeComparison() {
		if (!(_editor.getProvider() instanceof WPEditorContentProvider)) {
			return;
		}

		showingDif = false;

		// The difference columns are hidden before the provider and editor drop the comparison
		// data they display.
		hideDifCols();

		((WPEditorContentProvider) _editor.getProvider()).removeComparison();

		_editor.removeComparison();
		_colManager.redrawSizedComponent();
	}

	/**
	 * Toggle whether the table shows the raw difference between two testcases or
	 * a percentage difference. All content providers that show comparison results
	 * will use this flag.
	 * 
	 */
	public void toggleDifference() {
		if (_debug_progress) {
			Debug.log.out("WPEditorTableManager.toggleDifference() - " + !showingPercent); //$NON-NLS-1$
		}
		// Difference text is built from this flag, so the provider input is refreshed to redraw
		// every row.
		showingPercent = !showingPercent;
		if (_editor.getProvider() instanceof WPEditorContentProvider) {
			((WPEditorContentProvider) _editor.getProvider()).updateInput();
		}
	}

	/**
	 * Set whether the editor should show differences as percentages and
	 * refresh the content provider's input.
	 * 
	 * @param bool
	 *            Whether to use percentages or not.
	 */
	public void setPercentage(boolean bool) {
		if (_debug_progress) {
			Debug.log.out("WPEditorTableManager.setPercentage() - " + bool); //$NON-NLS-1$
		}
		// As in toggleDifference, cells are regenerated because their text depends on this flag.
		showingPercent = bool;
		if (_editor.getProvider() instanceof WPEditorContentProvider) {
			((WPEditorContentProvider) _editor.getProvider()).updateInput();
		}
	}

	/**
	 * Return whether the tree is displaying values as percentages
	 * 
	 * @return True/False
	 */
	public boolean isPercentage() {
		return showingPercent;
	}

	/**
	 * Generate a difference text object for display as a relative size or percentage.
	 * 
	 * @param element
	 *            which element to create the text for.
	 * @param colID
	 *            whether the text is for duration or size.
	 * @param relative
	 * 			  size or %
	 * @param verbose
	 * 			  size only or size ->size , %			
	 * @return the string representing the change.
	 */
	public String getDifferenceText(WPEditorElement element, int colID, boolean relative, boolean verbose) {
		synchronized (this) {
			// should be size or duration values - else should not be calling
			long change = 0;
			long numerator = 0;
			boolean up = true;
			String percent = "100"; //$NON-NLS-1$

			boolean showingOld = ((WPEditorContentProvider)_editor.getProvider()).getViewingOldest();
			
			// When viewing the oldest, the element's own value is the base. Otherwise the base is
			// value plus change, the other side of the comparison. Either way newValue = numerator
			// - change, so a positive change means the value went down.
			if (colID == SIZE_DIF_COL) {
				change = element.getSizeChange();
				if (showingOld) {
					numerator = element.getSize();					
				}
				else{
					numerator = element.getSize() + element.getSizeChange();
				}
			} else if (colID == DUR_DIF_COL) {
				change = element.getDurationChange();
				if (showingOld) {
					numerator = element.getDuration();				
				}
				else{
					numerator = element.getDuration() + element.getDurationChange();
				}
			} else {
				return null;
			}
			// for those cases where change == 0, return null
			if (change == 0) {
				return null;
			}
			
			// With a zero base the percent stays "100" and up still follows the sign of change.
			// This also avoids dividing by zero.
			boolean zeroNumerator = (numerator == 0);//check for 0 case
			if(zeroNumerator) {
				percent = "100";
				up = (change > 0);
			}else{
				up = (change > 0);
				if (up){					
					// Both branches use the same formula: the sign comes from change, and integer
					// division truncates toward zero. For example, numerator 1000 and change 250
					// give -25000 / 1000 = -25, and newValue is 750. The 100L keeps the product in
					// long arithmetic.
					percent = NumberFormatter.formatAsPercentage(((-1) * (change * 100L)) / numerator);
				}else{
					// we want the positive change where the change number is negative
					percent = NumberFormatter.formatAsPercentage(((-1) * (change * 100L)) / numerator);
				}
			}

			long oldValue = numerator;
			long newValue = numerator - change;

			// generate values to return
			String value = getText(relative, verbose, up, colID, oldValue, newValue, percent);
			// getText returns "" only for a non-relative duration difference; relative text and
			// size text always return directly. So only the raw duration case reaches the code
			// below.
			if (!"".equals(value)) { //$NON-NLS-1$
				return value;
			}

			// only the raw duration difference remains at this point
			StringBuffer newVal;
			// The magnitude is formatted, and a '-' is added only when up, because up means the
			// value fell.
			newVal = DateUtil.toDurationString(Math.abs(change), 2, null);
			
			if (verbose) {
				if (up) {
					value = TextFactory.getText("WPEditorTableManager.durdown", new Object[] { //$NON-NLS-1$
									NumberUtil.formatDurationMillisAsSeconds(oldValue), 
									NumberUtil.formatDurationMillisAsSeconds(newValue),
									percent });
				} else {
					value = TextFactory
							.getText("WPEditorTableManager.durup", new Object[] { NumberUtil.formatDurationMillisAsSeconds(oldValue), NumberUtil.formatDurationMillisAsSeconds(newValue), percent }); //$NON-NLS-1$					
				}
			}
			else{
				if (up){ 
					newVal.insert(0, '-');
				}
				value = newVal.toString();
			}
			return value;
		}
	}

	/**
	 * Generate the text for an up or down difference, of relative size or
	 * percentage.
	 * @param relative
	 * 			size or % difference
	 * @param verbose
	 * 			size only or size ->size percent
	 * @param up
	 *            whether the value change is upwards.
	 * @param colID
	 *            the difference column the text is for.
	 * @param oldValue
	 * @param newValue
	 * @param percent
	 *            the percentage value of the difference.
	 * @return the string indicating the difference.
	 */
	private String getText(boolean relative, boolean verbose, boolean up, int colID, long oldValue, long newValue, String percent) {
		String newVal;
		if (relative) {
			if (verbose) {
				if (up) {
					if (colID == DUR_DIF_COL) {
						newVal = TextFactory.getText("WPEditorTableManager.durdown", new Object[] { //$NON-NLS-1$
										NumberUtil.formatDurationMillisAsSeconds(oldValue), 
										NumberUtil.formatDurationMillisAsSeconds(newValue), 
										percent });
					} else { // show size
						newVal = TextFactory.getText("WPEditorTableManager.sizedown", new Object[] { //$NON-NLS-1$
										NumberFormatter.formatLong(oldValue), 
										NumberFormatter.formatLong(newValue), 
										percent });
					}
				} else {
					if (colID == DUR_DIF_COL) {
						newVal = TextFactory.getText("WPEditorTableManager.durup", new Object[] { //$NON-NLS-1$
										NumberUtil.formatDurationMillisAsSeconds(oldValue), 
										NumberUtil.formatDurationMillisAsSeconds(newValue), 
										percent });
					} else { // show size
						newVal = TextFactory.getText("WPEditorTableManager.sizeup", new Object[] { //$NON-NLS-1$
										NumberFormatter.formatLong(oldValue), 
										NumberFormatter.formatLong(newValue), 
										percent });
					}
				}
			} else {
				// Non-verbose relative output is the bare percent string, with no old or new
				// values.
				newVal = percent;
			}
			return newVal;
		}
		// Size-only non-relative output is newValue - oldValue, which equals -change, so a drop
		// shows as negative.
		if (colID == SIZE_DIF_COL) {
			if (verbose) {
			if (up) {				
				// show size update
				newVal = TextFactory.getText("WPEditorTableManager.sizedown", //$NON-NLS-1$
								new Object[] { NumberFormatter.formatLong(oldValue), NumberFormatter.formatLong(newValue), percent });
			}
			else {
				newVal = TextFactory.getText("WPEditorTableManager.sizeup", //$NON-NLS-1$
						new Object[] { NumberFormatter.formatLong(oldValue), NumberFormatter.formatLong(newValue), percent });
			}
			}
			else{
				newVal = NumberFormatter.formatLong(newValue-oldValue);
			}
		} else {
			newVal = ""; //$NON-NLS-1$
		}
		return newVal;
	}

	/**
	 * Retrieve the TableComparator that is being used by the given column
	 * @param colID the column to get the comparator for.
	 * @return The TableComparator being used.
	 */
	public WPEditorTableComparator getColumnComparator(int colID) {
		// Column data is expected to be the WPEditorColumnListener for that column, or null when
		// none was set.
		Object data = _treeColumns[colID].getData();
		if (data == null) {
			return null;
		}
		WPEditorColumnListener listener = (WPEditorColumnListener) data;
		return listener.getComparator();
	}

	public Listener getColumnListener(int columnID) {
		// A new listener is created on each call and bound to the given column ID.
		return new WPEditorColumnListener(_editor, columnID);
	}

	public String getSettingsKey() {
		// The key has the form "repo:tc". setColumns appends ":" and the setting name to it.
		WPEditorInput input = (WPEditorInput)_editor.getEditorInput();
		return input.getRepoName()+":"+input.getTcName();
	}
	
	public void contentChanged() {
		_colManager.contentChanged();		
	}

	public IContentProvider getProvider() {
		return _editor.getProvider();
	}
}
