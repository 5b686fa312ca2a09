/*
 * Wraps one MSHTML DOM node as a node in the Eclipse structure-compare tree, so that two rendered
 * pages can be diffed element by element. The constructor reads the node's name and type and a
 * matching key up front. Children are wrapped lazily the first time they are requested, and each
 * set of siblings shares one counter, which supplies keys for nodes that have no HTML id. equals
 * and hashCode use the type, name and key, and the compare framework pairs nodes across the two
 * sides by them. Attribute and content reads run synchronously on a UI thread, and dispose
 * releases the whole subtree on the workbench display thread.
 */
package com.dalvinia.coreole.compare;

import com.aldelix.util.Debug;
import com.dalvinia.com.ComException;
import com.dalvinia.coreole.OleTools;
import com.dalvinia.coreole.automation.mshtml.HTMLAttributeCollection;
import com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute;
import com.dalvinia.coreole.automation.mshtml.HTMLDOMChildrenCollection;
import com.dalvinia.coreole.automation.mshtml.HTMLDOMNode;
import com.dalvinia.coreole.automation.mshtml.HTMLDOMTextNode;
import com.dalvinia.coreole.automation.mshtml.HTMLElement;
import com.dalvinia.coreole.automation.mshtml.HTMLImgElement;
import com.dalvinia.coreole.automation.mshtml.HTMLInputTextElement;
import com.dalvinia.coreole.automation.mshtml.HTMLTable;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.plugin.wpicore.utils.LazyUIObject;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Counter;
import com.dalvinia.util.SimpleCallable;
import com.dalvinia.util.Utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IDisposable;

class DOMNodeWrapper implements IDisposable, IStructureComparator, ITypedElement {
	final HTMLDOMNode _node;
	/**
	 * Holds the child wrappers once built. internalDispose reads them with peek rather than get,
	 * and disposeAll accepts null, so disposing a node never forces its children to be built.
	 */
	final LazyUIObject<DOMNodeWrapper[]> _children;
	final String _node_name;
	final int _node_type;
	private final Display _display;
	/**
	 * Holds the node's HTML id when it has one. Otherwise it holds the value the shared sibling
	 * counter gives for this node name, or null when no counter was passed in.
	 */
	private final Object _unique_key;
	
	public DOMNodeWrapper(HTMLDOMNode node, Counter<? super String> key_counter) throws ComException {
		Assert.isNotNull(node);
		
		this._node = node;
		this._node_name = node.getNodeName();
		this._node_type = node.getNodeType();
		// Display.getCurrent() is the display of the constructing thread, or null off a UI thread.
		// getSpecifiedAttributes later runs its COM calls on this display.
		this._display = Display.getCurrent();
		
		// The id takes precedence over the counter, so an element with an id is paired by that id
		// wherever it sits among its siblings.
		Object uniq_key = getHtmlId();
		if (null == uniq_key && null != key_counter) {
			uniq_key = key_counter.count(this._node_name);
		}
		this._unique_key = uniq_key;
		
		// Runs on the first get call. Any failure is logged and turned into an empty child list,
		// so one unreadable subtree does not break the whole tree.
		this._children = new LazyUIObject<DOMNodeWrapper[]>(new SimpleCallable<DOMNodeWrapper[]>() {
			@Override
			public DOMNodeWrapper[] call() {
				try {
					HTMLDOMChildrenCollection childList = _node.getChildNodes();
					if (childList == null)
						return NO_CHILDREN;
					
					try {
						int num_children = childList.getLength();
						if (0 == num_children) {
							return NO_CHILDREN;
						}
						
						// A fresh counter is made per parent, so keys restart for each sibling
						// list and stay comparable between matching parents in the two trees.
						Counter<String> counter = new Counter<String>();
						
						DOMNodeWrapper[] childNodes = new DOMNodeWrapper[num_children];
						for(int ii=0; ii < num_children; ++ii) {
							try {
								childNodes[ii] = new DOMNodeWrapper(childList.item(ii), counter);
							} catch (Exception e) {
								// Slot ii was never filled, so the pre-decrement starts at ii-1
								// and releases only the wrappers already built. The rethrow
								// reaches the outer catch, which logs it and returns NO_CHILDREN.
								while (--ii >= 0) {
									childNodes[ii].internalDispose();
								}
								throw e;
							}
						}
						
						// if the only child is a text node, skip the child.
						if (childNodes.length == 1 && childNodes[0]._node_type == 3) {
							// The parent's outer HTML still contains the text, so dropping the
							// lone child loses no content.
							disposeAll(childNodes);
							return NO_CHILDREN;
						}
						
						return childNodes;
					} finally {
						// Runs on every path, including the early return and the rethrow, so the
						// COM collection is always released.
						childList.dispose();
					}
				} catch (Exception e) {
					Debug.log.out("DOMNodeWrapper.children.call() - error collecting children:", e);
					return NO_CHILDREN;
				}
			}
		});
	}
	
