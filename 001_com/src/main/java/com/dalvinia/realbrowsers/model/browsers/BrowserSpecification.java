/*
 * Describes a requested browser purely by its BrowserType: equals, hashCode and isSatisfiedBy all
 * compare only the type, and findSpecifiedBrowser maps the request onto a configured Browser.
 * getAvailableBrowserSpecifications lists what may be requested, either every type or Chrome alone
 * depending on a system property.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BrowserSpecification implements Serializable {
    
    public BrowserSpecification(Browser browser) {
        _type = browser.getType();
    }
    
    public BrowserSpecification(BrowserType type) {
        _type = type;
    }
    
    public BrowserType getType() {
        return _type;
    }
    
    /**
     * Returns the first configured browser whose type matches, skipping entries with no type, or
     * null when none matches.
     */
    public Browser findSpecifiedBrowser() {
        BrowserConfigurationManager manager = BrowserConfigurationManager.getInstance();
        // try to find a specific instance of the browser being requested
        for (Browser browser : manager.getBrowsers()) {
            if (browser.getType() != null && browser.getType().equals(_type)) {
                return browser;
            }
        }
        return null;

    }
    
    public String getDescription() {
        return _type.getDescription();
    }
    
    public boolean isSatisfiedBy(BrowserSpecification spec) {
        return _type.equals(spec._type);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BrowserSpecification)) {
            return false;
        }
        BrowserSpecification that = (BrowserSpecification)obj;
        
        return this._type.equals(that._type);
    }

    @Override
    public int hashCode() {
        // Depends only on the type, so specifications that are equal always hash alike.
        return _type.hashCode() ^ getClass().hashCode();
    }

    public static List<BrowserSpecification> getAvailableBrowserSpecifications() {
        List<BrowserSpecification> list = new ArrayList<BrowserSpecification>();
        // Without the enable-all setting only Chrome is offered; with it, one specification per
        // BrowserType value, in declaration order.
        if (SystemProperties.getInstance().enableAllRealBrowsers()) {
            for (BrowserType type : BrowserType.values()) {
                list.add(new BrowserSpecification(type));
            }
        } else {
            list.add(new BrowserSpecification(BrowserType.Chrome));
        }
        return list;
    }
        
    private final BrowserType _type;

    private static final long serialVersionUID = 4289908260317523921L;

}
