package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.ParameterSubstitution;
import com.aldelix.trainer.model.ParameterSubstitutionList;
import com.aldelix.util.BufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A HttpAssembler which constructs HTTP requests from
 * {@link HttpTransaction} objects.
 */
public class HttpAssemblerAdapter implements HttpAssembler<HttpRequest>
{
   /**
    * Stack of request sources. The last entry is the next request to assemble, and
    * _base_request_index points at the entry added by startBaseRequest().
    */
   private final List<RequestDataSource> _sources = new ArrayList<RequestDataSource>(8);
   private DataSourceAssembler _assembler;
   private HttpRequest _message;
   private ByteBuffer[] _buffers = null; 
   /**
    * Set to -1 by setMessage() and stays -1 until startBaseRequest() records a position.
    */
   private int _base_request_index = 0;
   /**
    * -1 in both byte counters means not initialized. init() sets them to a real total and to 0.
    */
   private int _total_bytes = -1;
   private int _bytes_written = -1;
   
   /**
    * Creates a new HttpRequestAssembler.
    */
   public HttpAssemblerAdapter(DataSourceAssembler assembler)
   {
      _assembler = assembler;
   }
   
   /**
    * Pushes a DataSource onto the stack to serve as the source of the
    * next message in the transaction started by
    * {@link #startMessage(com.dalvinia.net.http.HttpRequest, com.dalvinia.net.http.HttpTransaction)}.
    * @param s The source for the message.
    * @throws NullPointerException
    */
   public void pushSource(RequestDataSource s)
   {
      if (s == null)
         throw new NullPointerException("source");
      _sources.add(s);
   }
   
   /**
    * @return the data source which will serve as the source for the current
    *    location in the captured transaction.
    */
   public RequestDataSource getNextRequest()
   {
      // Top of the stack. ArrayList.get throws IndexOutOfBoundsException when no source has been
      // pushed.
      return _sources.get(_sources.size()-1);
   }
   
   public RequestDataSource getBaseRequest()
   {
      return _sources.get(_base_request_index);
   }
   
   public void substituteNextRequest(RequestDataSource request)
   {
      if (request == null)
         throw new NullPointerException("source");
      // Replaces the top entry without changing the stack depth. If the top is the base request,
      // the base request is replaced too.
      _sources.set(_sources.size()-1,request);
   }
   
   /**
    * Does not clear earlier sources, so the base request is pushed on top of whatever is already
    * held. Only setMessage() empties the stack first.
    */
   public void startMessage(HttpRequest message, HttpTransaction txn)
   {
      _message = message;
      // Cleared so isInitialized() and isComplete() report false until init() runs for this
      // message.
      _total_bytes = -1;
      _bytes_written = -1;
      _buffers = null;
      _assembler.setTransaction(txn);
      if (txn != null)
         this.startBaseRequest(txn.getRequestDataSource());
   }
   
   public void setMessage(HttpRequest message, HttpTransaction txn)
   {
      // Identity check: passing the same message again keeps the current stack, buffers and
      // counters.
      if (_message == message)
         return;
      
      _sources.clear();
      _base_request_index = -1;
      
      this.startMessage(message, txn);         
   }
   
   /**
    * Begins assembling a transaction.
    * Called automatically from startMessage(). 
    */
   public void startBaseRequest(RequestDataSource source)
   {
      if (source == null) throw new NullPointerException("source");
      // The index is taken before the add, so it equals the position of the new entry.
      _base_request_index = _sources.size();
      _sources.add(source);
   }
   
   @Override public HttpRequest getMessage()
   {
      return _message;
   }
   
   @Override public void init() throws OutOfDataError
   {
      if (_sources.isEmpty())
         throw new IllegalStateException("no request source supplied");
      
      // Assembles from the top of the stack, which can differ from the base request after
      // pushSource() or substituteNextRequest().
      _buffers = DataSourceAssembler.getValue(_assembler,this.getNextRequest());
      _bytes_written = 0;
      // Measured before any write, so _bytes_written reaches exactly this value once every buffer
      // is drained.
      _total_bytes = BufferUtils.measureRemainingSize(_buffers);
   }
   
   @Override public boolean isInitialized()
   {
      return (_buffers != null);
   }
   
   /**
    * Requires init() first. Fully drained buffers have nothing remaining and copy nothing, so
    * repeated calls resume where the last one stopped. Example: with buffers of 10 and 20 bytes
    * and 25 free in the target, 10 + 15 bytes are copied and the second buffer keeps 5 for the
    * next call.
    */
   @Override public int writeBytes(ByteBuffer target)
   {
      int bytes_written = 0;
      for (ByteBuffer source : _buffers)
      {
         if (source.remaining() <= target.remaining())
         {
            bytes_written += source.remaining();
            target.put(source);            
         }
         else
         {
            // copy only as much of this buffer as fits into the target
            int source_limit = source.limit();
            // The limit is narrowed so put() copies only what fits, instead of throwing
            // BufferOverflowException. The limit is restored below so the unread tail stays
            // available.
            source.limit(target.remaining() + source.position());
            bytes_written += source.remaining();
            target.put(source);
            source.limit(source_limit);
            break;
         }
      }
      _bytes_written += bytes_written;
      return bytes_written;
   }
   
