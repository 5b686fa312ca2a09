/*
 * Walks every transaction of a test case and, for each request field, recursively searches for
 * where its values come from, recording the chosen assignments in a FieldAssignmentMap that
 * assignFields later applies. findAssignments runs on the calling thread or on a fixed thread pool
 * with one task per transaction. Each transaction is added to a shared ConfiguredTransactionIndex
 * before its own search starts. Fields whose value or name appears on the context's ignore lists
 * are skipped, except request fields and the Authorization header value. Rule timings, when
 * enabled, are published through a static field only for the duration of one findAssignments call.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.model.CompositeTools;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Visits all acceptable inputs and locates the sources of values on which
 * they are based.  The class pairs these with the output they produce, if any.
 * The correlations will be noted in a FieldAssignmentMap.
 */
public class FieldAssignmentMapper extends FieldAssignmentHarness 
{
  public FieldAssignmentMapper( final FieldAssignmentDetectorContext context,
                                final HTTPTestCase testcase )
  {
    super( context.getConfigurationDetector( testcase ), 
           context.getParserConfiguration().getParserRegistry(),
           testcase  );
    // Null or empty ignore sets become null, so shouldIgnore skips that check instead of looking
    // things up in an empty set.
    _ignored_names = toIgnoreCheck( context.getIgnoredFieldNames() );
    _ignored_values = toIgnoreCheck( context.getIgnoredFieldValues() );
  }
  
  
  /**
   * findAssignments calls stepCompleted once per transaction it visits, on either path.
   */
  public int countAssignmentProgressSteps()
  {
    return CompositeTools.getChildCount( _testcase, 2 );
  }


  
  public FieldAssignmentMap findAssignments()
  {
    // The timings object is stored in a static field so rule code can reach it without passing it
    // along; the outer finally resets that field to null even when the search fails or is
    // cancelled.
    final AsmRuleTimings timings = _debug_rule_timing? new AsmRuleTimings() : null;
    AsmRuleTimings.CURRENT = timings;
    try
    {
      int threads = SystemProperties.getInstance().getAsmThreadCount();
      // A configured count of 0 means choose automatically: the smaller of the processor count and
      // free memory divided by 75 MiB. For example, 8 processors with 300 MiB free gives min(8, 4)
      // = 4 threads. With less than 75 MiB free the result is 0, which takes the single-threaded
      // path.
      if( threads == 0 )
      {
        final Runtime rt = Runtime.getRuntime();
        threads = Math.min( rt.availableProcessors(), 
                            (int) ( rt.freeMemory() / SUGGESTED_MEMORY_PER_THREAD ) );
      }
      final ConfiguredTransactionIndex index = new ConfiguredTransactionIndex();
      if( threads <= 1 )
      {
        // Only this thread writes to the map on this path, so a non-concurrent map is enough.
        _assignments = new FieldAssignmentMap( false /* not concurrent */ );
        for( final TransactionIterator active_field_origin = 
                 new TransactionIterator(  _testcase );
             active_field_origin.next();
        )
        {
          final HttpTransaction txn = active_field_origin.getTransaction();
          // The transaction is indexed before its fields are searched, so the index holds this
          // transaction and every earlier one when collectAssignments runs.
          index.indexTransaction( active_field_origin.getCursor(), txn );
          collectAssignments( getRequestField( txn ), 
                              active_field_origin.getCursor(),
                              _assignments, 
                              index );
          _progress_listener.stepCompleted();
        }
      }
      else
      {
        // concurrent
        _assignments = new FieldAssignmentMap( true /* concurrent */ );
        final SimpleThreadFactory stf = new SimpleThreadFactory();
        final ThreadGroup threadgroup = new ThreadGroup( 
                                                         ThreadUtils.getWpiUtilsGroup(),
                                                         "ASM" );
        // A daemon group is destroyed once its last thread ends.
        threadgroup.setDaemon( true );
        stf.setThreadGroup( threadgroup );
        // Every worker is created by the factory inside the daemon "ASM" group; the pool holds
        // exactly the computed number of threads.
        final ExecutorService service = Executors.newFixedThreadPool( threads, stf );
        boolean terminated = false;
        final List<Future<?>> futures = new ArrayList<Future<?>>();
        try
        {
          for( final TransactionIterator active_field_origin = 
                   new TransactionIterator(  _testcase );
               active_field_origin.next();
          )
          {
            final HttpTransaction txn = active_field_origin.getTransaction();
            // Indexing stays on this thread in transaction order, but the index is shared with
            // tasks that are already running and keeps growing while they read it.
            index.indexTransaction( active_field_origin.getCursor(), txn );
            final HttpRequestFieldFacade requestfield = getRequestField( txn );
            // The request field and cursor are copied into finals so the anonymous task can
            // capture this iteration's values.
            final TransactionCursor cursor = active_field_origin.getCursor();
            futures.add( service.submit( new Runnable()
                    {
              public void run()
              {
                try
                {
                  collectAssignments( requestfield, cursor, _assignments, index );
                  _progress_listener.stepCompleted();
                }
                catch( RuntimeException re )
                {
                  // Logged as it happens; the failure is rethrown from its Future once all tasks end.
                  // Cancellation is expected and is rethrown without logging.
                  if( !(re instanceof CancelledOperationException) )
                  {
                    Debug.log.out( "FieldAssignmentMapper.findAssignments$run() - ",
                                   re );
                  }
                  throw re;
                }
                catch( Error err )
                {
                  Debug.log.out( "FieldAssignmentMapper.findAssignments$run() - ",
                                 err );
                  throw err;  
                }
              }
                    }  ) );
            // A cancellation thrown here, between submissions, skips straight to the finally
            // block, which stops the pool.
            _progress_listener.checkForCancellation();
          }
          // shutdown accepts no new tasks but lets queued ones finish. The wait polls every 750 ms
          // so that a cancellation request can end it.
          service.shutdown();
          while( !service.awaitTermination( 750, TimeUnit.MILLISECONDS ) )
          {
            _progress_listener.checkForCancellation();
          }
          terminated = true;
          _progress_listener.checkForCancellation();      
          // All tasks have ended by now, so get never blocks. Only the first failure in submission
          // order is rethrown: RuntimeExceptions and Errors unchanged, and any other cause wrapped
          // in a RuntimeException.
          for( final Future<?> f : futures )
          {
            try
            {
              f.get();
            }
            catch( ExecutionException ee )
            {
              final Throwable cause = ee.getCause();
              if( cause instanceof RuntimeException ) throw (RuntimeException) cause;
              if( cause instanceof Error ) throw (Error) cause;
              throw new RuntimeException( cause );
            }
          }
        }
        catch( InterruptedException ie )
        {
          // An interrupted wait is reported as a cancellation.
          throw new CancelledOperationException( ie ); 
        }
        finally
        {
          // Unless every task finished,
          // shutdownNow drops queued tasks and interrupts running ones, so a cancel or failure
          // leaves no work running.
          if( !terminated ) service.shutdownNow();
        }
      }  // concurrent
      if( timings != null )
      { 
        timings.logSummary();
      }
      // The map is also kept in _assignments, so a later assignFields call reuses it instead of
      // searching again.
      return _assignments;
    }
    finally
    {
      AsmRuleTimings.CURRENT = null;
    }
  }  // findAssignments()
  
  
  
