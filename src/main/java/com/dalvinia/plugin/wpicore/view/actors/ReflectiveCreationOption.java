package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.repository.Repository;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * An ActorCreationOption implementation that uses reflection to choose the appropriate dialog
 * constructor.
 */
class ReflectiveCreationOption<A extends Actor>
    extends ActorCreationOption<A>
{
    /**
     * Creates a new ReflectiveCreationOption instance.
     *
     * @param   dialog_class   the ActorCreationDialog subtype to be used by this option
     */
    public ReflectiveCreationOption (Class<? extends ActorCreationDialog<A>> dialog_class)
    {
        _dialog_class = dialog_class;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationOption#createDialog(Shell, HttpTransaction, HTTPTestCase, Repository, A)
     */
    public ActorCreationDialog<A> createDialog (Shell parent, HttpTransaction txn,
        HTTPTestCase trace, Repository repository, A existing_actor)
    {
        ActorCreationDialog<A> dialog = null;
        try
        {
            // Arguments below must follow the constructor order (Shell, HttpTransaction,
            // Repository[, actor]); the test case is never passed.
            Constructor<?> constructor = lookupConstructor(existing_actor);
            List<Object> args = new ArrayList<Object>(4);
            args.add(parent);
            args.add(txn);
            args.add(repository);
            // The fourth argument is also added, as null, when no actor is given but the fallback
            // four-parameter constructor was found.
            if (existing_actor != null || constructor.getParameterTypes().length == 4)
                args.add(existing_actor);
            dialog = (ActorCreationDialog<A>) constructor.newInstance(args.toArray());
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions pass through unwrapped; only checked reflection failures are
            // logged and wrapped.
            throw e;
        }
        catch (Exception e)
        {
            Debug.log.out("ReflectiveCreationOption.createDialog() -", e);
            throw new RuntimeException(e);
        }

        return dialog;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationOption#getDescription()
     */
    public CharSequence getDescription ()
    {
        // For example, PageRefreshProcessorCreationDialog looks up
        // "PageRefreshProcessorCreationDialog.menu_description".
        return TextFactory.getText(_dialog_class.getSimpleName() + ".menu_description");
    }

    /**
     * Finds the dialog constructor to use with the given actor.
     *
     * @param   actor   the actor previously created by a dialog associated with this option; if
     *                     null, looks for a option without an existing actor
     * @return  a suitable dialog constructor
     * @throws  NoSuchMethodException    if no suitable dialog constructor could be found/used
     */
    private Constructor<?> lookupConstructor (A actor)
        throws NoSuchMethodException
    {
        Constructor<?> constructor;
        if (actor != null)
        {
            // getConstructor matches exact parameter types among public constructors only. The
            // actor's runtime class must equal the declared parameter type; a subclass of it does
            // not match.
            constructor =
                _dialog_class.getConstructor(Shell.class, HttpTransaction.class,
                    Repository.class, actor.getClass());
        }
        else
        {
            try
            {
                constructor =
                    _dialog_class
                        .getConstructor(Shell.class, HttpTransaction.class, Repository.class);
            }
            catch (NoSuchMethodException e)
            {
                // Try to find some dialog constructor with a parameter further specialized class
                // then Actor.
                constructor = null;
                // Takes the first qualifying public constructor in the order reflection returns
                // them.
                for (Constructor<?> topic : _dialog_class.getConstructors())
                {
                    Class<?>[] params = topic.getParameterTypes();
                    if (params.length == 4 && params[0] == Shell.class &&
                        params[1] == HttpTransaction.class && params[2] == Repository.class &&
                        Actor.class.isAssignableFrom(params[3]))
                    {
                        constructor = topic;
                        break;
                    }
                }
                if (constructor == null)
                    throw e;
            }
        }
        return constructor;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationOption#findDefaultEditTarget(Collection<SourceActorAssignment<A>>, HttpTransaction)
     */
    public SourceActorAssignment<A> findDefaultEditTarget (
        Collection<SourceActorAssignment<A>> existing_actors, HttpTransaction selected_txn)
    {
        // This option never proposes a default edit target.
        return null;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationOption#supportsEditing(SourceActorAssignment<A>)
     */
    public boolean supportsEditing (SourceActorAssignment<A> assoc)
    {
        boolean editable = false;
        // Editability depends only on the actor's concrete class, so the lookup result is cached
        // per class. Disabled transactions are never editable.
        if (isEnabledFor(assoc._transaction))
        {
            Boolean ret_val = _editable_types.get(assoc._actor.getClass());
            if (ret_val == null)
            {
                try
                {
                    lookupConstructor(assoc._actor);
                    editable = true;
                }
                catch (NoSuchMethodException ignore)
                {
                    // default indicates false
                }
                ret_val = Boolean.valueOf(editable);
                _editable_types.put(assoc._actor.getClass(), ret_val);
            }
            editable = ret_val.booleanValue();
        }
        return editable;
    }

    private final Map<Class<?>, Boolean> _editable_types = new HashMap<Class<?>, Boolean>();
    private final Class<? extends ActorCreationDialog<A>> _dialog_class;
}
