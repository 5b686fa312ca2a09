/*
 * Groups recorded HTTP redirects into chains and moves them into the page of the transaction they
 * lead to. transactionAdded routes redirect responses to redirectAdded, which extends a matching
 * chain or starts one, and routes every other response to urlAdded. When a chain ends at the
 * arriving URL, urlAdded moves each chain entry in front of that transaction and then discards the
 * chain. Both paths find a chain through locateRedirectChainTo, and the shared chain collection is
 * guarded by the synchronized methods.
 */
package com.aldelix.net;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

class RedirectManager
{

  public void transactionAdded(TransactionTimingInfo tti, WebPage container)
  {
    HttpTransaction txn = tti.getTransaction();
    HttpResponse resp = txn.getResponse();

    // redirect responses (other than 304) carrying a Location header start or extend a chain
    if((HttpTypeClassifier.getResponseType(resp) == HttpConstants.STATUS_GROUP_REDIRECTION) &&
       (resp.getStatusLine().getStatusCode() != HttpConstants.STATUS_NOT_MODIFIED) &&
       (resp.getHeaders().findHeaderByID(HeaderID.LOCATION) >= 0))
    {
      redirectAdded(tti, container);
    }
    else
    {
      urlAdded(tti, container);
    }
  }

  /**
   * Wraps MalformedURLException in a RuntimeException so callers can tell a malformed URL apart by
   * the exception's cause.
   */
  static URL getRequestURL(HttpTransaction txn)
  {
    try
    {
      return new URL(txn.getRequest().getFullURL(txn.isSecure()));
    }
    catch(MalformedURLException mue)
    {
      throw new RuntimeException(mue);
    }
  }


  private LinkedList<RedirectEntry> locateRedirectChainTo(TransactionTimingInfo info)
  {
    URL adding = getRequestURL(info._txn);
    // A chain is only considered if its last response completed within REDIRECT_LATENCY before
    // this request started; with a start of 10,000 ms and a latency of 2,000, chains that
    // completed before 8,000 are skipped.
    long earliest_time = info.getRequestStartTime() - REDIRECT_LATENCY;

    for(LinkedList<RedirectEntry> lst : _redirect_chains)
    {
      // A chain is never empty, because redirectAdded adds an entry right after creating one.
      RedirectEntry last = lst.getLast();

      if(last._info.getResponseCompletedTime() < earliest_time)
      {
        continue;
      }

      URL location;
      try
      {
        location = last.getLocation();
      }
      catch(RuntimeException re)
      {
        // Only a malformed Location is skipped; any other runtime failure propagates.
        if(!(re.getCause() instanceof MalformedURLException))
        {
          throw re;
        }
        continue; // a chain whose Location is malformed is skipped
      }

      if(sameUrl(location, adding))
      {
        // The first chain in collection order whose last Location equals this request's URL wins.
        return lst;
      }
    }

    return null; // not found
  }


  /**
   * As URL.equals, which resolves host names over the network: the host is compared ignoring case
   * and a missing port stands for the protocol's default one.
   */
  private static boolean sameUrl(URL a, URL b)
  {
    return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost())
      && (a.getPort() == -1 ? a.getDefaultPort() : a.getPort()) == (b.getPort() == -1 ? b.getDefaultPort() : b.getPort())
      && a.getFile().equals(b.getFile()) && java.util.Objects.equals(a.getRef(), b.getRef());
  }



  private synchronized void redirectAdded(TransactionTimingInfo info, WebPage container)
  {
    // A redirect whose request URL is an earlier chain's Location becomes the next hop of that
    // chain.
    LinkedList<RedirectEntry> _located_chain = locateRedirectChainTo(info);

    if(_located_chain == null)
    {
      _located_chain = new LinkedList<>();
      _redirect_chains.add(_located_chain);
    }

    _located_chain.add(new RedirectEntry(info, container));
  }


  private synchronized void urlAdded(TransactionTimingInfo tti, WebPage container)
  {
    LinkedList<RedirectEntry> chain = locateRedirectChainTo(tti);

    if(chain == null)
    {
      return;
    }

    // Chain entries are inserted just before the arriving transaction, in chain order.
    int addpoint = container.indexOf(tti.getTransaction());

    for(RedirectEntry entry : chain)
    {
      if(_debug_regroup)
      {
        Debug.log.out("Removing redirect: " + entry + "\n" +
                      "\tFrom page: " + entry._current_storage + "\n" +
                      "\tTo page: " + container + "\n" +
                      "\tAt position " + addpoint);
      }

      entry.delete();

      if(entry._current_storage == container)
      {
        addpoint -= 1; // the removed entry was in this page, so the insert position shifts down
      }
      // If the page holds [A, R1, X] and X arrives, deleting R1 drops addpoint from 2 to 1, and
      // inserting R1 there restores [A, R1, X].
      container.add(new CompositeWrapper(entry._info._txn), addpoint++);
      WebPageGrouper.suggestStartTime(container, entry._info);
    }

    // Dropping the finished chain stops later requests to the same URL from regrouping its entries
    // again.
    _redirect_chains.remove(chain);
  }



  public synchronized void reset()
  {
    _redirect_chains.clear();
  }

  /**
   * Pairs a redirect transaction with the page it was first stored in, so that urlAdded can remove
   * it from there.
   */
  private static class RedirectEntry
  {
    final TransactionTimingInfo _info;
    final WebPage               _current_storage;

    RedirectEntry(TransactionTimingInfo tti, WebPage container)
    {
      _info = tti;
      _current_storage = container;
    }

    public URL getLocation()
    {
      try
      {
        return new URL(getRequestURL(_info._txn), _info._txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.LOCATION));
      }
      catch(MalformedURLException mue)
      {
        throw new RuntimeException(mue);
      }
    }

    void delete()
    {
      _current_storage.remove(_info._txn);
    }

    @Override
    public String toString()
    {
      return _info._txn.getRequest().getRequestLine().getUrlString() + " -> " + _info._txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.LOCATION);
    }
  }

  /**
   * Each list holds one chain in arrival order.
   */
  private final Collection<LinkedList<RedirectEntry>> _redirect_chains = new ArrayList<>(10);

  /**
   * Read once, when the class is loaded.
   */
  private static final long REDIRECT_LATENCY = SystemProperties.getInstance().getRecordingRedirectAbandonedLatency();

  public static boolean _debug_regroup = DebugProperties.getDebugState("RedirectManager.regroup");
}
