/*
 * Creates every actor assignment in a caller-supplied collection on execute and deletes every one
 * on undo. The command keeps only a reference to that collection, so whatever the collection holds
 * when execute or undo runs is what gets created or deleted.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;

import java.util.Collection;

/**
 * Create a set of actors and assign them to collections.
 */
public class CreateActorsCommand<A extends Actor> extends Command
{
    private final Collection<ActorAssignment<A>> _actors;

    public CreateActorsCommand(Collection<ActorAssignment<A>> actors)
    {
        super("Create Actors", CreateActorsCommand.class);
        // A null collection fails here, at construction, rather than later inside execute or undo.
        if (actors == null)
        {
            throw new NullPointerException();
        }
        _actors = actors;
    }

    @Override
    protected void doUndo()
    {
        for (ActorAssignment aa : _actors)
        {
            aa.delete();
        }
    }

    @Override
    public void execute() throws Exception
    {
        for (ActorAssignment aa : _actors)
        {
            aa.create();
        }
    }

    @Override
    public boolean referencesObject(Object o)
    {
        if (_actors == o)
            return true;
        for (ActorAssignment aa : _actors)
        {
            // Each test is by identity: an assignment, its actor, or the collection it assigns
            // into.
            if (aa == o || aa._actor == o || aa._actors == o)
                return true;
        }
        return false;
    }
}
