/*
 * Lists the supported browser kinds, each with a display description and a flag for load-testing
 * support; Chrome is the only type with that flag set.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.TextFactory;

import java.io.Serializable;

public enum BrowserType implements Serializable {
        
    InternetExplorer("Internet Explorer", false), Firefox(false), Chrome(true), PhantomJS(TextFactory.getText("Headless"));
    
    BrowserType(String description) {
        _description = description;
        _load_test = false;
    }
    
    BrowserType(boolean load_test) {
        _load_test = load_test;
    }
    
    BrowserType(String description, boolean load_test) {
        _description = description;
        _load_test = load_test;
    }
    
    /**
     * Types built without a description, Firefox and Chrome, fall back to the constant's name.
     */
    public String getDescription() {
        if (_description == null) {
            return this.name();
        }
        return _description;
    }
    
    public boolean isLoadTestingSupported() {
        return _load_test;
    }
    
    private String _description;
    private boolean _load_test;
    
}
