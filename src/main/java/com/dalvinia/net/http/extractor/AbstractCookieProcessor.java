/*
 * Connects cookie extractors to transaction processing. The extractor entry point and
 * processTransaction both take the user state's cookie jar and pass it, with the request and
 * response, to the subclass's extractCookies. processTransaction always returns false and
 * getPriorityClass always returns 0.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

public abstract class AbstractCookieProcessor extends AbstractCookieExtractor implements TransactionProcessor
{
   private static final long serialVersionUID = 5820225802601580199L;

   /**
    * Implementations update the given jar from the exchange; the assembler can be handed to
    * getDomain or getDomainString to resolve the host.
    */
   public abstract void extractCookies(HttpRequest request, HttpResponse response,
         CookieJar cookies, DataSourceAssembler assembler);
   
   @Override
   public void extractData(HttpRequest request, HttpResponse response,
         UserState user, DataSourceAssembler assembler)
   {
      extractCookies(request, response, user.getCookieJar(), assembler);
   }
   
   public boolean processTransaction(HttpTransaction txn, HttpResponse response, 
            UserState userstate, ServerConnectionHandler adaptor, VirtualUser user, 
            DataSourceAssembler assembler)
   {
      // The request is taken from the transaction, since this entry point receives none directly.
      extractCookies(txn.getRequest(), response, userstate.getCookieJar(), assembler);
      return false;
   }
   
   public int getPriorityClass()
   {
      return 0;
   }
}//end abstract class
