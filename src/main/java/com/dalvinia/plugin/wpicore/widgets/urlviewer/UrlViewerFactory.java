/*
 * Named factories for the URL viewer kinds: each constant is an anonymous subclass that builds one
 * viewer type in a given parent and style.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.util.TextFactory;

import org.eclipse.swt.widgets.Composite;

public abstract class UrlViewerFactory {
	private final String _name;
	
	protected UrlViewerFactory(String name) {
		// The name goes through TextFactory once, at construction, and getName returns that
		// result.
		_name = TextFactory.getText(name);
	}
	
	public abstract UrlViewer createViewer(Composite parent, int style);
	
	public String getName() {
		return _name;
	}
	
	
	/**
	 * Explore: the grouped URL tree with its test-case list.
	 */
	public static final UrlViewerFactory	URL_GROUP_TREE = new UrlViewerFactory("Explore") {

		@Override
		public UrlViewer createViewer(Composite parent, int style) {
			return new UrlGroupTree(parent, style);
		}
		
	};
	
	public static final UrlViewerFactory RECORDED_ORDER = new UrlViewerFactory("Recorded_Order") {
		
		@Override
		public UrlViewer createViewer(Composite parent, int style) {
			return new OrderedUrlTree(parent, style);
		}
		
		};
		
	public static final UrlViewerFactory FLAT_LIST = new UrlViewerFactory("Flat") {
		
		@Override
		public UrlViewer createViewer(Composite parent, int style) {
			return new FlatUrlViewer(parent, style);
		}
		
		};
		
}
