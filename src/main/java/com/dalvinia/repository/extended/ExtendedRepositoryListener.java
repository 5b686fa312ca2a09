package com.dalvinia.repository.extended;

import com.dalvinia.repository.RepositoryListener;

/**
 * A repository listener that an {@link ExtendedWptRepository} also registers for the events of
 * its item storage.
 */
public interface ExtendedRepositoryListener extends RepositoryListener
{
}
