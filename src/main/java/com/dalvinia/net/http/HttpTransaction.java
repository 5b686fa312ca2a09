/*
 * Holds one recorded HTTP request and response together with the actors attached to it (filters,
 * extractors, validators, post-processors), its goals, metrics, title and the data source used to
 * rebuild the request. The central path is getRequestDataSource: it splits the recorded request
 * into start line, headers and body, then splices in the filter targets that the lazily built
 * FilterMap reports for each part. After that it swaps the Content-Length, Cookie, Host and
 * authentication headers for derived sources, and caches the result in _request_source until it is
 * cleared. The FilterMap is built from the current request and filter list, so it is reset
 * whenever the filter list is replaced or copied. Deserialization through readObject tidies the
 * actor lists, re-parents the filter list and normalizes the prerequisite indices.
 */
package com.dalvinia.net.http;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.extractor.AbstractCookieExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.CookieFilter;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.DynamicContentLengthFilter;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.FilterTarget;
import com.dalvinia.net.http.filter.HeaderValueConstantFilter;
import com.dalvinia.net.http.filter.HeaderValueFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.filter.ProxifyStartLineFilter;
import com.dalvinia.net.http.naming.HttpTitleExtractors;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.CookieHeaderDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.HostHeaderSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Only _filter_map is transient, so after deserialization the filter map is rebuilt on demand
 * while the request data source, actors and goals are restored from the stream.
 */
public class HttpTransaction implements Serializable {
   
   public HttpRequest getRequest() {
      return _request;
   }
   
   public void setRequest(HttpRequest request) {
      _request = request;
   }
   
   public HttpResponse getResponse() {
      return _response;
   }
   
   public void setResponse(HttpResponse response) {
      _response = response;
   }
   
   /**
    * Returns the current metrics without creating them, so the result is null until metrics are
    * set or getMetrics is called.
    */
   public HttpTransactionMetrics peekMetrics() {
      return _metrics;
   }
   
   public HttpTransactionMetrics getMetrics() {
      if (_metrics == null) {
         _metrics = new HttpTransactionMetrics();
      }
      return _metrics;
   }
   
   public void setMetrics(HttpTransactionMetrics metrics) {
      _metrics = metrics;
   }
   
   /**
    * Returns null when nothing was intercepted, otherwise a read-only list view over the stored
    * array; it is synchronized with the add and set methods that replace that array.
    */
   public synchronized List<HttpTransaction> getInterceptedTransactions() {
      if (_intercepted_transactions == null) {
         return null;
      }
      else {
         return Collections.unmodifiableList(Arrays.asList(_intercepted_transactions));
      }
   }
   
   /**
    * The first transaction goes through setInterceptedTransactions as a one-element varargs array;
    * each later one replaces the array with the one ArrayUtils.addTo returns.
    */
   public synchronized void addInterceptedTransaction(HttpTransaction transaction) {
      if (transaction == null)
         throw new NullPointerException("transaction");
      if (_intercepted_transactions == null) {
         setInterceptedTransactions(transaction);
      }
      else {
         _intercepted_transactions = ArrayUtils.addTo(_intercepted_transactions, transaction);
      }
   }
   
   /**
    * A null array is accepted and clears the list, but a null element is rejected with its
    * position, e.g. passing (a, null) fails with "null transaction at index 1".
    */
   public synchronized void setInterceptedTransactions(HttpTransaction ... transactions) {
      if (transactions != null) {
         int index = ArrayUtils.indexOf(transactions, null);
         if (index >= 0) {
            throw new IllegalArgumentException("null transaction at index " + index);
         }
      }
      _intercepted_transactions = transactions;
   }
   
   /**
    * A list created here is constructed with this transaction as its parent, which readObject
    * later checks for.
    */
   public HttpFilterList getFilters() {
      if (_filters == null) {
         _filters = new HttpFilterList(this);
      }
      return _filters;
   }
   
   /**
    * The cached FilterMap was derived from the previous list, so it is dropped here and rebuilt by
    * the next getFilterMap call.
    */
   public void setFilters(HttpFilterList filters) {
      _filters = filters;
      
      // new list, reset map
      _filter_map = null;
   }
   
