package com.aldelix.util.listutils;

/**
 * Performs one or more changes to a versionable object and holds information
 * that enables a rollback to happen later.
 *
 * A versionable object is one that does not provide change history in any way
 * but can be reverted by some external agent.
 *
 * A reversable edit is similar to a revertable button command.
 *
 *
 */
public interface ReversableEdit<E> {

    /**
     * Perform, on target, the changes represented by this ReversableEdit.
     *
     * The returned ReversableEdit, when committed on target, shall reverse the
     * edits performed by this commit.
     *
     *
     * @param target
     * @return a new edit which can be committed on target to revert this edit.
     */
    public ReversableEdit<E> commit(E target);
}
