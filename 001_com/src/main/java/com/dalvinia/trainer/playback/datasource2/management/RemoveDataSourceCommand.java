/*
 * An undoable command that removes every data source its selector accepts from one or more HTTP
 * test cases. As a replacement filter, map returns null for selected sources. execute makes three
 * ordered passes: request data sources, then actors, then identities, recording each change as it
 * goes. Each request pass feeds its replacements into one shared actor context, so actors and
 * identities see the same removals. doUndo needs execute to have run first, and replays the
 * records in reverse.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class RemoveDataSourceCommand extends Command implements DataSourceReplacementContext.ReplacementFilter {
  public RemoveDataSourceCommand(final HTTPTestCase testcase, final DataSourceSelector<DataSource> selector) {
    // Wraps the single test case in an immutable singleton collection.
    this(Collections.singleton(testcase), selector); 
  }
  
  public RemoveDataSourceCommand(final Collection<HTTPTestCase> testcases, final DataSourceSelector<DataSource> selector) {
    super("Remove DataSources", HTTPTestCase.class); 
    if(testcases == null) throw new NullPointerException("testcases"); 
    _testcases = testcases; 
    if(selector == null) throw new NullPointerException("selector"); 
    _selector = selector; 
  }
  
  @Override
  public DataSource map(final DataSource orig, final DataSourceReplacementContext context) {
    // Returning null asks the context to drop the selected source. Unselected sources come back as
    // the same object.
    if(_selector.select(orig)) return null; 
    return orig; 
  }
  
  @Override
  public void execute() {
    execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass())); 
    
    _remembered_sources = new ArrayList<>(); 
    // One context is shared by every transaction's actors and every identity. It has no removal
    // context and gathers the replacements suggested at 171.
    final DataSourceReplacementContext actorcontext = new DataSourceReplacementContext(this, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, null); 
    new TestCaseEnumerator(_testcases, new TestCaseEnumerationAdapter() {
      public void transaction(final HttpTransaction txn, final int number) {
        RequestDataSource request = txn.peekRequestDataSource(); 
        // Transactions without a request data source have nothing to remove.
        if(request == null) return; 
        // A fresh context is built per transaction, carrying a removal context made from that
        // transaction's request.
        final DataSourceReplacementContext requestcontext = new DataSourceReplacementContext(RemoveDataSourceCommand.this, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, new DataSourceRemovalContext(txn.getRequest())); 
        RequestDataSource replaced = (RequestDataSource)request.replaceReferences(requestcontext); 
        // replaceReferences hands back the same object when nothing changed. Because of that, only
        // altered transactions are remembered.
        if(replaced != request)
        {
          // This must run before setRequestDataSource, because the record captures the
          // transaction's current source at construction.
          _remembered_sources.add(new RememberedDataSource(txn)); 
          txn.setRequestDataSource(replaced); 
          // Passes this request's replacements to the actor context, so actors that reference
          // removed sources are rewritten in the second pass.
          actorcontext.suggestReplacements(requestcontext); 
        }
      }
    }).enumerate();
    
    _changed_actors = new ArrayList<>(); 
    new TestCaseEnumerator(_testcases, new TestCaseEnumerationAdapter() {
      @Override
      public void transaction(final HttpTransaction txn, final int number) {
        processActors(txn, ActorListAccessor.EXTRACTORS); 
        processActors(txn, ActorListAccessor.VALIDATORS); 
        processActors(txn, ActorListAccessor.TRANSACTION_PROCESSORS);
      }
      
      @SuppressWarnings("unchecked")
      private <A extends Actor> void processActors(final HttpTransaction txn, final ActorListAccessor<A> accessor) {
        final ActorList<A> actors = accessor.getListFrom(txn); 
        // Walks backwards so that removeActor(idx) only shifts actors already visited, and each
        // recorded index still matches the list order that undo rebuilds.
        for(int idx = actors.size() - 1; idx >= 0; --idx)
        {
          final A actor = actors.get(idx); 
          if(actor == null) continue; 
          // The cast keeps the result typed as this list's actor type. A null replacement passes
          // it.
          final A replacement = (A)accessor.getActorType().cast(actor.replaceReferences(actorcontext)); 
          if(replacement != actor)
          {
            // A null replacement means the actor itself was removed.
            if(replacement == null) {
              // A negative index, -(idx + 1), tells restore to insert the actor back at idx.
              _changed_actors.add(new ActorAssociation(actors, -idx - 1, actor)); 
              actors.removeActor(idx); 
            }
            else {
              _changed_actors.add(new ActorAssociation(actors, idx, actor)); 
              actors.setActor(idx, replacement); 
            }
          }
        }
      }
    }).enumerate();
  
    _remembered_identities = new HashMap<>(); 
    for(final HTTPTestCase tc : _testcases)
    {
      // The copy is taken before any identity is replaced, so undo gets the original values.
      final HashMap<String,Identity> old_idents = new HashMap<>(tc.getIdentities()); 
      _remembered_identities.put(tc, old_idents); 
      for(final Map.Entry<String,Identity> i : tc.getIdentities().entrySet())
      {
        // Each identity is rewritten through the shared actor context, so it drops the same
        // sources the requests and actors lost.
        tc.setIdentity(i.getKey(), (Identity)i.getValue().replaceReferences(actorcontext)); 
      }
    }
  }
  
  @Override
  public void doUndo() {
    // Restores in reverse order of recording, so later changes are undone before earlier ones.
    final ListIterator<RememberedDataSource> datasourceit = _remembered_sources.listIterator(_remembered_sources.size()); 
    while(datasourceit.hasPrevious())
    {
      datasourceit.previous().restore();
    }
    _remembered_sources = null; 
    // Actor changes are also replayed last-first, so each negative index reinserts into the list
    // as it stood when that actor was removed.
    final ListIterator<ActorAssociation<?>> actorit = _changed_actors.listIterator(_changed_actors.size()); 
    while(actorit.hasPrevious())
    {
      actorit.previous().restore();
    }
    _changed_actors = null; 
    
    for(final Map.Entry<HTTPTestCase, HashMap<String,Identity>> e : _remembered_identities.entrySet())
    {
      for(final Map.Entry<String, Identity> i : e.getValue().entrySet())
      {
        // Puts back each saved identity under its original key.
        e.getKey().setIdentity(i.getKey(), i.getValue());
      }
    }
  }
  
  @Override
  public boolean referencesObject(final Object o) {
    // Matches either the test case collection itself or any test case inside it.
    return _testcases == o || _testcases.contains(o); 
  }
  
  /**
   * Records one actor change. A negative index -(idx + 1) means the actor was removed from idx and
   * restore inserts it back there; otherwise restore puts it back at that index.
   */
  static class ActorAssociation<A extends Actor> {
    ActorAssociation(final ActorList<A> actors, final int index, final A actor) {
      _actors = actors; 
      _index = index; 
      _actor = actor; 
    }
    
    /**
     * A non-negative index is a replaced actor. Its slot is overwritten with the original.
     */
    public void restore() {
      if(_index < 0) {
        // The loop copies each entry from at to the end one slot later and then writes the actor
        // at position at. For example, an index of -2 gives at = 1, and the entries from position
        // 1 move up by one.
        final int at = -_index - 1; 
        _actors.addActor(_actor); 
        for(int i = _actors.size() - 1; i > at; --i) _actors.setActor(i, _actors.get(i - 1)); 
        _actors.setActor(at, _actor); 
      }
      else _actors.setActor(_index, _actor);
    }
    
    private final int _index; 
    private final ActorList<A> _actors; 
    private final A _actor; 
  }
  
  /**
   * These three are filled by execute and read by doUndo.
   */
  List<RememberedDataSource> _remembered_sources; 
  List<ActorAssociation<?>> _changed_actors; 
  HashMap<HTTPTestCase,HashMap<String,Identity>> _remembered_identities; 

  private final DataSourceSelector<DataSource> _selector; 
  private final Collection<HTTPTestCase> _testcases;
}
