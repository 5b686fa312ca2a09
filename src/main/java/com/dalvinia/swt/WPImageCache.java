/*
 * Loads SWT images from a folder (by default the icons folder) of one fixed plugin bundle, and
 * keeps one Image per resolved URL so that repeated lookups share the same resource. Callers reach
 * it through the lazily created singleton. getImage and getImageDescriptor both turn a folder and
 * file name into a bundle URL, and fall back to a shared missing-image placeholder when nothing is
 * found. The cache creates images on demand and owns them: dispose releases every cached image and
 * the placeholder, and overrideImage swaps in a caller-supplied image, disposing the one it
 * replaces.
 */
package com.dalvinia.swt;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Utility class to cache images.
 */
public class WPImageCache {

	/**
	 * Set on the first getInstance call and never reset, so it stays the same object even after
	 * dispose.
	 */
	private static WPImageCache _instance = null;
	/**
	 * The placeholder descriptor and its image are filled in by the constructor and returned
	 * whenever a file cannot be found in the bundle; every such caller shares the one image, so
	 * callers must not dispose it themselves.
	 */
	private static ImageDescriptor _missingDesc = null;
	private static Image _missing = null;

	/**
	 * Keyed by the resolved bundle URL rather than by file name, so the same file reached through
	 * either getImage overload maps to one entry; an entry may hold a disposed image, which
	 * getImage rebuilds.
	 */
	private Map<URL, Image> _images = new HashMap<URL, Image>();

	/* Icon folder constants */
	public static final String ICON_PATH = "icons";

