/*
 * Holds a fixed list of combo items and the item to select first, returning both as given.
 */
package com.dalvinia.swt;

public class ComboData {
	private String []   _items;
	private String      _initialSelection;
	
	public ComboData(String[] list,String initialSelection) {
		_items            = list;
		_initialSelection = initialSelection;
	}
	
	public String[] getItems() {
		return _items;
	}
	public String   getSelection() {
		return _initialSelection;
	}
}