   @Override public int getTotalBytes()
   {
      return _total_bytes;
   }
   
   @Override public int getBytesWritten()
   {
      return _bytes_written;
   }
   
   @Override public boolean isComplete()
   {
      if (this.isInitialized())
      {
         // A zero-length message is complete as soon as init() has run.
         if (_bytes_written == _total_bytes)
         {
            return true;
         }
      }
      return false;
   }
   
   @Override public int captureIndexOfBaseMessage()
   {
      return _base_request_index;
   }
   
   public void setAssembler(DataSourceAssembler assembler)
   {
      _assembler = assembler;
   }
   
   public DataSourceAssembler getAssembler()
   {
      return _assembler;
   }
   
   @Override public int countHeldMessages()
   {
      return _sources.size();
   }
   
   @Override public HttpRequest captureWrittenMessage(int message)
   {
      // Each part is rebuilt by evaluating the source again through the assembler. Null is
      // returned when any part runs out of data.
      if (Utils.checkBoundries(0,message,_sources.size()-1))
      {
         try
         {
            RequestDataSource source = _sources.get(message);
            return new HttpRequest(
                  new RequestLine(
                        DataSourceAssembler.getValueAsByteArray(
                              _assembler,
                              source.getStartLineSource())),
                  new HeaderSet(
                        DataSourceAssembler.getValueAsByteArray(
                              _assembler,
                              source.getHeaderSource())),
                  new MessageBody(
                        DataSourceAssembler.getValueAsByteArray(
                              _assembler,
                              source.getBodySource())));
         }
         catch (OutOfDataError oode)
         {
            Debug.log.out("HttpAssemblerAdapter.captureWrittenMessage() - unable to create message due to incomplete assembly",oode);
            return null;
         }
      }
      else
      {
         return null;
      }
   }
   
   public ParameterSubstitutionList captureSubstitutions()
   {
      // Null, not an empty list, when nothing is held or init() has not run.
      if (_sources.isEmpty() || !this.isInitialized())
         return null;
      List<ParameterSubstitution> subs = new ArrayList<ParameterSubstitution>();
      // Shared across all requests and segments. A source reachable from several places is walked
      // only the first time: start line before headers before body.
      Set<DataSource<?>> visited = new HashSet<DataSource<?>>();
      
      // Collect substitutions from all request parts
      for (RequestDataSource reqSource : _sources)
      {
         collectSubstitutionsFromDataSource(reqSource.getStartLineSource(), 0, subs, visited);
         collectSubstitutionsFromDataSource(reqSource.getHeaderSource(), 1, subs, visited);
         collectSubstitutionsFromDataSource(reqSource.getBodySource(), 2, subs, visited);
      }
      
      // Deduplicate substitutions
      List<ParameterSubstitution> deduped = deduplicateSubstitutions(subs);
      // An empty result is reported as null.
      return deduped.isEmpty() ? null : new ParameterSubstitutionList(deduped);
   }
   
   /**
    * Removes duplicate substitutions based on name, source type, dataset name, column name, and substituted value.
    */
   private List<ParameterSubstitution> deduplicateSubstitutions(List<ParameterSubstitution> subs)
   {
      // Lists of zero or one entry are returned as the same instance.
      if (subs == null || subs.size() <= 1)
      {
         return subs;
      }
      
      Set<String> seen = new HashSet<String>();
      List<ParameterSubstitution> result = new ArrayList<ParameterSubstitution>();
      
      for (ParameterSubstitution sub : subs)
      {
         // Create a key from name, source, dataset, column, and substituted value
         String key = sub.getName() + "|" + sub.getSource() + "|" + 
            (sub.getDatasetName() != null ? sub.getDatasetName() : "") + "|" +
            (sub.getColumnName() != null ? sub.getColumnName() : "") + "|" +
            (sub.getSubstitutedValue() != null ? sub.getSubstitutedValue() : "");
         
         // The first occurrence wins and the original order is kept.
         if (!seen.contains(key))
         {
            seen.add(key);
            result.add(sub);
         }
      }
      
      return result;
   }
   