   /**
    * Appends each filter of the given list to this transaction's own list, keeping filters already
    * present; a null argument leaves both the list and the cached map untouched.
    */
   public void copyFilterList(HttpFilterList filters) {
      
      if (filters == null)
         return;
      
      // copy - don't simply set - so as to create this object's own parent filter list
      HttpFilterList our_filters = getFilters();
      for (int i = 0; i < filters.size(); i++) {
         our_filters.addFilter(filters.getFilter(i));
      }
      
      // new list, reset map
      _filter_map = null;
   }
   
   public HttpExtractorList getExtractors() {
      if (_extractors == null) {
         _extractors = new HttpExtractorList();
      }
      return _extractors;
   }
   
   public void setExtractors(HttpExtractorList extractors) {
      _extractors = extractors;
   }
   
   public HttpValidatorList getValidators() {
      if (_validators == null) {
         _validators = new HttpValidatorList();
      }
      return _validators;
   }
   
   public void setValidators(HttpValidatorList validators) {
      _validators = validators;
   }
   
   public TransactionProcessorList getPostProcessors() {
      if (_post_processors == null) {
         _post_processors = new TransactionProcessorList();
      }
      return _post_processors;
   }
   
   public void setPostProcessors(TransactionProcessorList processors) {
      _post_processors = processors;
   }
   
   public com.aldelix.util.Error getError() {
      return _error;
   }
   
   public void setError(com.aldelix.util.Error error) {
      _error = error;
   }
   
   /**
    * Double-checked locking on the volatile field builds the map at most once per reset; if the
    * FilterMap constructor throws, the field stays null and the next call tries again.
    */
   public FilterMap getFilterMap() throws InvalidFilterConfiguration {
      if (_filter_map == null) {
         synchronized (this) {
            if (_filter_map == null)
               _filter_map = new FilterMap(_request, _filters);
         }
      }
      return _filter_map;
   }
   
   /**
    * Returns null when the map has not been built since the last reset.
    */
   public FilterMap peekFilterMap() {
      return _filter_map;
   }
   
   /**
    * The next getFilterMap call rebuilds the map from the request and filter list current at that
    * time.
    */
   public void resetFilterMap() {
      _filter_map = null;
   }
   
   public boolean isSecure() {
      return _secure;
   }
   
   public void setSecure(boolean secure) {
      _secure = secure;
   }
   
   public void setTitle(String title) {
      _title = title;
   }
   
   public String getTitle() {
      return _title;
   }
   
   /**
    * Delegates to the globally registered title extractor with this transaction; the details flag
    * is passed through unchanged.
    */
   public String extractTitle(boolean details) {
      return HttpTitleExtractors.getTitleExtractor().extractTitle(this, details);
   }
   
   public int getTestId() {
      return _testId;
   }
   
   public void setTestId(int testId) {
      _testId = testId;
   }
   
   /**
    * Reads _metrics directly rather than through getMetrics, so metrics must be set first. The
    * request part and the response part (response duration plus time to first byte) are each
    * rescaled by adjustDuration, both with downstreamBandwidth as the new rate and
    * upstreamBandwidth as the recorded rate, and their sum is rounded to a long.
    */
   public long estimateDuration(double downstreamBandwidth, double upstreamBandwidth) {
      // rescales the recorded request and response transfer times to the given bandwidth
      double response_duration_caused_by_client = adjustDuration(_metrics.getRequestDuration(), _metrics.getRequestSize(), downstreamBandwidth, upstreamBandwidth);
      double response_time = _metrics.getResponseDuration() + _metrics.getTimeToFirstByte();
      double duration = adjustDuration(response_time, _metrics.getResponseSize(), downstreamBandwidth, upstreamBandwidth) + response_duration_caused_by_client;
      return Math.round(duration);
   }
   
   /**
    * 8000 * bytes / bandwidth gives milliseconds when the bandwidth is in bits per second. For
    * example time 500, size 10000, new rate 1,000,000 and recorded rate 500,000 gives a recorded
    * transfer of 160, leaving 340 of non-transfer time, plus a new transfer of 80, for 420.
    */
   private static double adjustDuration(double time, long data_size, double calculated_bandwidth, double source_bandwidth) {
      // calculate the network travel time
      final double calc_time = (8000d * data_size) / source_bandwidth;
      
      // keep only the part of the recorded time not spent transferring data
      double adjusted_duration = 0d;
      // When the recorded time is shorter than the computed transfer time, e.g. 100 against 160,
      // the non-transfer part is clamped to 0 so the result never goes below the new transfer
      // time.
      if (calc_time >= time) {
         adjusted_duration = 0d;
      }
      else {
         adjusted_duration = time - calc_time;
      }
      
      adjusted_duration += (8000d * data_size) / calculated_bandwidth;
      
      return adjusted_duration;
   }
   
