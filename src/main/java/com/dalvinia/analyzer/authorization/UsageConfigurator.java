/*
 * Records the fields whose string value exactly equals one stored value, then binds every recorded
 * field to a data source. checkMatch fills the set, hasMatches reports whether it is non-empty,
 * and assignValues uses it afterwards.
 */
package com.dalvinia.analyzer.authorization;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.HashSet;
import java.util.Set;

class UsageConfigurator {
    public UsageConfigurator(String value) {
        _value = value;
    }
    
    public boolean checkMatch(FieldFacade ff) {
        boolean match = false;
        if(_value.equals(ff.getStringValue())){
            // Set.add returns false for a field already recorded, so a repeat match reports no
            // match and UsageMatcher keeps walking into that field.
            match = _fields.add(ff);
        }
        return match;
    }
    
    public boolean hasMatches() {
        return !_fields.isEmpty();
    }
    
    public void assignValues(DataSource source) {
        for(FieldFacade ff : _fields){
            try {
                ff.setSource(source, false, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
            } catch (DataSourceReplacementException dsre){
                Debug.log.out("WebFormConfigurator$UsageConfigurator.assignValue() - field " +
                    ff.getDisplayName() + " was already configured");
            }
        }
    }
    
    public final String _value;
    final Set<FieldFacade> _fields = new HashSet<FieldFacade>();
}
