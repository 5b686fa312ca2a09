/*
 * Editor input for a load test result that adds a new-test flag to the base input and names its
 * restore factory and settings key. Only the three-argument constructor sets the flag. Inputs
 * rebuilt from a memento or from settings keep it false, so the editor builds them as finished
 * results without waiting. The tooltip gains a read-only line when its attached editor is not
 * modifiable.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class LoadtestResultEditorInput extends BaseTestResultInput{
    
    public LoadtestResultEditorInput(String repName, String resultName, boolean newtest){
        super(repName, resultName);
        _new_test = newtest;
    }
    
    public LoadtestResultEditorInput(IMemento memento){
        super(memento);
    }
    
    public LoadtestResultEditorInput(PropertyMap settings){
        super(settings);
    }
    
    @Override
    public String getFactoryId(){
        return "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInputFactory";
    }
    
    @Override
    public String getSettingsGeneralKey(){
        return "LoadtestResultEditor"; //$NON-NLS-1$
    }
    
    public boolean isNewTest(){
        return _new_test;
    }
    
    @Override
    public String getToolTipText(){
        String txt = TextFactory.getText("LoadtestResultEditorInput.title.tooltip") + " " + getTestResultName();
        // Needs an attached editor; the read-only text goes on its own line after the result name.
        if (_editor != null && !((LoadtestResultEditor) _editor).isModifiable()){
            txt += "\n" + TextFactory.getText("ReadOnly1");
        }
        return txt;
    }
    
    /**
     * Defaults to false for the memento and settings constructors.
     */
    private boolean _new_test = false;
    
}
