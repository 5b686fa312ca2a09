/*
 * Walks a field tree depth-first and offers each field to the username and password configurators;
 * a field that either one records stops the walk below it, otherwise the walk enters a name/value
 * field's value or any other field's children.
 */
package com.dalvinia.analyzer.authorization;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collection;

class UsageMatcher {

    public UsageMatcher (UsageConfigurator username, UsageConfigurator password) {
        _a = username;
        _b = password;
    }
    
    /**
     * Null fields and null child collections end that branch quietly.
     */
    void findUsages(FieldFacade ff) {
        if(ff == null) {
            return;
        }
        if(checkMatch(ff)){
            return;
        }
        if(ff instanceof NameValueFieldFacade){
            findUsages(((NameValueFieldFacade)ff).getValue());
        } else {
            Collection<? extends FieldFacade> children = ff.getChildren();
            if(children != null){
                for(FieldFacade child : children){
                    findUsages(child);
                }
            }
        }
    }
    
    protected boolean checkMatch(FieldFacade ff) {
        if(_a.checkMatch(ff) || _b.checkMatch(ff)){
            return true;
        }
        return false;
    }
    
    protected UsageConfigurator _a;
    protected UsageConfigurator _b;
}
