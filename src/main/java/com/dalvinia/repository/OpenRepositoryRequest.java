/*
 * Pairs a repository file name with the listener told when the open succeeds or fails.
 */
package com.dalvinia.repository;

class OpenRepositoryRequest {
    public OpenRepositoryRequest (String name, OpenRepositoryListener listener)
    {
        this._name = name;
        this._listener = listener;
    }
    String _name;
    OpenRepositoryListener _listener;
}