   /**
    * Recursively collects substitutions from a data source and its sub-sources.
    * @param source The data source to collect substitutions from
    * @param segment The segment number (0=start line, 1=headers, 2=body)
    * @param subs The list to add substitutions to
    * @param visited Set of visited data sources to avoid infinite recursion
    */
   private void collectSubstitutionsFromDataSource(DataSource<?> source, int segment, List<ParameterSubstitution> subs, Set<DataSource<?>> visited)
   {
      if (source == null)
         return;
      
      // Avoid infinite recursion by tracking visited sources
      if (visited.contains(source))
         return;
      // Marked before descending, so cycles end and shared children are walked once.
      visited.add(source);
      
      if (source instanceof RegionReplacerDataSource)
      {
         RegionReplacerDataSource<?> replacer = (RegionReplacerDataSource<?>)source;
         
         for (RegionReplacerDataSource.Replacement replacement : replacer.getReplacements())
         {
            DataSource<?> repSource = replacement.getDataSource();
            
            // Create a substitution entry for each replacement
            ParameterSubstitution sub = createSubstitutionFromDataSource(repSource, segment);
            if (sub != null)
            {
               subs.add(sub);
            }
            
            // Also recursively check the replacement source for nested parameters
            collectSubstitutionsFromDataSource(repSource, segment, subs, visited);
         }
      }
      
      // Not an else: a replacer that is also compound has its references walked as well.
      if (source instanceof CompoundDataSource)
      {
         CompoundDataSource<?> compound = (CompoundDataSource<?>)source;
         
         // Recursively collect from all referenced sources
         for (DataSource<?> child : compound.getReferences())
         {
            collectSubstitutionsFromDataSource(child, segment, subs, visited);
         }
      }
   }
   
   /**
    * Creates a ParameterSubstitution entry from a data source if it's a parameter reference.
    * Also handles nested sources and transformations.
    */
   private ParameterSubstitution createSubstitutionFromDataSource(DataSource<?> source, int segment)
   {
      if (source == null)
         return null;
      
      // Unwrap transformations and nested wrappers to find the actual parameter
      DataSource<?> unwrapped = unwrapDataSource(source);
      if (unwrapped != source)
      {
         source = unwrapped;
         if (source == null)
            return null;
      }
      String name = null;
      String sourceType = "Variable";
      String description = "";
      // Description and recorded value are always left empty here.
      String recordedValue = "";
      String substitutedValue = "";
      String datasetName = null;
      String columnName = null;
      
      // The first matching type wins, so ReferenceDataSource is only tried after the more specific
      // types. Any other type yields no name and no entry.
      if (source instanceof DatasetParameterSource)
      {
         DatasetParameterSource dps = (DatasetParameterSource)source;
         ParamID paramId = dps.getParamID();
         name = paramId.toString();
         datasetName = paramId.getDataset();
         columnName = paramId.getField();
         sourceType = "Dataset";
      }
      else if (source instanceof UserStateSource)
      {
         UserStateSource<?> userSource = (UserStateSource<?>)source;
         name = userSource.getVariableName();
         sourceType = "Variable";
      }
      else if (source instanceof EmbeddedExtractorDataSource)
      {
         sourceType = "Extractor";
         name = source.toString();
      }
      else if (source instanceof CookieHeaderDataSource)
      {
         sourceType = "Cookie";
         name = "Cookie";
      }
      else if (source instanceof ReferenceDataSource)
      {
         name = source.toString();
         sourceType = "Variable";
      }
      
      if (name == null || name.isEmpty())
         return null;
      
      // Try to get the current substituted value
      try
      {
         // Evaluated now. Failures become marker text so that one unavailable value does not drop
         // the entry.
         substitutedValue = DataSourceAssembler.getValueAsString(_assembler, (DataSource<? super DataSourceAssembler>) source);
      }
      catch (OutOfDataError e)
      {
         substitutedValue = "<unavailable>";
      }
      catch (ClassCastException e)
      {
         substitutedValue = "<type error>";
      }
      
      return new ParameterSubstitution(name, description, sourceType, recordedValue, substitutedValue, segment, datasetName, columnName);
   }
   
   /**
    * Unwraps transformations and single-element concatenations to find the actual parameter source.
    */
   private DataSource<?> unwrapDataSource(DataSource<?> source)
   {
      if (source == null)
         return null;
      
      // Handle TransformedDataSource - unwrap to get the source being transformed
      if (source instanceof TransformedDataSource)
      {
         TransformedDataSource<?> transformed = (TransformedDataSource<?>)source;
         // Recursion strips chains of transforms down to the innermost source.
         return unwrapDataSource(transformed.getTransformedSource());
      }
      
      // Handle ConcatenatingDataSource - if it contains only one source, unwrap it
      if (source instanceof ConcatenatingDataSource)
      {
         ConcatenatingDataSource<?> concat = (ConcatenatingDataSource<?>)source;
         // Only a single-part concatenation without list delimiters is unwrapped. Anything else is
         // returned unchanged.
         if (concat.length() == 1 && !concat.hasListDelimiters())
         {
            return unwrapDataSource(concat.getSource(0));
         }
      }
      
      return source;
   }
}
