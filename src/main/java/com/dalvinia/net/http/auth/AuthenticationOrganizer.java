/*
 * Rewrites a testcase so that each authentication sequence found by the inherited successor search
 * occupies one slot, holding a single combined transaction. As the search reports successors,
 * shouldFindAnotherSuccessor queues them and deletes all but the latest from the testcase.
 * findSuccessors then puts the starting transaction in front, removes one of the two remaining
 * ends, and replaces the other with the combined transaction. createCombinedTransaction merges the
 * requests, responses, metrics and actors, and combined transactions are kept in a set so the same
 * run skips them.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionCursor;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups the transactions of an authentication sequence found in a testcase into a single combined transaction,
 * which keeps the original transactions as its intercepted transactions. Combined transactions are not examined
 * again during the same {@link #run() run}.
 */
public class AuthenticationOrganizer extends AuthenticationDetector
{
  /**
   * Reorganizes the testcase in place, with upgrade41 false.
   */
  public static void reorganize(final HTTPTestCase testcase)
  {
    new AuthenticationOrganizer(testcase, false).run();
  }

  public AuthenticationOrganizer(final HTTPTestCase testcase, final boolean upgrade41)
  {
    super(testcase, upgrade41);
  }

  @Override
  public void run()
  {
    this._ignored_transactions.clear();
    super.run();
  }

  @Override
  protected boolean shouldFindAnotherSuccessor(final TransactionIterator finder, final HttpTransaction corerequest)
  {
    // Each successor is queued and the previous one is removed from the testcase, so only the
    // latest match keeps its slot. Returning true continues the search, and the last core request
    // reported wins.
    this._transactions.addLast(finder.getTransaction());
    if (this._last_match != null) finder.remove(this._last_match);
    this._last_match = finder.getCursor();
    this._core_request = corerequest;
    return true;
  }

  @Override
  protected boolean findSuccessors()
  {
    if (this._ignored_transactions.contains(this._iterator.getTransaction())) return false;
    this._transactions.clear();
    this._last_match = null;
    this._core_request = null;
    final boolean found = super.findSuccessors();
    if (!this._transactions.isEmpty())
    {
      this._transactions.addFirst(this._iterator.getTransaction());
      final TransactionCursor firstmatch = this._iterator.getCursor();
      final WebPage targetpage;
      final int insertindex;
      // Example: start at page 2 index 4 and last match at page 2 index 7. The last match is
      // removed, the combined transaction goes in at 4 and pushes the start to 5, and 5 is then
      // removed. When the pages differ, the start is removed and the combined transaction takes
      // the last match's slot on its own page.
      if (firstmatch.page_index == this._last_match.page_index)
      {
        targetpage = this._iterator.getPage();
        insertindex = firstmatch.txn_index;
        this._iterator.remove(this._last_match);
      }
      else
      {
        targetpage = this._iterator.getTestcase().getPage(this._last_match.page_index);
        insertindex = this._last_match.txn_index;
        this._iterator.remove();
      }
      final HttpTransaction combined = createCombinedTransaction();
      targetpage.add(new CompositeWrapper(combined), insertindex);
      targetpage.remove(insertindex + 1);
      // Marked so that findSuccessors returns false when iteration reaches it.
      this._ignored_transactions.add(combined);
    }
    return found;
  }

  private HttpTransaction createCombinedTransaction()
  {
    // Holds the starting transaction plus at least one successor whenever findSuccessors calls
    // this.
    assert this._transactions.size() >= 2;
    final HttpTransaction merged = new HttpTransaction();
    final List<HttpTransaction> intercepts = new ArrayList<HttpTransaction>();
    HttpTransactionMetrics mergedmetrics = null;
    for (final HttpTransaction txn : this._transactions)
    {
      final List<HttpTransaction> existingintercepts = txn.getInterceptedTransactions();
      // Intercepts are flattened one level: an already combined transaction contributes its own
      // intercepts rather than itself.
      if (existingintercepts == null || existingintercepts.isEmpty())
      {
        intercepts.add(txn);
      }
      else
      {
        Debug.log.out("AuthenticationOrganizer.createCombinedTransaction() - Intercepted transaction has pre-existing intercepts");
        intercepts.addAll(existingintercepts);
      }
      // Metrics start as a clone of the first transaction's. Each later transaction adds its
      // request and response sizes, and its total duration goes into the response duration; for
      // example, request sizes 100 and 250 give 350.
      if (mergedmetrics == null) mergedmetrics = txn.getMetrics().clone();
      else
      {
        final HttpTransactionMetrics tgt_mets = txn.getMetrics();
        mergedmetrics.setRequestSize(mergedmetrics.getRequestSize() + tgt_mets.getRequestSize());
        mergedmetrics.setResponseSize(mergedmetrics.getResponseSize() + tgt_mets.getResponseSize());
        mergedmetrics.setResponseDuration(mergedmetrics.getResponseDuration() + tgt_mets.getDuration());
      }
    }
    final HttpTransaction lasttxn = this._transactions.peekLast();
    // Without a reported core request, the last transaction supplies the request. The response
    // always comes from the last transaction.
    if (this._core_request == null)
    {
      this._core_request = lasttxn;
    }
    merged.setRequest(this._core_request.getRequest());
    merged.setResponse(lasttxn.getResponse());
    merged.setMetrics(mergedmetrics);
    merged.setSecure(this._core_request.isSecure());
    merged.setInterceptedTransactions(intercepts.toArray(new HttpTransaction[intercepts.size()]));
    final RequestDataSource source = this._core_request.peekRequestDataSource();
    if (source != null) merged.setRequestDataSource(source);
    // Only the last transaction's actors are carried over.
    copyActors(lasttxn.getValidators(), merged.getValidators());
    copyActors(lasttxn.getExtractors(), merged.getExtractors());
    copyActors(lasttxn.getPostProcessors(), merged.getPostProcessors());
    return merged;
  }

  private static <A extends Actor> void copyActors(final ActorList<A> source, final ActorList<A> target)
  {
    //  NtlmActors are not copied to the combined transaction.
    for (int i = 0; i < source.size(); ++i)
    {
      final A actor = source.get(i);
      if (actor != null && !(actor instanceof NtlmActor))
        target.addActor(actor);
    }
  }

  /**
   * Combined transactions created during the current run; run clears this set.
   */
  private final Set<HttpTransaction> _ignored_transactions = new HashSet<HttpTransaction>();

  /**
   * Cursor of the latest match, the only successor left in the testcase while the search runs.
   */
  private TransactionCursor _last_match = null;
  private final Deque<HttpTransaction> _transactions = new ArrayDeque<HttpTransaction>(8);
  private HttpTransaction _core_request;
}
