package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Extracts from the n-th accepted occurrence of the parameter instead of the first.
 */
public class ContentIndexedUrlExtractor extends ContentUrlParameterExtractor
{
   /** Searches for the given 'parameter' in content, and extracts the value following it into the given user
    * variable.  The parameter must be immediately followed by '=' sign, which is then skipped as part of the search,
    * so if you supply 'abc' as param_name, then HTML source including 'xdef=1&abcd=2' will NOT match (due 
    * to wrong characters before the '='), but 'xdef=1&abc=2' will match, placing '2' in the user variable. */
   public ContentIndexedUrlExtractor(DataSource param_name, int matches, boolean quoted_attribs_only, String user_var_name, IVariableDecoder decoder)
   {
      super(param_name, quoted_attribs_only, user_var_name, decoder);
      _match_on_iteration = matches;
   }
   @Deprecated
   public ContentIndexedUrlExtractor(byte[] param_name, int matches, boolean quoted_attribs_only, String user_var_name)
   {
      super(param_name, quoted_attribs_only, user_var_name);
      _match_on_iteration = matches;
   }
   
   @Override
   public synchronized byte[] extractData(HttpRequest request, HttpResponse response, DataSourceAssembler assembler) throws OutOfDataError
   {
      // The countdown is instance state, so calls are synchronized. Each call re-arms it at the
      // start, so a value left behind by an exception does not carry over.
      _matches_remaining = _match_on_iteration;
      byte[] result = super.extractData(request, response, assembler);
      _matches_remaining = -1;
      return result;
   }
   
   @Override
   protected byte[] extract(byte[] content, int start, int end, byte[] searchKey)
   {
      // Pre-decrement. With matches = 3, the first two candidates return null and the search goes
      // on; the third is extracted. A count of 0 or less never reaches zero, so nothing is
      // extracted.
      if(-- _matches_remaining != 0)
      {
         return null;
      }
      return super.extract(content, start, end, searchKey);
   }
   
   public CharSequence getDescription()
   {
      return TextFactory.getText("ContentIndexedUrlExtractor.description", 
            new Object[]{getLocationDescription(), getSearchKeyDescription(), 
            getVariableName(), Integer.valueOf(_match_on_iteration)});
   }
   
   /**
    * Only meaningful during extractData, so it is not serialized.
    */
   private transient int _matches_remaining = -1;
   private final int _match_on_iteration;
   
   private static final long serialVersionUID = -6738377771683815400L;
}//end class
