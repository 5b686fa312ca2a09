package com.dalvinia.plugin.wpicore.prefs;

/**
 * Data object encapsulating the properties of checkboxes that appear on
 * the preference page for defeating message dialogs.  Allows you to
 * re-enable annoying dialogs that you told Trainer you'd rather not see.
 * 
 *
 */
class SuppressedDialog {
    /**
     * _key is the RememberedN entry this was read from. _name is also used as a settings key when
     * the dialog is re-enabled.
     */
    public String _name;
    public String _description;
    public String _key;
    
    public SuppressedDialog (String name,
    		                 String description,
    		                 String key)
    {
    	_name = name;
    	_description = description;
    	_key = key;
    }
}
