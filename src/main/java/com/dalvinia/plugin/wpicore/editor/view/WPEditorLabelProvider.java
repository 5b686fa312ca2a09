/*
 * Supplies the text and icon for each cell of the editor's tree table, accepting tree nodes that
 * are plain strings, web pages, raw transactions or editor elements. Each call first runs
 * findTransactionInfo, which resolves the node into a transaction and a WPEditorElement and stores
 * both in instance fields that the rest of the call reads, so calls for different nodes must not
 * interleave. Cell text is also reported to the table manager to grow column widths. Difference
 * columns draw arrows only when the editor's provider is a WPEditorContentProvider, and the
 * comparator reuses getColumnText to sort rows.
 */
package com.dalvinia.plugin.wpicore.editor.view;

import com.aldelix.net.WebPage;
import com.aldelix.net.WebPageGrouper;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.StatusValidator;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.table.BaseTreeProvider;
import com.dalvinia.swt.text.NumberFormatter;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * The LabelProvider class for the Editor.
 * 
 * Specifies the labels all of the display classes in the editor
 *
 */

public class WPEditorLabelProvider implements ITableLabelProvider {
	
	/**
	 * Read once when the class loads; when set, icon lookups for columns 1 and 3 are logged.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("WPEditorLabelProvider.progress");
	
	private WPEditor _editor; 
	/**
	 * Transaction and element of the node being rendered; findTransactionInfo clears them and then
	 * overwrites them on every call.
	 */
	private HttpTransaction _txn;
	private WPEditorElement _item;
	private WPEditorTableManager _tableManager;	

	/**
	 * WPEditorLabelProvider
	 * 
	 * The constructor for the WPEditorLabelProvider
	 * 
	 * @param editor  The WPEditor that this provides labels for
	 */
	