	@Override
	public Object[] getChildren() {
		// Returns a copy, so callers cannot alter the cached array.
		return _children.get().clone();
	}
	
	/**
	 * Releases, on the calling thread, any children already built and then the COM node. dispose()
	 * wraps this same work in runOleTask.
	 */
	void internalDispose() {
		disposeAll(_children.peek());
		_node.dispose();
	}
	
	@Override
	public void dispose() {
		// Blocks until the release has finished on the workbench display thread.
		runOleTask(new Runnable() {
			@Override
			public void run() {
				internalDispose();
			}
		});
	}

	/**
	 * Null input is allowed because peek can return it. A runtime failure on one node is logged,
	 * and the remaining nodes are still released.
	 */
	static void disposeAll(DOMNodeWrapper[] node_array) {
		if (null == node_array)
			return;
		
		for (DOMNodeWrapper node: node_array) {
			try {
				node.internalDispose();
			} catch (RuntimeException e) {
				Debug.log.out("DomNodeWrapper.disposeAll() - caught exception", e);
			}
		}
	}

	private void runOleTask(Runnable task) {
		IWorkbench wb = PlatformUI.getWorkbench();
		Display display = wb.getDisplay();
		
		// SWT's syncExec blocks the caller until the task has run on the UI thread; when called
		// from that thread, it runs the task directly.
		display.syncExec(task);
	}

	@Override
	public String getType() {
		return "txt";
	}
	
	@Override
	public String getName() {
		// Attributes come out in collection order. For example, with node type 1, name DIV and
		// attributes id=a and one whose value is null, the label is <DIV id="a" and then the bare
		// name of the second attribute, followed by >.
		Map<String, ?> attr_map = getSpecifiedAttributes();
		
		StringBuilder buf = new StringBuilder(80);
		if (_node_type == 1)
			buf.append('<');
		
		buf.append(_node_name);
		
		for(Map.Entry<String, ?> entry : attr_map.entrySet()) {
			buf.append(' ');
			buf.append(entry.getKey());
			Object value = entry.getValue();
			if (null == value)
				continue;
			
			// FIXME: escape the value...
			buf.append("=\"");
			buf.append(value);
			buf.append('"');
		}

		if (_node_type == 1)
			buf.append('>');
		return buf.toString();
	}

	@Override
	public Image getImage() {
		WPImageCache cache = WPImageCache.getInstance();
		
		try {
			// Each attemptCast gives a cast wrapper or null. The wrapper is released at once
			// because only the type check is needed. The first match picks the icon; no match, or
			// a COM error, gives the default tag icon.
			HTMLImgElement img_element = HTMLImgElement.attemptCast(_node);
			if (null != img_element) {
				img_element.dispose();
				return cache.getImage("picture.gif");
			}
			
			HTMLTable table_element = HTMLTable.attemptCast(_node);
			if (null != table_element) {
				table_element.dispose();
				return cache.getImage("dataset.gif");
			}
			
			HTMLDOMTextNode text_element = HTMLDOMTextNode.attemptCast(_node);
			if (null != text_element) {
				text_element.dispose();
				return cache.getImage("text.gif");
			}
			
			HTMLInputTextElement input_element = HTMLInputTextElement.attemptCast(_node);
			if (null != input_element) {
				input_element.dispose();
				return cache.getImage("formField.png");
			}
		} catch (ComException e) {
			// ignore ComExceptions while fetching the node type... render some default image.
			Debug.log.out("DOMNodeWrapper - error examining element type: ", e);
		}

		return cache.getImage("xml-tag.gif");
	}

