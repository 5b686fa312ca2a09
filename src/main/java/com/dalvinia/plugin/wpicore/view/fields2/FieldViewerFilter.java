/*
 * Decides which rows of a field tree viewer stay visible by combining three filters: per-column
 * regular expressions, one text pattern, and a set of field types. update copies the type settings
 * from the viewer's current customization into fields, and select reads them, so update must run
 * before select. Each check walks descendants through the viewer's content provider, so a parent
 * is kept whenever any descendant passes, which keeps the path down to a match visible.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerTextFilter;

public class FieldViewerFilter extends XViewerTextFilter{
	
	public FieldViewerFilter(FieldViewer viewer){
		super(viewer);
		_viewer = viewer;
	}
	
	public void update(){
		super.update();
		// A null type list becomes an empty array, so the length tests in select work on it.
		_types_to_show = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().getTypes();
		if (_types_to_show == null)
			_types_to_show = new FieldType[0];
		_filter_by_type = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().isFilterByType();
		_show_unparsed_bodies = _viewer.getFieldCustomizeMgr().getCurrentCustData().getFieldData().isShowUnparsedBodies();
	}
		
	public boolean select(Viewer viewer, Object parentElement, Object element){
		// Fast path: with no text pattern, no column patterns and no listed types, every element
		// is shown without walking the tree.
		if (textPattern == null && colIdToPattern.isEmpty() && _types_to_show.length == 0)
			return true;
		
		// Column patterns are applied first, so an element that fails them is hidden even if the
		// text pattern would match it.
		if (!shouldShowNodeForColumn(element))
			return false;
		
		// The type test applies only to FieldElement rows and only when at least one type is
		// listed; with an empty list the filter-by-type flag has no effect here.
		if (_types_to_show != null && _types_to_show.length > 0 &&
			element instanceof FieldElement &&
			!showFieldByType((FieldElement)element))
			return false;
		
		if (textPattern == null)
			return true;
		
		// The element is kept if any shown column of it, or of any descendant, contains a match
		// for the text pattern.
		for (XViewerColumn xvc : xViewer.getCustomizeMgr().getCurrentTableColumns()){
			if (xvc.isShow() && shouldShowNode(element, xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(xvc), textPattern))
				return true;
		}
		return false;
	}
	
	/**
	 * With type filtering on, an element passes if its field has any listed type. Otherwise, when
	 * unparsed bodies are shown, a childless MessageBody field passes. Otherwise it passes only if
	 * some descendant passes.
	 */
	private boolean showFieldByType(FieldElement element){
		if (!_filter_by_type)
			return true;
		for (FieldType type : _types_to_show)
			if (element.getField().isType(type))
				return true;
		FieldElement[] children = element.getChildren();
		if (_show_unparsed_bodies){
			if (children.length == 0 && element.getField().isType(FieldType.MessageBody))
				return true;
		}
		if (children == null || children.length == 0)
			return false;
		for (FieldElement elem : children){
			if (showFieldByType(elem))
				return true;
		}
		return false;
	}
	
	/**
	 * A passing descendant keeps this element. Otherwise every shown column that has a pattern
	 * must contain a match (find, not a whole-string match), and a column whose text is null is
	 * skipped rather than failing.
	 */
	private boolean shouldShowNodeForColumn(Object element){
		ITreeContentProvider contentProvider = (ITreeContentProvider) xViewer.getContentProvider();
		if(contentProvider.hasChildren(element)) {
			for(Object child : contentProvider.getChildren(element)) {
				if(shouldShowNodeForColumn(child))
					return true;
			}
		}
		
		for (String colId : xViewer.getCustomizeMgr().getColumnFilterData().getColIds()){
			XViewerColumn xViewerColumn = xViewer.getCustomizeMgr().getCurrentTableColumn(colId);
			if (xViewerColumn.isShow() && colIdToPattern.keySet().contains(xViewerColumn.getId())){
				String txt = xViewer.getColumnText(element, xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(xViewerColumn));
				if (txt != null){
					matcher = colIdToPattern.get(xViewerColumn.getId()).matcher(txt);
					boolean matches = matcher.find();
					if(!matches)
						return false;
				}
			}
		}
		return true;
	}

	private boolean shouldShowNode(Object element, int columnNum, Pattern pattern){
		ITreeContentProvider contentProvider = (ITreeContentProvider) xViewer.getContentProvider();
		if(contentProvider.hasChildren(element)) {
			for(Object child : contentProvider.getChildren(element)) {
				if(shouldShowNode(child, columnNum, pattern))
					return true;
			}
		}
		String txt = xViewer.getColumnText(element, columnNum);
    	if (txt != null && txt.length() > 0){
    		if (pattern.matcher(txt).find())
       			return true;
    	}
    	return false;
	}
	private FieldViewer _viewer;
	private boolean _filter_by_type;
	private FieldType[] _types_to_show;
	private boolean _show_unparsed_bodies;
}
