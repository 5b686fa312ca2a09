/*
 * Describes which browser a test needs, identified only by its BrowserType. Two specifications
 * with the same type are equal and satisfy each other. The class also offers a lookup of a
 * matching configured Browser and the list of specifications offered to the user, which depends on
 * a system property.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BrowserSpecification implements Serializable
{
    public BrowserSpecification(Browser browser)
    {
        _type = browser.getType();
    }
        
    public BrowserSpecification(BrowserType type)
    {
        _type = type;
    }
    
    public BrowserType getType()
    {
        return _type;
    }

    /**
     * Walks the configured browsers in order and returns the first whose non-null type matches, or
     * null when none match.
     */
    public Browser findSpecifiedBrowser()
    {
        for (Browser browser : BrowserConfigurationManager.getInstance().getBrowsers())
        {
            if (browser.getType() != null &&
                browser.getType().equals(_type))
            {
                return browser;
            }
        }
        return null;
    }
    
    /**
     * Return a short description of the browser specification, typically just the browser name.
     * @return a description of the browser specification
     */
    public String getDescription()
    {
        return _type.getDescription();
    }
    
    /**
     * Compares only the type, so any specification of the same browser type is acceptable.
     */
    public boolean isSatisfiedBy(BrowserSpecification supplied)
    {
        return (_type.equals(supplied._type)); // check other fields when added...
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof BrowserSpecification))
        {
            return false;
        }
        BrowserSpecification spec = (BrowserSpecification) other;
        return _type.equals(spec._type);
    }

    @Override
    public int hashCode()
    {
        // Mixes the type's hash with the runtime class's hash, so equal specifications of the same
        // class hash alike.
        return _type.hashCode() ^ (this.getClass().hashCode());
    }

    private final BrowserType _type;

    private static final long serialVersionUID = 4289908260317523921L;
    
    /**
     * Return a list of browser specifications that are currently available to the user.
     * @return all browser specifications that are currently available
     */
    public static List<BrowserSpecification> getAvailableBrowserSpecifications()
    {
        List<BrowserSpecification> browser_specifications = new ArrayList<>();
        // When all real browsers are enabled, the list has one entry per BrowserType value;
        // otherwise it holds only Chrome.
        if (SystemProperties.getInstance().enableAllRealBrowsers())
        {
            for (BrowserType browser_type : BrowserType.values())
            {
                browser_specifications.add(new BrowserSpecification(browser_type));
            }
            return browser_specifications;
        }
        else
        {
            browser_specifications.add(new BrowserSpecification(BrowserType.Chrome));
        }
        return browser_specifications;
    }
}
