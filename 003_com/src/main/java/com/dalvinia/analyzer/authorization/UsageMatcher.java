/*
 * Searches a field tree depth-first, asking two configurators about each field and skipping
 * everything under any field that either one matches.
 */
package com.dalvinia.analyzer.authorization;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collection;

/**
 * Walks a field tree and stops descending into a field as soon as either
 * configurator reports a match for it.
 */
class UsageMatcher
{
    public UsageMatcher(UsageConfigurator aFirst,
        UsageConfigurator aSecond)
    {
        _first = aFirst;
        _second = aSecond;
    }

    void findUsages(FieldFacade aFacade)
    {
        // A match ends the descent here, so the nested fields of a matched field are never
        // visited.
        if (checkMatch(aFacade)) return;
        if (aFacade instanceof NameValueFieldFacade)
        {
            // A name-value field is followed only through its value; its children are not walked.
            findUsages(((NameValueFieldFacade)aFacade)
                .getValue());
        }
        else
        {
            Collection<FieldFacade> children =
                aFacade.getChildren();
            // Null children mark a leaf; an empty collection also ends this branch.
            if (children != null)
            {
                for (FieldFacade child : children)
                    findUsages(child);
            }
        }
    }

    protected boolean checkMatch(FieldFacade aFacade)
    {
        // Short-circuits, so when the first configurator matches, the second is never asked about
        // this field.
        return ((_first.checkMatch(aFacade)) || (_second
            .checkMatch(aFacade)));
    }

    protected UsageConfigurator _first;
    protected UsageConfigurator _second;
}