  public void setMapAllFields( final boolean mapall )
  {
    _map_all = mapall;
  }
  
  
  
  /**
   * Searches first if no map exists yet. Then every recorded assignment is applied, and the
   * applicator resolves whatever still depends on other fields.
   */
  public void assignFields()
  {
    if( _assignments == null )
    {
      findAssignments();
    }
    final FieldAssignmentApplicator applicator = new FieldAssignmentApplicator();
    _assignments.assignFields( applicator );
    applicator.resolveWithUnsatisfiedDependencies();
  }  // assignFields()
  
  
  
  /**
   * The checks run in a fixed order. Authorization values and request fields are kept outright.
   * Then the field's own value is tested against the value list. Last, the names are tested: first
   * the name found by FieldFacades.lookupNameField, then the name child of a name/value field. Any
   * match means ignore.
   */
  private boolean shouldIgnore( final FieldFacade field )
  {
    if( isAuthorizationHeaderField( field ) )
    { 
      // the value of the Authorization header is never ignored
      return false;
    }
    if( field instanceof HttpRequestFieldFacade )
    { 
      // request fields themselves are never ignored
      return false;
    }
    if( _ignored_values != null )
    {
      if( _ignored_values.shouldIgnore( field ) )
      { 
        return true;
      }
      // fall through
    }
    if( _ignored_names != null )
    { 
      {
        final FieldFacade namefield = FieldFacades.lookupNameField( field );
        if( namefield != null )
        {
          if( _ignored_names.shouldIgnore( namefield ) )
          { 
            return true;
          }
        }
      }
      if( field instanceof NameValueFieldFacade )
      { 
        final FieldFacade nameChild = ((NameValueFieldFacade) field).getName();
        if( nameChild != null )
        {
          if( _ignored_names.shouldIgnore( nameChild ) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  
  /**
   * True only for a field whose display name equals NameValueFieldFacade.NAME_OF_VALUE, whose
   * parent is a name/value field, and whose grandparent is a header set. Its looked-up name must
   * also equal "Authorization", ignoring case.
   */
  private boolean isAuthorizationHeaderField( final FieldFacade field )
  {
    if( !NameValueFieldFacade.NAME_OF_VALUE.equals( field.getDisplayName() ) )
    {
      return false;
    }
    final FieldFacade parent = field.getParent();
    if( !(parent instanceof NameValueFieldFacade) )
    {
      return false;
    }
    final FieldFacade grandparent = parent.getParent();
    if( !(grandparent instanceof HeaderSetFacade) )
    { 
      return false;
    }
    final String headerName = FieldFacades.lookupName( field );
    return "Authorization".equalsIgnoreCase( headerName );
  }
  
  
  
  /**
   * Returns the best confidence found for this field, or null. The field itself is searched first.
   * If the collector would still accept a result at the harness's maximum confidence, each child
   * is searched into a separate map. The children's combined result then competes in the collector
   * as one compound assignment, at the worst confidence among the harness maximum and all the
   * children. The field is recorded in assigned_fields when it has a confidence or when every
   * field is being mapped.
   */
  protected AssignmentConfidence collectAssignments( 
                                                    final FieldFacade field,
                                                    final TransactionCursor cursor,
                                                    final FieldAssignmentMap assigned_fields,
                                                    final ConfiguredTransactionIndex index )
  {
    final FieldSource fs = new FieldSource( field, cursor );
    final AssignmentCollector collector = new SingleAssignmentCollector();
    // An ignored field returns null before anything is searched, so its children are never visited
    // and its parent's combined confidence becomes null.
    if( shouldIgnore( field ) )
    {
      return null;
    }
    collectAssignments( fs, collector, index );
    AssignmentConfidence recombined_conf = getMaxConfidence();
    if( collector.willAcceptAssignments( recombined_conf ) )
    {
      final Collection<? extends FieldFacade> children = field.getChildren();
      if( ( children != null ) && !children.isEmpty() )
      {
        final FieldAssignmentMap child_assignments = new FieldAssignmentMap( false );
        for( final FieldFacade child : children )
        {
          final AssignmentConfidence childconf = collectAssignments( child,
                                                                     cursor,
                                                                     child_assignments,
                                                                     index );
          // Once the combined confidence is null it stays null. For example, if the maximum is
          // DEFINITE and one child returns null, no compound assignment is offered even when the
          // other children are DEFINITE.
          if( recombined_conf != null )
          {
            if( ( childconf == null ) || childconf.isWorseThan( recombined_conf ) )
            {
              recombined_conf = childconf;
            }
          }
        }  // for children
        if( recombined_conf != null )
        { 
          // might not be worth assigning children if no collector direct hits
          collector.addAssignment( new CompoundFieldAssignment( child_assignments ), 
                                   recombined_conf );
        }
        else if( collector.getBestAssignment() == null )
        { 
          // no children have confident answers, no parent has confident answers
          assigned_fields.mergeAssignments( child_assignments );
          return null;
        }
      }  // has children
    } 
    // add assignment (parent)
    final AssignmentConfidence bestconf = collector.getBestConfidence();
    // With _map_all set, fields without any confident assignment are recorded as well.
    if( ( bestconf != null ) || _map_all )
    {
      assigned_fields.addAssignment( field, collector );
    }
    return bestconf;
  }  // collectAssignments()
  
  
  private static IgnoreCheck toIgnoreCheck( final Set<String> ignored )
  {
    if( ( ignored != null ) && !ignored.isEmpty() )
    {
      return new IgnoreCheck( ignored );
    }
    else
    {
      return null;
    }
  }
  
  
  
  
  /**
   * Read from the "ASM.ruleTiming" debug setting when the class loads. The field is public and not
   * final, so it can be changed at runtime; each findAssignments call reads it once.
   */
  public static boolean _debug_rule_timing = DebugProperties.getDebugState( 
                                                         "ASM.ruleTiming" );
  
  
  
  
  /**
   * Matches a field when its string value is exactly one of the given strings.
   */
  static class IgnoreCheck
  {
    IgnoreCheck( final Set<String> ignored )
    {
      _ignored = ignored;
      int maxlength = -1;
      for( final String str : ignored )
      {
        final int len = str.length();
        if( len > maxlength )
        {
          maxlength = len;
        }
      }  // for ignored
      // The length limit is four times the longest ignored string. For example, if the longest
      // entry has 6 characters, binary fields with more than 24 remaining bytes are never matched.
      // The set is never empty here, because toIgnoreCheck returns null for empty sets.
      _max_binary_length_on_ignore_list = maxlength * 4;
    }
    
    
    public boolean shouldIgnore( final FieldFacade field )
    {
      if( field instanceof BaseBinaryFieldFacade )
      {
        final BinaryValueFieldData binfield
                           = ((BaseBinaryFieldFacade) field).getField();
        if( binfield.getValue().remaining() > 
            _max_binary_length_on_ignore_list )
        { 
          // a long binary field cannot produce a value with the stated maximum length
          // no use wasting time and memory.
          return false;
        }
      }
      return _ignored.contains( field.getStringValue() );
    }  // shouldIgnore
    
    
    
    private final Set<String> _ignored;
  
    private final int _max_binary_length_on_ignore_list;
    
    
  }  // class IgnoreCheck
  
  
  /**
   * Off by default, so only fields with some confidence are recorded.
   */
  private boolean _map_all = false;
  
  
  /**
   * Null until the first findAssignments call. Each later call replaces it.
   */
  private FieldAssignmentMap _assignments;

  
  private final IgnoreCheck _ignored_names;
  
  private final IgnoreCheck _ignored_values;
  
  /**
   * 75 MiB, which is 78,643,200 bytes.
   */
  private static final int SUGGESTED_MEMORY_PER_THREAD
                      = 75 * 1024 * 1024;

}  // FieldAssignmentMapper