	/* Icon file name constants */
	public static final String BANDWIDTH_WIZARD = "BandwidthWizard.png";
	public static final String BEAUTIFY = "beautify.png";
	public static final String BINARY = "binary.gif";
	public static final String BROWSER = "browser.gif";
	public static final String BUTTON_ADD = "add_button.gif";
	public static final String BUTTON_ADD_DISABLED = "add_button-disabled.gif";
	public static final String BUTTON_DELETE = "delete_button.gif";
	public static final String BUTTON_DELETE_DISABLED = "delete_button-disabled.gif";
	public static final String CHANGED = "changed.gif";
	public static final String CHART = "chart.png";
	public static final String CHART_READONLY = "chart-readonly.png";
	public static final String CHART_DISABLED = "chart-disabled.png";
	public static final String COLLAPSE = "tree_collapse.gif";
	public static final String COLLAPSE_DISABLED = "tree_collapse-disabled.gif";
	public static final String COMPARE = "case_compare.gif";
	public static final String COMPARE_DISABLED = "case_compare-disabled.gif";
	public static final String COMPARE_EDITOR = "compare.gif";
	public static final String CONFIGURE = "configure.gif";
	public static final String CONFIGURE_DISABLED = "configure-disabled.gif";
	public static final String CONTENT = "ContentView.gif";
	public static final String CONTENT_AUTO = "content-show-auto.png";
	public static final String CONTENT_BOTH = "content-show-both.png";
	public static final String CONTENT_HEX = "content-hex-mode.gif";
	public static final String CONTENT_LEFT = "content-show-left.png";
	public static final String CONTENT_RIGHT = "content-show-right.png";
	public static final String COPY = "copy.gif";
	public static final String COPY_DISABLED = "copy-disabled.gif";
	public static final String CUT = "cut.gif";
	public static final String CUT_DISABLED = "cut-disabled.gif";
	public static final String DATASET = "dataset.gif";
	public static final String DATASET_READONLY = "dataset-readonly.gif";
	public static final String DEFAULT = "defaultProxy.gif";
	public static final String DELTA = "delta.png";
	public static final String DOWN = "down.gif";
	public static final String DOWN_ARROW = "downarrow.png";
	public static final String EDIT = "edit.gif";
	public static final String EDITION_SPLASH = "edition-splash.png";
	public static final String EMPTY = "empty.gif";
	public static final String ERROR = "error.gif";
	public static final String EXPAND = "tree_expand.gif";
	public static final String EXPAND_DISABLED = "tree_expand-disabled.gif";
	public static final String EXPORT = "export.gif";
	public static final String EXPORT_DISABLED = "export-disabled.gif";
	public static final String EXPORT_REQUEST = "export-request.gif";
	public static final String EXPORT_RESPONSE = "export-response.gif";
	public static final String EXTRACTOR = "extractor.gif";
	public static final String FAIL = "fail.gif";
	public static final String FIELDS_VIEW = "FieldsView.png";
	public static final String FILE_UPLOAD = "fileField.png";
	public static final String FILTER = "filter.gif";
	public static final String FILTER_DISABLED = "filter-disabled.gif";
	public static final String FIND = "find.gif";
	public static final String FOLDER_CLOSED = "folder_closed.gif";
	public static final String FOLDER_OPEN = "folder_open.gif";
	public static final String FORM_AND_QUERY = "paramAndField.png";
	public static final String FORM_FIELD = "formField.png";
	public static final String FORM_FIELD_MODIFIED = "formField-modified.png";
	public static final String FORWARD = "forward.gif";
	public static final String GARBAGE = "garbage_collect.png";
	public static final String GOAL_FAIL = "goalfail.gif";
	public static final String HEADERS = "HeadersView.png";
	public static final String HELP = "help.gif";
	public static final String HTML = "html.gif";
	public static final String IMPORT = "import.gif";
	public static final String LITE_SMALL_ICON = "LiteIcon-25x16.png";
	public static final String LITE_SMALL_ICON_READONLY = "LiteIcon-25x16-readonly.png";
	public static final String LOADTEST = "loadtest.gif";
	public static final String LOADTEST_READONLY = "loadtest-readonly.gif";
	public static final String LOADTEST_CONFIG = "loadtest-config.gif";
	public static final String LOADTEST_CONFIG_READONLY = "loadtest-config-readonly.gif";
	public static final String LOADTEST_HALT_NOW = "halt.png";
	public static final String LOADTEST_RUN = "run_loadtest.gif";
	public static final String LOADTEST_RUN_LARGE = "run_loadtest-large.gif";
	public static final String LOADTEST_RUN_LARGE_DISABLED = "run_loadtest-large-disabled.gif";
	public static final String LOCK = "lock.gif";
	public static final String LOGO_16 = "logo16.png";
	public static final String LOGO_32 = "logo32.png";
	public static final String NETWORK_ERROR = "networkError.gif";
	public static final String PART = "partField.png";
	public static final String PASS = "pass.gif";
	public static final String POST = "postField.png";
	public static final String PASTE = "paste.gif";
	public static final String PASTE_DISABLED = "paste-disabled.gif";
	public static final String PERCENT = "case_comp_percent.gif";
	public static final String PERCENT_DISABLED = "case_comp_percent-disabled.gif";
	public static final String PICTURE = "picture.gif";
	public static final String PLAY = "play.gif";
	public static final String PRINT = "print.gif";
	public static final String PRO_LITE_SMALL_ICON = "ProLiteIcon-25x16.png";
	public static final String PRO_SMALL_ICON = "ProIcon-25x16.png";
	public static final String PRO_SMALL_ICON_READONLY = "ProIcon-25x16-readonly.png";
	public static final String PRO_BANNER_MED = "ProBanner-54x44.png";
	public static final String PROPERTIES = "case_props.gif";
	public static final String PROPERTIES_DISABLED = "case_props-disabled.gif";
	public static final String QUERY_PARAM = "queryParam.png";
	public static final String RECORD = "record.gif";
	public static final String REDO = "redo.gif";
	public static final String REDO_DISABLED = "redo_disabled.gif";
	public static final String REFRESH = "refresh.gif";
	public static final String RENAME = "case_rename.gif";
	public static final String REPO_CLOSE = "repo_close.gif";
	public static final String REPO_CLOSE_DISABLED = "repo_close-disabled.gif";
	public static final String REPO_CREATE = "repo_create.gif";
	public static final String REPO_OPEN = "repo_open.gif";
	public static final String REPORT = "report.gif";
	public static final String REPORT_READONLY = "report-readonly.gif";
	public static final String REPOSITORY = "repository.gif";
	public static final String REPOSITORY_READONLY = "repository-readonly.gif";
	public static final String REVERT = "revert.gif";
	public static final String REVERT_DISABLED = "revert_disabled.gif";
	public static final String SAVE = "save.gif";
	public static final String SECURE = "secure.gif";
	public static final String SERVER = "ServersView.gif";
	public static final String SHOW_IN_EDITOR = "up_edit.gif";
	public static final String SHOW_IN_EDITOR_DISABLED = "up_edit-disabled.gif";
	public static final String SHOW_RAW = "show_raw.gif";
	public static final String SORT = "case_sort.gif";
	public static final String SORT_DISABLED = "case_sort-disabled.gif";
	public static final String STOP = "stop.gif";
	public static final String TESTCASE = "testcase.gif";
	public static final String TESTCASE_READONLY = "testcase-readonly.gif";
	public static final String TESTCASE_PRO = "testcase-pro.gif";
	public static final String TESTCASE_PRO_READONLY = "testcase-pro-readonly.gif";
	public static final String TESTCASE_EMPTY = "testcase-empty.gif";
	public static final String TEXT = "text.gif";
	public static final String TREE_FLAT = "tree_flat.gif";
	public static final String TREE_FULL = "tree_full.gif";
	public static final String TREE_ABBREV = "tree_abbreviated.gif";
	public static final String TRANSACTION_POST_PROCESSOR = "txn-processor.gif";
	public static final String UNDO = "undo.gif";
	public static final String UNDO_DISABLED = "undo_disabled.gif";
	public static final String UNLOCK = "unlock.gif";
	public static final String UNSORT = "unsort.gif";
	public static final String UNSORT_DISABLED = "unsort_disabled.gif";
	public static final String UP = "up.gif";
	public static final String UP_ARROW = "uparrow.png";
	public static final String VALIDATORS = "validators.gif";
	public static final String WINDOW_PROPS = "window-props.png";
	public static final String WINDOW_PROPS_HOVER = "window-props-highlight.png";
	public static final String XML_TAG = "xml-tag.gif";
	public static final String MAXIMIZE = "window-maximize.png";
	public static final String MAXIMIZE_HOVER = "window-maximize-highlight.png";
	public static final String RESTORE = "window-restore.png";
	public static final String RESTORE_HOVER = "window-restore-highlight.png";

