package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the storage and registration of Browsers used by WP.
 */
public class BrowserConfigurationManager {
	private MethodDispatcher _listener_manager = new MethodDispatcher(BrowserConfigurationChangeListener.class);
	protected BrowserConfigurationChangeListener _listener = (BrowserConfigurationChangeListener) MethodDispatcher.getImplementation(_listener_manager);

	private static final String BROWSER_LIST = "browsers.cfg";

	// lazily created on first use.
	private static BrowserConfigurationManager _instance;

	/**
	 * The first call loads the saved list or runs autodetection, and writes browsers.cfg.
	 */
	public static BrowserConfigurationManager getInstance() {
		if (_instance == null) {
			_instance = new BrowserConfigurationManager();
		}

		return _instance;
	}

	/** The list is synchronized so that individual accesses from different
	 * threads can't step on each other.  Compound mutations without a synch
	 * block are still not atomic.
	 */
	private final List<Browser> _browsers = Collections.synchronizedList(new ArrayList<Browser>());

	/** Prepare for a list of currently installed browsers, and the selected
	 * default Browser, by first attempting to read them in from .cfg file.  If
	 * that file doesn't exist (perhaps this is the first run), autodiscover.
	 */
	public BrowserConfigurationManager() {
		// The constructor is public, so every new instance reloads and rewrites browsers.cfg,
		// independently of getInstance.
		loadBrowsers();
	}

	/**
	 * If there is not currently a default browser selected, assign the
	 * "isDefault" flag to the system default browser, the browser named in the
	 * system properties, or else the first browser in the list.
	 */
	private boolean ensureDefaultBrowserAvailable() {
		// The fallback order is system default, then the name in SystemProperties, then the first
		// entry. Returns false only when the list is empty, and leaves the list untouched when a
		// default already exists.
		if (getDefaultBrowser() == null) {
			Browser browser = getSystemDefaultBrowser();
			if (browser != null) {
				browser.setIsDefault(true);
				return true;
			}

			browser = getBrowser(SystemProperties.getInstance().getBrowser());
			if (browser != null) {
				browser.setIsDefault(true);
			} else if (_browsers.isEmpty()) {
				// Nothing seems installed.
				return false;
			} else {
				_browsers.get(0).setIsDefault(true);
			}
		}
		return true;
	}

	/** Load the stored Browser configurations.  If the saved file doesn't exist
	 * or can't be read, do a search for all available browsers instead.
	 *
	 * @see Browser.mergeBrowsers()
	 */
	private void loadBrowsers() {
		File preferencesFile = new File(SystemProperties.getPreferencesFileLocation(), BROWSER_LIST);

		// attempt to read saved configuration file if it exists
		boolean success = false;
		if (preferencesFile.exists()) {
			try {
				List<Browser> savedBrowsers = (List<Browser>) SerializationUtils.deserialize(preferencesFile);
				// Merging into the empty list without replacement drops saved browsers whose
				// executable no longer exists, and keeps the first of any same-name entries.
				Browser.mergeBrowsers(_browsers, savedBrowsers, false);
				success = true;
			} catch (RuntimeException e) {
				Debug.log.out("BrowserConfigurationManager: configuration error reading saved browser list", e);
			} catch (ClassNotFoundException e) {
				Debug.log.out("Error reading saved browser list", e);
			} catch (IOException e) {
				Debug.log.out("Error reading saved browser list", e);
			}
		}

		// A missing file, or one that fails to read or holds unexpected content, falls back to
		// autodetection.
		if (success == false) {
			// Preferences file didn't exist, or we failed to load it for some other reason.
			autoDetect();
		} else {
			ensureDefaultBrowserAvailable();
		}
		// The file is written on every load, so it exists after the first run even if nothing was
		// found.
		saveBrowsers();
	}

	public void setDefaultBrowser(Browser b) {
		for (Browser browser : _browsers) {
			// This is an identity comparison, leaving at most one default browser, or none if b is
			// not in the list.
			browser.setIsDefault(browser == b);
		}
		saveBrowsers();
		_listener.browserConfigurationChanged();
	}

	public Browser getDefaultBrowser() {
		for (Browser browser : _browsers) {
			if (browser.getIsDefault()) {
				return browser;
			}
		}
		return null;
	}

	public Browser getSystemDefaultBrowser() {
		for (Browser browser : _browsers) {
			if (browser.isSystemDefault()) {
				return browser;
			}
		}
		return null;
	}

	public void saveBrowsers() {
		File preferencesFile = new File(SystemProperties.getPreferencesFileLocation(), BROWSER_LIST);
		try {
			SerializationUtils.serializeToFile(_browsers, preferencesFile);
		} catch (IOException e) {
			Debug.log.out(TextFactory.getText("console.BrowserConfigurationManager.save_error", e.getLocalizedMessage()));
		}
	}

	public void addBrowser(Browser b) {
		_browsers.add(b);
		saveBrowsers();
		_listener.browserConfigurationChanged();
	}

	/** Replace an existing Browser, found by name, with another one at the same
	 * position in the list.
	 *
	 * @param browserToEdit The replacement Browser.  If its name is empty, the
	 * existing Browser is removed without a replacement.
	 * @param nameToEdit The name of the Browser instance to remove and replace.
	 * @see addBrowser()
	 */
	public void updateBrowser(Browser browserToEdit, String nameToEdit) {
		boolean editingName = false;
		// An empty replacement name means the matched browser is deleted, not replaced.
		if (browserToEdit.getName().equals("")) {
			editingName = true;
		}

		// The replacement takes the removed browser's position. The file is saved and listeners
		// are notified even when no browser has nameToEdit.
		for (int i = 0; i < _browsers.size(); i++) {
			Browser br = _browsers.get(i);
			if (br.getName().equals(nameToEdit)) {
				int indexToEdit = _browsers.indexOf(br);
				_browsers.remove(indexToEdit);

				if (editingName == false) {
					_browsers.add(indexToEdit, browserToEdit);
				}

				saveBrowsers();
				_listener.browserConfigurationChanged();
				return;
			}
		}
		saveBrowsers();
		_listener.browserConfigurationChanged();
	}

	public void delete(Browser b) {
		if (_browsers.remove(b)) {
			saveBrowsers();
			_listener.browserConfigurationChanged();
		}
	}

	public int getNumberBrowsers() {
		return _browsers.size();
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public Browser getBrowser(int i) {
		try {
			return _browsers.get(i);
		} catch (Exception e) {
			return null;
		}
	}

	public Browser getBrowser(String name) {
		for (Browser b : _browsers) {
			if (b.getName().equals(name)) {
				return b;
			}
		}
		return null;
	}

	public void autoDetect() {
		List<Browser> detectedBrowsers = Browser.findInstalledBrowsers();
		// Replacing keeps the default flag of each replaced entry, because mergeBrowsers copies
		// it; a default is then assigned only if none exists.
		Browser.mergeBrowsers(_browsers, detectedBrowsers, true);

		ensureDefaultBrowserAvailable();
		saveBrowsers();
	}

	public void addBrowserConfigurationChangeListener(BrowserConfigurationChangeListener listener) {
		_listener_manager.addTarget(listener);
	}

	public void removeBrowserConfigurationChangeListener(BrowserConfigurationChangeListener listener) {
		_listener_manager.removeTarget(listener);
	}
}