	public WPEditorLabelProvider(WPEditor editor) {
		_editor = editor;
		// The table manager is captured once, so the editor must already have one when this
		// provider is built.
		_tableManager = _editor.getTableManager();
	}
	
	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	    _editor = null;
	    _item = null;
	    _tableManager = null;
	    _txn = null;
	}
	/**
	 * getColumnImage - returns the appropriate images for the cells in table
	 */
	
	public Image getColumnImage(Object element, int columnIndex) {
	    // String nodes carry the provider's message and have no icon.
	    if (element instanceof String) {
	        return null;
	    }
	    
	    findTransactionInfo(element);
	    // A non-null transaction means findTransactionInfo also set an element, so getItem is
	    // non-null below.
	    if (getTxn() == null) {
	        Debug.log.out("WPEditorLabelProvider.getColumnImage() - null transaction");
	        return null;
	    }
        
        HttpTransaction txn = getTxn();
	    // Locks the transaction while its fields are read for the cell.
	    synchronized (txn) {
	        switch (columnIndex) {
	            case 0 : {
	                return TransactionImageClassifier.getImage(txn);
	            }
	            case 1 :
	            case 3 : {
	                if (_debug_progress) {
	                    Debug.log.out("WPEditorLabelProvider.getColumnImage() - " + columnIndex);
	                }
	                /**
	                 * Here we look for goal failures on this item and, for a child node,
	                 * on its own children.
	                 */
	                if(getItem().getParent() != null) { // This is a child node
	                    /* the list of failures is only avaliable for the content provider */
	                    IContentProvider contentProvider = _editor.getProvider();
	                    // Failure lists are checked only when the editor's provider is a
	                    // WPEditorContentProvider; with any other provider a child node gets no
	                    // icon.
	                    if(!(contentProvider instanceof WPEditorContentProvider)) {
	                        return null;
	                    }
	                    if(_item.hasError(columnIndex)) {
	                        return WPImageCache.getInstance().getImage("goalfail.gif");
	                    }
	                    // If a child node has no failures of its own, it still shows the icon when
	                    // any of its children has one; the first match ends the scan.
	                    Object[] children = _item.getChildren();
	                    if(children != null) {
	                        for(int i=0; i < children.length; i++) {
	                            // Found a failure, just go with that. No sense searching more
	                            if(((WPEditorElement) children[i]).hasError(columnIndex)) {
	                                return WPImageCache.getInstance().getImage("goalfail.gif");
	                            }
	                        }
	                        return null;
	                    }
	                } else { // This is a parent
	                    // A node without a parent shows the icon only for its own failures and
	                    // skips the content-provider check.
	                    if(getItem().hasError(columnIndex)) {
	                        return WPImageCache.getInstance().getImage("goalfail.gif");
	                    }
	                }
	            
	                return null; 
	             
	            }
	            case 2 : {
	            	/* for the size difference column */
	            	Long diff = getItem().getSizeChange();
	            	// Null means no comparison and zero means no change; neither gets an arrow.
	            	if ( diff == null ) {
	            		return null;
	            	} else if (diff == 0) {
	            		return null;
	            	}
	            	
	            	IContentProvider contentProvider = _editor.getProvider();
	            	long size = (long)diff;
	            	// Zero was already excluded, so both branches give up.gif for a negative
	            	// change and down.gif for a positive one. For example, a diff of -300 gives
	            	// up.gif whether viewingOldest is true or false.
	            	if ( contentProvider instanceof WPEditorContentProvider ) {
	            		// Get the boolean to see if the compare element is younger or older than the current selection
	            		boolean viewingOldest = ((WPEditorContentProvider)contentProvider).getViewingOldest();
	            		
	            		if ( viewingOldest == false ) {
		            		if ( size < 0 ) {
		                		return WPImageCache.getInstance().getImage("up.gif");
		                	} else {
		                		return WPImageCache.getInstance().getImage("down.gif");
		                	}
	            		} else {
		            		if ( size > 0 ) {
		                		return WPImageCache.getInstance().getImage("down.gif");
		                	} else {
		                		return WPImageCache.getInstance().getImage("up.gif");
		                	}
	            		}
	            	} else {
	            		return null;
	            	}
	            	
	            }

	            case 4 : {
	            	/* for the duration difference column */
	            	Long diff = getItem().getDurationChange();
	            	if ( diff == null ) {
	            		return null;
	            	} else if (diff == 0) {
	            		return null;
	            	}
	            	
	            	IContentProvider contentProvider = _editor.getProvider();
	            	long duration = (long)diff;
	            	// Same sign-to-arrow mapping as the size column: negative gives up.gif,
	            	// positive gives down.gif, and a provider of another type gives no arrow.
	            	if ( contentProvider instanceof WPEditorContentProvider ) {
	            		// Get the boolean to see if the compare element is younger or older than the current selection
	            		boolean viewingOldest = ((WPEditorContentProvider)contentProvider).getViewingOldest();
	            		
	            		if ( viewingOldest == false ) {
		            		if ( duration < 0 ) {
		                		return WPImageCache.getInstance().getImage("up.gif");
		                	} else {
		                		return WPImageCache.getInstance().getImage("down.gif");
		                	}
	            		} else {
		            		if ( duration > 0 ) {
		                		return WPImageCache.getInstance().getImage("down.gif");
		                	} else {
		                		return WPImageCache.getInstance().getImage("up.gif");
		                	}
	            		}
	            	} else {
	            		return null;
	            	}
	            }
	            // The goal and delay columns have no icons.
	            case 5 : {
	                return null;
	            }
	            case 6 : {
	                return null;
	            }
	            case 7 : {
	                
	            	WPEditorElement item = getItem();
	                // The status marker appears only while the table shows differences and the
	                // element has both a compare status and a compare transaction.
	                if(_tableManager.isShowingDifference()) {
	                    // Without a compare status there is nothing to mark
	                    if(item.getCompareStatus() == null) {
	                        return null;
	                    } else {
	                        StatusValidator statusValidator = new StatusValidator();
	                        if (item.getCompareTxn() == null) {
	                            return null;
	                        }
	                        // StatusValidator checks this transaction against the compare
	                        // transaction's response, and a non-null result marks the row with
	                        // delta.png.
	                        if ( statusValidator.validate( item.getTransaction(), null, item.getCompareTxn().getResponse()) != null ) {
	                            return WPImageCache.getInstance().getImage("delta.png");
	                        }
	                    }
	                }
	                
	                return null;
	            }
	            case 8 : {
	                String imageKey = "empty.gif";
	                // Secure transactions get secure.gif and all others get empty.gif.
	                if ( txn.isSecure() ) {
	    				imageKey = "secure.gif";
	    			}

	    			return WPImageCache.getInstance().getImage(imageKey);
	            }
	        }
            // A column index outside 0 to 8 has no image.
            return null;
        }
	}
	
	/**
	 * Gets the text for the appropriate column
	 */
	
	public String getColumnText(Object element, int columnIndex) {
	    // Display calls get formatted numbers; the comparator asks for unformatted size text so
	    // that it can parse it.
	    return getColumnText(element, columnIndex, true);
	}
	
	public String getColumnText(Object element, int columnIndex, boolean formatted) {
	    String value = null;
	    String number;
	    
	    // A String node is the provider's message, shown only in the provider's text column with
	    // the other cells blank; the table manager's provider is cast to BaseTreeProvider here.
	    if(element instanceof String) {
	        /* The string is the provider's message. */
        
	        BaseTreeProvider provider = (BaseTreeProvider) _tableManager.getProvider();
	        if(columnIndex == provider.getTextColumn()) {
	            return provider.getMessage();
	        } else {
	            return "";
	        }
	    }
	    
	   
	    findTransactionInfo(element);
	    // Returning null here also skips the column-width update.
	    if (getTxn() == null) {
	        Debug.log.out("WPEditorLabelProvider.getColumnImage() - null transaction");
	        return null;
	    }
        
        HttpTransaction txn = getTxn();
	    synchronized (txn) {
            switch (columnIndex) {
                case 0 : {
                    // Page or object?
                    if ( WebPageGrouper.isRedirection(txn.getResponse()) ) {
                        // Redirect responses show a fixed localized label instead of the element's
                        // title.
                        value = TextFactory.getText("Forward");
                    } else {
                    	value = getItem().getTitle();
                    }
                    break;
                }
                case 1 : {
                	long size = getItem().getSize();
                	
                	// An unknown size returns early, so no column width is recorded for it.
                	if (size == WPEditorElement.SIZE_UNKNOWN) {
                	    return "";
                	} else {
                    	// The unformatted text is plain Long.toString, for example 12345, so it
                    	// can be parsed back.
                    	if(formatted) {
                    	    number = NumberFormatter.formatLong(size);
                	    } else {
                	        number = Long.toString(size);
                	    }
                	
                    	value = number;
                	}
                    break;
                }
                case 2 : {
                	/* for the size difference column */
                	Long diff = getItem().getSizeChange();
                	if ( diff == null ) {
                		value = "";
                	} else if (diff == 0) {
                		value = "";
                	} else {
                		
                	    // The cell shows the difference in the table manager's current mode, and
                	    // the text for the other mode also registers a width, so the column is
                	    // sized for both percentage and absolute text.
                	    value = _tableManager.getDifferenceText(getItem(), columnIndex, _tableManager.isPercentage(), false);
                	    String secondaryValue = _tableManager.getDifferenceText(getItem(), columnIndex, !_tableManager.isPercentage(), false);
                	    
                	    _tableManager.addColSize(columnIndex,  secondaryValue.length());
                	}
                	break;
                }
                case 3 : {
                	long duration = getItem().getDuration();
                	if (duration == WPEditorElement.DURATION_UNKNOWN) {
                	    return "";
                	} else {
                    	// Durations are formatted by DateUtil with 2 as the second argument; the
                    	// comparator later strips ':' and '.' from this text before sorting.
                    	value = DateUtil.toDurationString(duration, 2);
                	}
                    break;
                }
                case 4 : {
                	/* for the duration difference column */
                	Long diff = getItem().getDurationChange();
                	if ( diff == null ) {
                		value = "";
                	} else if (diff == 0) {
                		value = "";
                	} else {
                	    value = _tableManager.getDifferenceText(getItem(), columnIndex, _tableManager.isPercentage(), false);
                	    String secondaryValue = _tableManager.getDifferenceText(getItem(), columnIndex, !_tableManager.isPercentage(), false);
                	    
                	    // Add 2 to the labels length to account for the + - on the change
                	    _tableManager.addColSize(columnIndex,  secondaryValue.length() + 2);
                	}
                	break;
                }
                case 5 : {
                    int goal = getItem().getDurationGoal();
                    // A goal of zero is shown blank.
                    if (goal == 0) {
                        value = "";
                    } else {
                        value = DateUtil.toDurationString(goal,2);
                    }
                    break;
                }
                case 6 : { 
                    value = getItem().getDelay();
                    break;
                }
                case 7 : {
                	// The status Integer from the constructor or from setStatus is printed as a
                	// number, which the comparator parses back.
                	value = getItem().getStatus().toString();
                    break;
                }
                case 8 : { 
                    value = getItem().getUrl();
                    break;
                }
                default : {
                    return "";
                }
            }
            // Each non-null value widens its column through the table manager by its length plus
            // one.
            if(value != null) {
                _tableManager.addColSize(columnIndex, value.length()+1);
            }
            return value;
	    }
	}
	
	public boolean isLabelProperty(Object element, String property) {
		
	    // Changes to image and to text both require the cell to be relabeled; other properties do
	    // not.
	    if (property.equals("image")) {
	        return true;
	    }
		
		if (property.equals("text")) {
		    return true;
		}
		
		return false;
	}
	
	public void removeListener(ILabelProviderListener listener) {
	}
	    

	/**
	 * Resolves a tree node into the transaction and element that the column methods read. A
	 * WebPage uses its page transaction wrapped in a new WebPageElement, a raw HttpTransaction
	 * gets a new TransactionElement, and an existing WPEditorElement is used as it is; anything
	 * else leaves both fields null.
	 */
	private void findTransactionInfo(Object treeElement) {
	   
	    HttpTransaction txn;
	    WPEditorElement itemData = null;
	   
	    if (treeElement instanceof String) {
	        return;
	    }
        
        synchronized (treeElement) {
            // Clearing first means that a node which cannot be resolved leaves both fields null,
            // not holding the previous node's values.
            setInfo(null, null);
            WebPage wp;
            if (treeElement instanceof WebPage) {
                wp = (WebPage) treeElement;
                int pageTxnIndex = wp.findPageTransaction();
                // A negative index means the page has no page transaction, so the fields stay null
                // and the caller returns null.
                if (pageTxnIndex >= 0) {
                    // We have a transaction
                    txn = wp.getTransaction(pageTxnIndex);
                    if (txn != null) {
                        itemData = new WebPageElement(_editor, _editor.getDisplayedTestcase(), txn, wp);
                    }
                    setInfo(txn, itemData);
                } else {
                    Debug.log.out("WPEditorLabelProvider.findTransactionInfo() - unable to find page transaction");
                }
            } else if (treeElement instanceof HttpTransaction) {
                txn = (HttpTransaction) treeElement;
                itemData = new TransactionElement(_editor.getDisplayedTestcase(), txn, null, null);
                setInfo(txn, itemData);
            } else if (treeElement instanceof WPEditorElement) {
                WPEditorElement item = (WPEditorElement) treeElement;
                txn = item.getTransaction();
                setInfo(txn, item);
            } else {
                Debug.log.out("WPEditorLabelProvider.findTransactionInfo() - invalid object " 
                                + treeElement.getClass().toString());
            }
        }
    }

    private void setInfo(HttpTransaction txn, WPEditorElement item) {
        _txn = txn;
        _item = item;
    }

    private HttpTransaction getTxn() {
        return _txn;
    }

    private WPEditorElement getItem() {
        return _item;
    }
	
}