   /**
    * An unset (null) array is replaced by the shared empty NO_DEPENDANCIES array and logged; the
    * stored array itself is returned, not a copy.
    */
   public int[] getPrerequisiteTransactionIndicies() {
      if (_prerequisite_transaction_indicies == null) {
         Debug.log.out("HttpTransaction.getPrerequisiteTransactionIndicies() - prerequisites undefined, assuming none");
         setPrerequisiteTransactionIndicies(NO_DEPENDANCIES);
      }
      return _prerequisite_transaction_indicies;
   }
   
   /**
    * The array is stored as given; null is allowed and is turned into NO_DEPENDANCIES on the next
    * read.
    */
   public void setPrerequisiteTransactionIndicies(int[] indicies) {
      
      _prerequisite_transaction_indicies = indicies;
   }
   
   /**
    * defaultReadObject must run first so the fields exist. The actor cleanup runs before the
    * filter list is re-parented and may create empty lists through the lazy getters.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      
      in.defaultReadObject();
      
      cleanupActors();
      
      // A filter list read from the stream may not point back to this instance, so it is wrapped
      // in a new list whose parent is this transaction.
      if (getFilters().getParent() != this) {
         _filters = new HttpFilterList(this, _filters);
      }
      
      // Both a missing array and an empty array are normalized to the shared NO_DEPENDANCIES
      // instance.
      if (_prerequisite_transaction_indicies == null || _prerequisite_transaction_indicies.length == 0) {
         _prerequisite_transaction_indicies = NO_DEPENDANCIES;
      }
      
      // When the system property asks for it, the restored request data source is discarded so
      // getRequestDataSource rebuilds it from the request and filters.
      if (SystemProperties.getInstance().isClearDatasourcesOnOpenEnabled()) {
         _request_source = null;
      }
   }
   
   /**
    * The performance goal and the duration goal are the same field; getDurationGoal and
    * setDurationGoal only forward to the performance-goal accessors.
    */
   public TransactionDurationGoal getPerformanceGoal() {
      return _goal;
   }
   
   /** @return the failure rate goal of this transaction, null when none is set. */
   public FailureRateGoal getFailureRateGoal() {
      return _failure_rate_goal;
   }

   public void setFailureRateGoal(FailureRateGoal goal) {
      _failure_rate_goal = goal;
   }

   public TransactionDurationGoal getDurationGoal() {
      return getPerformanceGoal();
   }

   public void setDurationGoal(TransactionDurationGoal goal) {
      setPerformanceGoal(goal);
   }

   public void setPerformanceGoal(TransactionDurationGoal goal) {
      _goal = goal;
   }
   
   /**
    * Walks the list from the end so that removing index i does not shift entries still to be
    * visited. Null entries are removed, and actors carrying one of LEGACY_VIEW_TAGS keep their
    * place but have their tag cleared.
    */
   private static void cleanupActors(ActorList<? extends Actor> actors) {
      
      //clean up any views from filters, validators, extractors lists
      for (int i = actors.size() - 1; i >= 0; i--) {
         Actor actor = actors.get(i);
         if (actor == null) {
            actors.removeActor(i);
         }
         else if (LEGACY_VIEW_TAGS.contains(actor.getTag())) {
            actor.setTag(null);
         }
      }
   }
   
   /**
    * Cleans the filters, validators and extractors but not the post-processors. Extractors that
    * are both cookie extractors and transaction processors are moved to the post-processor list;
    * because the scan runs backwards, they are appended in the reverse of their order in the
    * extractor list.
    */
   private void cleanupActors() {
      cleanupActors(getFilters());
      cleanupActors(getValidators());
      
      // extractors list should also only contain actual extractors
      HttpExtractorList extractors = getExtractors();
      cleanupActors(extractors);
      
      // move cookie extractors to post processors list
      for (int i = extractors.size() - 1; i >= 0; i--) {
         HttpExtractor extractor = extractors.get(i);
         if (extractor instanceof AbstractCookieExtractor && extractor instanceof TransactionProcessor) {
            getPostProcessors().addProcessor((TransactionProcessor)extractor);
            extractors.removeExtractor(i);
         }
      }
   }
   