	/**
	 * Private, so the placeholder image is created only when getInstance builds the single
	 * instance.
	 */
	private WPImageCache() {
		_missingDesc = ImageDescriptor.getMissingImageDescriptor();
		_missing = _missingDesc.createImage();
	}

	public static WPImageCache getInstance() {
		if (_instance == null) {
			_instance = new WPImageCache();
		}
		return _instance;
	}

	private URL getImageURL(String folder, String fileName) {
		// Joins folder and file with a slash, so ("icons", "copy.gif") becomes icons/copy.gif,
		// looked up inside the com.dalvinia.wpicore bundle; the result is null when the bundle has
		// no such entry.
		Path path = new Path(folder + '/' + fileName);
		return Platform.find(Platform.getBundle("com.dalvinia.wpicore"), path);
	}

	/**
	 * Resolves the file to a URL first, then reuses the cached image for that URL if it is still
	 * alive; otherwise it builds a new image from the URL and stores it, overwriting any dead
	 * entry.
	 */
	public Image getImage(String folder, String fileName) {
		URL imageURL = getImageURL(folder, fileName);
		if (imageURL == null) {
			// An unresolved file yields the shared placeholder and is never added to the map.
			return _missing;
		}
		Image image = _images.get(imageURL);
		// The isDisposed check means an image disposed elsewhere is not handed out again; the next
		// call rebuilds it in place.
		if (image != null && !image.isDisposed()) {
			return image;
		}
		Image newImage = ImageDescriptor.createFromURL(imageURL).createImage();
		_images.put(imageURL, newImage);
		return newImage;
	}

	/**
	 * Shortcut for files under ICON_PATH, the form meant for the name constants above, e.g.
	 * getImage(COPY) resolves icons/copy.gif.
	 */
	public Image getImage(String name) {
		return getImage(ICON_PATH, name);
	}

	/**
	 * Unlike getImage, nothing is cached here: each call returns a fresh descriptor, and the
	 * caller owns any image it creates from it.
	 */
	public ImageDescriptor getImageDescriptor(String folder, String fileName) {
		URL imageURL = getImageURL(folder, fileName);
		if (imageURL == null) {
			return _missingDesc;
		}
		return ImageDescriptor.createFromURL(imageURL);
	}

	public ImageDescriptor getImageDescriptor(String name) {
		return getImageDescriptor(ICON_PATH, name);
	}

	/**
	 * Package-private; it releases every image the cache holds, and the placeholder image as well.
	 * Clearing the map makes later getImage calls build new images instead of finding disposed
	 * ones.
	 */
	void dispose() {
		for (Image image : _images.values()) {
			if (image != null) {
				image.dispose();
			}
		}
		_images.clear();
		_missing.dispose();
	}

	/**
	 * Replaces the cached image for a file under ICON_PATH with one the caller supplies, which the
	 * cache then owns and disposes in dispose.
	 */
	public void overrideImage(String name, Image image) {
		URL imageURL = getImageURL(ICON_PATH, name);
		// The displaced image, if any, is disposed right away, so anything still holding it must
		// stop using it.
		Image prev = _images.put(imageURL, image);
		if (prev != null)
			prev.dispose();
	}
}
