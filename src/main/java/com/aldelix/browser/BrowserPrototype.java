package com.aldelix.browser;

import com.aldelix.util.TextFactory;

/**
 * Defines what non-changeable characteristics the different browser installations have
 * and is intended to be an enumeration of all prototype browsers known to the product.
 */
public class BrowserPrototype
{
    /**
     * Identity constants. Apart from identity, only the download URL tells them apart.
     */
    public static final BrowserPrototype INTERNET_EXPLORER = new BrowserPrototype();
    public static final BrowserPrototype GOOGLE_CHROME = new BrowserPrototype();
    public static final BrowserPrototype MOZILLA_FIREFOX = new BrowserPrototype();
    public static final BrowserPrototype APPLE_SAFARI = new BrowserPrototype();
    public static final BrowserPrototype DEFAULT_BROWSER = new BrowserPrototype();
    public static final BrowserPrototype DEFAULT_WEBDRIVER_BROWSER = new BrowserPrototype();

    /**
     * Stays null for prototypes given no link in the static block.
     */
    private String _download_url = null;

    static
    {
        GOOGLE_CHROME._download_url = TextFactory.getText( "google_chrome_download_link" );
        MOZILLA_FIREFOX._download_url = TextFactory.getText( "mozilla_firefox_download_link" );
        // The WebDriver default reuses the Chrome download link.
        DEFAULT_WEBDRIVER_BROWSER._download_url = TextFactory.getText( "google_chrome_download_link" );
    }

    public String getDownloadURL()
    {
        return _download_url;
    }
}
