/*
 * Holds the validators of a transaction in an ArrayList. Each change goes through an
 * ObservableList that wraps that same list, so watchers see additions, removals and replacements.
 * Reads such as size and get go straight to the backing list. The copy constructor copies the
 * references into a new ArrayList, so the two lists share the validator objects but not their
 * order or membership.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.actors.ActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**
 ** A list of HttpValidators. Note that this does not implement a
 ** full {@link java.util.List List} interface; rather, it implements
 ** just what is necessary for the current algorithms.
 */

public final
class HttpValidatorList
    implements ActorList<HttpValidator>, Serializable
{
    public
    HttpValidatorList()
    {
	// Starts small because a transaction usually carries only a few validators.
	_validators = new ArrayList<HttpValidator>(2);
    }

    public
    HttpValidatorList(HttpValidatorList old_list)
    {
	_validators = new ArrayList<HttpValidator>(old_list._validators);
    }

    public
    void addValidator(HttpValidator validator)
    {
	getObservableList().add(validator);
    }

    @Override
    public
    void addActor(HttpValidator validator)
    {
	addValidator(validator);
    }

    public
    void removeValidator(HttpValidator validator)
    {
	getObservableList().remove(validator);
    }

    @Override
    public
    void removeActor(HttpValidator validator)
    {
	removeValidator(validator);
    }

    public
    void removeValidator(int validator_index)
    {
	getObservableList().remove(validator_index);
    }

    @Override
    public
    void removeActor(int index)
    {
	removeValidator(index);
    }

    public
    void removeAll()
    {
	getObservableList().clear();
    }

    @Override
    public
    int size()
    {
	return _validators.size();
    }

    public
    HttpValidator getValidator(int index)
    {
	// An index outside the list gives null instead of throwing.
	return (index >= 0 && index < size()) ? _validators.get(index) : null;
    }

    @Override
    public
    HttpValidator get(int index)
    {
	return getValidator(index);
    }

    @Override
    public
    void setActor(int index, HttpValidator validator)
    {
	getObservableList().set(index, validator);
    }

    public
    ObservableList getObservableList()
    {
	// The wrapper is transient, so after deserialization it is null and is rebuilt here on first
	// use; it writes through to _validators.
	if ( _observable_list == null )	_observable_list = new ObservableList(_validators);
	return _observable_list;
    }

    private final List<HttpValidator> _validators;
    private transient ObservableList _observable_list = null;

    private static final long serialVersionUID = 7720893547845385781L;
}