	public String getContentString() {
		// Runs on a UI thread through CoreThreadUtils. Elements yield their outer HTML and other
		// nodes their node value as text. The result is null if neither is available or a COM call
		// fails. DomStructureCreator.getContents returns this string.
		String content_string = CoreThreadUtils.syncExec(new SimpleCallable<String>() {
			@Override
			public String call() {
				try {
					HTMLElement element = getHTMLElement();
					if (element != null) {
						try {
							return element.getOuterHTML();
						} finally {
							element.dispose();
						}
					}

					Variant node_value = _node.getNodeValue();
					if (node_value != null) {
						try {
							Object value_obj = OleTools.getJavaValue(node_value);
							if (value_obj != null)
								return value_obj.toString();
						} finally {
							node_value.dispose();
						}
					}
				} catch (ComException e) {
					Debug.log.out("DOMNodeWrapper.getContents().call(): error loading contents", e);
				}
				return null;
			}
		});
		
		return content_string;
	}
	
	/**
	 * A non-element node or a COM failure gives null, and the constructor then falls back to the
	 * sibling counter.
	 */
	private String getHtmlId() {
		try {
			HTMLElement element = getHTMLElement();
			if (null == element)
				return null;
			
			try {
				return element.getId();
			} finally {
				element.dispose();
			}
		} catch (ComException e) {
			Debug.log.out("DOMNodeWrapper.getId() - unable to access HTML Element ID", e);
			return null;
		}
	}
	
	Map<String, ?> getSpecifiedAttributes() {
		// Runs on the display captured in the constructor.
		Map<String, ?> attr_map = CoreThreadUtils.syncExec(_display, new SimpleCallable<Map<String,?>>() {
			@Override
			public Map<String, ?> call() {
				try {
					HTMLAttributeCollection attribute_col = _node.getAttributes();
					if (null == attribute_col)
						return Collections.emptyMap();

					try {
					int len = attribute_col.getLength();
					// LinkedHashMap keeps the collection order. If a name repeats, the later value
					// replaces the earlier one but keeps the first position.
					Map<String, Object> map = new LinkedHashMap<String, Object>(len + 10);
					for(int ii=0; ii < len; ++ii) {
						HTMLDOMAttribute attr_node = attribute_col.item(ii);
						if (null == attr_node)
							continue;
						
						try {
							// Only write attributes that are explicitly specified
							if (!attr_node.getSpecified())
								continue;
							
							String name = attr_node.getNodeName();
							Object value = attr_node.getValue();
							
							map.put(name, value);
						} finally {
							// Each attribute wrapper is released, including the unspecified ones
							// that were skipped.
							attr_node.dispose();
						}
					}
					
					return map;
					} finally {
						attribute_col.dispose();
					}
				} catch (ComException e) {
					Debug.log.out("DOMNodeWrapper.getSpecifiedAttributes() - unable to access attributes", e);
					return Collections.emptyMap();
				}
			}
		});
		
		return attr_map;
	}

	/**
	 * @return the wrapped node as an HTMLElement, if it derives from HTMLElement. Otherwise null.
	 */
	HTMLElement getHTMLElement() throws ComException {
		return HTMLElement.attemptCast(_node);
	}
	
	/**
	 * Comparison equality is based on a node-type, its node-name, and its unique key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof DOMNodeWrapper))
			return false;
		
		DOMNodeWrapper other = (DOMNodeWrapper) obj;
		
		// Type and name must match before keys are compared. Two id-less roots both hold a null
		// key, so they compare equal.
		if (_node_type != other._node_type || !Utils.equal(_node_name, other._node_name))
			return false;
		
		// if attributes decide to participate - they need to be deep comparisons, and they need to consider order.
		return Utils.equal(_unique_key, other._unique_key);
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals, plus the constant class-name hash. For example, type 1
		// rotated left by 17 bits adds 131072 to the name hash before the XOR.
		return     ((this.getClass().getName().hashCode())
			     ^ (_node_name.hashCode() + Integer.rotateLeft(_node_type, 17)))
			     + (Utils.lookupHash(_unique_key));
	}
	
	/**
	 * Shared empty result. getChildren hands out a clone of it.
	 */
	static final DOMNodeWrapper[] NO_CHILDREN = new DOMNodeWrapper[0];

}