   /**
    * Null is rejected here; clearRequestDataSource is the way to drop the cached source.
    */
   public synchronized void setRequestDataSource(RequestDataSource src_req){
      if (src_req == null)
         throw new NullPointerException("source");
      _request_source = src_req;
   }
   
   public synchronized RequestDataSource peekRequestDataSource() {
      return _request_source;
   }
   
   public synchronized void clearRequestDataSource() {
      _request_source = null;
   }
   
   /**
    * Builds a new source on every call and neither reads the filters nor touches the cache. The
    * recorded bytes go into the manual context and the derived URL pieces into the automatic one.
    * Only the URL in the request line is replaced by a path source; headers and body stay as
    * recorded bytes.
    */
   public synchronized RequestDataSource generateRawRequestDataSource(){
      DataSourceInitializer manual_context = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
      DataSourceInitializer automatic_context = DataSourceInitializer.createAutomaticContext();
      
      //set up base url
      UrlDataSource base_url_source = new BaseUrlDataSource(automatic_context, manual_context, getRequest());
      RequestLine original_request_line = _request.getRequestLine();
      // Only the first getLength() bytes of the request line buffer are taken, so any spare
      // capacity in the buffer is ignored.
      PartitionableDataSource req_source = ByteArrayDataSource.createFromByteArray(manual_context, original_request_line.peekBytes(), 0, original_request_line.getLength());
      boolean is_proxified = original_request_line.isProxified();
      RequestLineUrlPathSource path_source = new RequestLineUrlPathSource(automatic_context, base_url_source, is_proxified);
      
      
      //set up the basics of the new headerset
      HeaderSet original_header_set = _request.getHeaders();
      PartitionableDataSource headers_source = ByteArrayDataSource.createFromByteArray(manual_context, original_header_set.peekBytes(), 0, original_header_set.getLength());
      
      //Replace request line URL in request data source with url path source
      req_source = req_source.replaceRegion(original_request_line.getUrlStart(), original_request_line.getUrlLength(), path_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
      
      DataSource message_body_source;
      MessageBody original_msg_body = _request.getBody();
      ConstantDataSource msg_body_template;
      // A missing body and a body of zero or negative length are both represented by an empty
      // byte-array source.
      if (original_msg_body == null || original_msg_body.getLength() <= 0) {
         msg_body_template = new ByteArrayDataSource(manual_context, ByteArrayUtils.EMPTY_DATA);
         message_body_source = msg_body_template;
      }
      else {
         msg_body_template = ByteArrayDataSource.createFromByteArray(manual_context, original_msg_body.peekBytes(), 0, original_msg_body.getLength());
         message_body_source = msg_body_template;
      }
      
      RequestDataSource request_source = new RequestDataSource(automatic_context, base_url_source, req_source, headers_source, message_body_source);
      return request_source;
   }
   
   /**
    * The source is built once and cached until it is cleared, replaced or dropped by obliterate.
    * The whole method is synchronized, so concurrent callers get the same instance.
    */
   public synchronized RequestDataSource getRequestDataSource() {
      
      if (_request_source == null) {
         
         // The manual context receives sources that carry recorded bytes, while the automatic
         // context receives sources derived from other sources, such as the URL path, Host value
         // and Content-Length.
         DataSourceInitializer manual_context = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
         DataSourceInitializer automatic_context = DataSourceInitializer.createAutomaticContext();
         // original content
         // automatic because the only data these components contain (with one exception) is data from the original request
         UrlDataSource base_url_source = new BaseUrlDataSource(automatic_context, manual_context, getRequest());
         RequestLine original_request_line = _request.getRequestLine();
         boolean is_proxified = original_request_line.isProxified();
         PartitionableDataSource req_source_original;
         
         
         try {
            // part 0: start line
            FilterTarget[] startline_filters = getFilterMap().getFilterTargets(0);
            if (startline_filters != null && startline_filters.length > 0) {
               for (FilterTarget target : startline_filters) {
                  // Proxify and de-proxify filters only toggle the flag, so the last such filter
                  // in the array decides the final form. Every other start-line filter is spliced
                  // into the URL path of the base URL.
                  if (target._filter instanceof ProxifyStartLineFilter) {
                     is_proxified = true;
                  }
                  else if (target._filter instanceof DeProxyifyStartLineFilter) {
                     is_proxified = false;
                  }
                  else {
                     // what portion of the URL have we replaced?
                     PartitionableDataSource url_path_source = (PartitionableDataSource)base_url_source.getPathSource();
                     
                     // translate filter start location to a location relative to the start of the path
                     int absolute_base_offset = 0;
                     // The path source does not start at byte 0 of the request line, so the filter
                     // offset is shifted to be relative to where the path begins. The recorded
                     // layout (original_request_line.isProxified()) decides the shift, not the
                     // toggled flag. For "GET /a/b HTTP/1.1" the URL starts at 4, so a filter at
                     // offset 7 becomes offset 3 in the path.
                     if (original_request_line.isProxified()) {
                        // if request was proxified - start at end of host name, not beginning of whole URL
                        absolute_base_offset = original_request_line.getUrl().getMap().getHostPortEnd();
                     }
                     else {
                        absolute_base_offset = original_request_line.getUrlStart();
                     }
                     int translated_offset = target._offset - absolute_base_offset;
                     //manual because this string influenced by recorded url
                     DataSource filter_source = target._filter.convertToDataSource(original_request_line.peekBytes(), target._offset, target._length);
                     
                     // insert filter target between base string and original path
                     PartitionableDataSource new_path_source = url_path_source.replaceRegion(translated_offset, target._length, filter_source, DataSourceReplacementConflictHandler.INSERT_AFTER);
                     // replaceReference returns a new URL source with the path swapped, so
                     // base_url_source is reassigned and the next start-line filter works on the
                     // updated path.
                     UrlDataSource update_path_url = (UrlDataSource)base_url_source.replaceReference(url_path_source, new_path_source);
                     base_url_source = update_path_url;
                  }
               }
            }
         }
         catch (InvalidFilterConfiguration ifc) {
            // do nothing, filter configuration checker should have reported these
         }
         // The request line is rebuilt only after the filter loop, so the path source sees the
         // final base URL and the final proxified flag.
         req_source_original = ByteArrayDataSource.createFromByteArray(manual_context, original_request_line.peekBytes(), 0, original_request_line.getLength());
         RequestLineUrlPathSource path_source = new RequestLineUrlPathSource(automatic_context, base_url_source, is_proxified);
         PartitionableDataSource req_source = req_source_original;       
         req_source = req_source.replaceRegion(original_request_line.getUrlStart(),
               original_request_line.getUrlLength(), path_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
         
         
         HeaderSet original_header_set = getRequest().getHeaders();
         PartitionableDataSource headers_source = ByteArrayDataSource.createFromByteArray(manual_context, original_header_set.peekBytes(), 0, original_header_set.getLength());
         // The header map supplies whole-line offsets, used below when an entire header line is
         // replaced rather than just its value.
         HeaderSetMap headerset_map = original_header_set.getMap();
         
         try {
            // part 1: headers
            FilterTarget[] header_filters = getFilterMap().getFilterTargets(1);
            
            // Part 1 holds the header targets. Cookie, dynamic Content-Length and Host de-proxify
            // filters are skipped because the loop over headers further down rebuilds those
            // headers. Constant-value filters tagged "DefaultFilterApplicator" are skipped as
            // well.
            if (header_filters != null) {
               for (FilterTarget target : header_filters) {
                  
                  // skip if the filter is for cookie -- we'll restore the cookie header with special class
                  // also skip if it's a dynamic header like content-length
                  if (!(target._filter instanceof CookieFilter) && !(target._filter instanceof DynamicContentLengthFilter) &&
                        !(target._filter instanceof DeProxyifyHostHeaderFilter)) {
                     
                     // also skip synthesized filters
                     if (!(target._filter instanceof HeaderValueConstantFilter) || !"DefaultFilterApplicator".equals(target._filter.getTag())) {
                        DataSource header_filter_source = target._filter.convertToDataSource(getRequest().getHeaders().peekBytes(), target._offset, target._length);
                        
                        // needed to preserve proxy support:
                        //  if filter is on host header value filter, then set request URL host to host null filter target referred to
                        //  otherwise filter => replace to filter location
                        if (target._filter instanceof HeaderValueFilter && original_header_set.getHeaderType(((HeaderValueFilter)target._filter).getHeaderIndex()).equals(HeaderID.HOST)) {
                           base_url_source = (UrlDataSource)base_url_source.replaceReference(base_url_source.getHostAddressSource(), header_filter_source);
                        }
                        else {
                           if (target._filter instanceof HeaderValueConstantFilter &&
                                 ((HeaderValueConstantFilter)target._filter).getHeaderID().equals(HeaderID.HOST)) {
                              base_url_source = (UrlDataSource)base_url_source.replaceReference(base_url_source.getHostAddressSource(), header_filter_source);
                           }
                           else {
                              headers_source = headers_source.replaceRegion(target._offset, target._length, header_filter_source, DataSourceReplacementConflictHandler.INSERT_AFTER);
                           }
                        }
                     }
                  }
               }
            }
         }
         catch (InvalidFilterConfiguration ifc) {
            // do nothing, filter configuration checker should have reported these
         }
         
         PartitionableDataSource message_body_source;
         MessageBody original_msg_body = getRequest().getBody();
         byte[] original_message_body_bytes;
         if (original_msg_body == null || original_msg_body.getLength() <= 0) {
            original_message_body_bytes = ByteArrayUtils.EMPTY_DATA;
            message_body_source = new ByteArrayDataSource(manual_context, original_message_body_bytes);
         }
         else {
            original_message_body_bytes = original_msg_body.peekBytes();
            message_body_source = ByteArrayDataSource.createFromByteArray(manual_context, original_message_body_bytes, 0, original_msg_body.getLength());
         }
         
         // Part 2 holds the body targets. Each filter reads the original body bytes, so its
         // offsets are relative to the recorded body rather than to the body after earlier
         // filters.
         try {
            // part 2: body
            FilterTarget[] body_filters = getFilterMap().getFilterTargets(2);
            
            if (body_filters != null) {
               for (FilterTarget target : body_filters) {
                  byte[] body_bytes = original_message_body_bytes;
                  DataSource filter_source = target._filter.convertToDataSource(body_bytes, target._offset, target._length);
                  message_body_source = message_body_source.replaceRegion(target._offset, target._length, filter_source, DataSourceReplacementConflictHandler.INSERT_AFTER);
               }
            }
         }
         catch (InvalidFilterConfiguration ifc) {
            // do nothing, filter configuration checker should have reported these
         }
         
         // Goes over every recorded header by index. Content-Length and Host replace only the
         // value, while Cookie and the proxy or server authentication headers replace the whole
         // line. All offsets come from the recorded header set.
         for (int i = 0; i < original_header_set.getNumberHeaders(); i++) {
            int value_start_offset = original_header_set.getHeaderValueStart(i);
            int value_len = original_header_set.getHeaderValueLength(i);
            int line_start_offset = headerset_map.getHeaderStartIndex(i);
            int line_len = headerset_map.getHeaderLength(i);
            HeaderID hid = original_header_set.getHeaderType(i);
            
            // If the body source is still a constant source, the recorded Content-Length is kept.
            // Otherwise the value is derived from the body source through ByteLengthTransform, so
            // it follows the body as played back.
            if (HeaderID.CONTENT_LENGTH.equals(hid)) {
               if (message_body_source instanceof ConstantDataSource) {
                  // constant data source doesn't need special content length
               }
               else {
                  TransformedDataSource transformed_content_length = new TransformedDataSource(automatic_context, message_body_source, ByteLengthTransform.INSTANCE);
                  headers_source = headers_source.replaceRegion(value_start_offset, value_len, transformed_content_length, DataSourceReplacementConflictHandler.REPLACE_ALL);
               }
            }
            else if (HeaderID.COOKIE.equals(hid)) {
               // The cookie line is rebuilt from the header index and the base URL, which is why
               // cookie filters were skipped above.
               CookieHeaderDataSource cookie_line = new CookieHeaderDataSource(automatic_context, i, base_url_source);
               headers_source = headers_source.replaceRegion(line_start_offset, line_len, cookie_line, DataSourceReplacementConflictHandler.REPLACE_ALL);
            }
            else if (HeaderID.HOST.equals(hid)) {
               // The Host value is derived from the base URL, which already reflects any Host
               // filter applied above.
               HostHeaderSource host_source = new HostHeaderSource(automatic_context, base_url_source);
               headers_source = headers_source.replaceRegion(value_start_offset, value_len, host_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
            }
            else if (HttpAuthenticationType.PROXY.request_header.equals(hid)) {
               AuthenticationDataSource auth_source = new AuthenticationDataSource(automatic_context, HttpAuthenticationType.PROXY);
               headers_source = headers_source.replaceRegion(line_start_offset, line_len, auth_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
            }
            else if (HttpAuthenticationType.SERVER.request_header.equals(hid)) {
               AuthenticationDataSource auth_source = new AuthenticationDataSource(automatic_context, HttpAuthenticationType.SERVER);
               headers_source = headers_source.replaceRegion(line_start_offset, line_len, auth_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
            }
            
         }
         
         // The request line, headers and body sources are combined with the base URL and cached
         // for later calls.
         _request_source = new RequestDataSource(automatic_context, base_url_source, req_source, headers_source, message_body_source);
      }
      
      return _request_source;
   }
   
   public ParserPreferences getParserPreferences() {
      if (_parser_preferences == null) {
         _parser_preferences = new ParserPreferences();
      }
      return _parser_preferences;
   }
   
   public void setParserPreferences(ParserPreferences parser_preferences) {
      this._parser_preferences = parser_preferences;
   }
   
   /**
    * Releases the request data source and the filters.
    */
   public void obliterate() {
      // flush data sources
      _request_source = null;
      
      // flush filters
      _filters = null;
      _filter_map = null;
   }
   
   /**
    * Returns false while no request data source has been built, whatever filters exist. It is true
    * only when the cached source contains data authored by a person, by ASM or by the
    * authentication wizard.
    */
   public boolean hasDynamicContent() {
      if (_request_source == null) {
         return false;
      }
      // Human-authored data and data that ASM or the authentication wizard put in are dynamic.
      if (DataSourceAnalyzer.isProAuthored(_request_source)
            || DataSourceAnalyzer.isAuthoredBy(_request_source, AutomatedDataSourceAuthor.ASM)
            || DataSourceAnalyzer.isAuthoredBy(_request_source, AutomatedDataSourceAuthor.AuthenticationWizard)) {
         return true;
      }
      return false;
   }
   
   public void setFilteredByHostname(boolean filtered) {
      _is_filtered_by_hostname = filtered;
   }
   
   public boolean getFilteredByHostname() {
      return _is_filtered_by_hostname;
   }
   
   private HttpRequest _request;
   private HttpResponse _response;
   
   private HttpFilterList _filters;
   private HttpExtractorList _extractors;
   private HttpValidatorList _validators;
   /**
    * Lazily created by getPostProcessors. readObject moves cookie extractors that are also
    * transaction processors into this list.
    */
   private TransactionProcessorList _post_processors = null;
   
   private ParserPreferences _parser_preferences;
   
   private com.aldelix.util.Error _error;
   private boolean _secure = false;
   private TransactionDurationGoal _goal = null;
   private FailureRateGoal _failure_rate_goal = null;
   private boolean _is_filtered_by_hostname = false;
   
   /**
    * Volatile for the double-checked locking in getFilterMap, and transient because it is always
    * derivable from the request and filter list.
    */
   private transient volatile FilterMap _filter_map;
   /**
    * Serialized with the transaction, unless the clear-on-open system property drops it in
    * readObject.
    */
   private RequestDataSource _request_source;
   
   private String _title = null;
   
   private HttpTransactionMetrics _metrics;
   
   /**
    * Null means no intercepted transactions; when set, the array never contains null elements.
    */
   private HttpTransaction[] _intercepted_transactions = null;
   
   /**
    * Null means not yet defined; getPrerequisiteTransactionIndicies and readObject replace null
    * with NO_DEPENDANCIES.
    */
   private int[] _prerequisite_transaction_indicies;
   static final long serialVersionUID = 4956285712956494376L;
   /**
    * A single shared empty array that every transaction without prerequisites may hold.
    */
   public static final int[] NO_DEPENDANCIES = new int[0];
   /**
    * Tags cleared from actors by cleanupActors when a transaction is deserialized.
    */
   private static final Collection<String> LEGACY_VIEW_TAGS = Arrays.asList("FieldEditDialogTag", "ActorsView");
   /**
    * The localized page-title text wrapped in angle brackets, built once when the class loads.
    */
   public static final String PAGE_TITLE = "<" + TextFactory.getText("HttpTransaction.page.title") + ">";
   
   private int _testId = 0;

}
