/*
 * Produces a value by first running an HTTP extractor over the current transaction's request and
 * the response held in a transaction-local user state, then writing a second source that can read
 * what the extractor stored. Extraction works only when the assembler's user state is a
 * TransactionLocalUserState; otherwise, or when the extractor cannot find its source, the write
 * fails with OutOfDataError. The extractor's user variables are cleared after each write,
 * successful or not, so those values don't carry into later writes. Replacement rewrites only the
 * extractor.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.TransactionLocalUserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;

import java.util.ArrayList;
import java.util.List;

/**
 * DataSource that manifests as extracted fields from a separate message
 */
public
class EmbeddedExtractorDataSource extends AbstractCompoundDataSource
{
  /**
   * Copy constructor that shares the extractor and source objects with the original;
   * wrapChildReplacements then overwrites the copy's extractor.
   */
  private
  EmbeddedExtractorDataSource(EmbeddedExtractorDataSource o)
  {
    super(DataSourceInitializer.createCopyContext(o));
    // shallow-clone these
    _extractor = o._extractor;
    _source = o._source;
  }

  public
  EmbeddedExtractorDataSource(final DataSourceInitializer vParams,
                              final HttpExtractor aExtractor,
                              final DataSource aSource)
  {
    super(vParams);
    _extractor = aExtractor;
    _source = aSource;
  }

  @Override
  public
  void write(final DataSourceAssembler asm)
    throws OutOfDataError
  {
    try
    {
      // The cast below needs the transaction-local state because it holds the response; any other
      // user state has no response to extract from, so that is reported as out-of-data.
      if (!(asm.getUserState() instanceof TransactionLocalUserState))
        throw new OutOfDataError(TextFactory.getText("EmbeddedExtractorDataSource.out_of_context"));
      final TransactionLocalUserState txls = (TransactionLocalUserState) asm.getUserState();
      // Extraction runs before _source is written so values it sets in the user state are there
      // when _source reads them.
      _extractor.extractData(asm.getTransaction().getRequest(),
                             txls.getResponse(),
                             asm.getUserState(),
                             asm);
      _source.write(asm);
    }
    catch (ExtractorSourceNotFoundException e)
    {
      // Converting this to OutOfDataError lets callers treat a missing extraction source like any
      // other lack of data.
      throw new OutOfDataError(e.getLocalizedMessage());
    }
    finally
    {
      // clear state from the pseudo-variables
      for ( final String name: _extractor.getUserVariableNames())
        asm.getUserState().clearVariable(name);
    }
  }

  @Override
  protected
  DataSource wrapChildReplacements(final DataSourceReplacementContext replContext)
  {
    final EmbeddedExtractorDataSource res = new EmbeddedExtractorDataSource(this);
    // Only the extractor goes through replacement; the copy keeps the same _source.
    res._extractor = (HttpExtractor) _extractor.replaceReferences(replContext);
    // Returning this when nothing changed preserves identity, so callers can detect "no
    // replacement" by reference; the copy is then dropped.
    return (res._extractor == _extractor) ? this : res;
  }

  @Override
  public
  List<DataSource> getReferences()
  {
    // References are a fresh list of the extractor's dependencies; _source is not among them.
    return new ArrayList<DataSource>(_extractor.getDependencies());
  }

  @Override
  public
  boolean equals(final Object o)
  {
    if (null == o)
      return false;
    if (!getClass().equals(o.getClass()))
      return false;
    final EmbeddedExtractorDataSource eex = (EmbeddedExtractorDataSource) o;
    if (!_extractor.equals(eex._extractor))
      return false;
    if (!_source.equals(eex._source))
      return false;
    return true;
  }

  @Override
  public
  int hashCode()
  {
    // Combines the same three things equals compares: class, extractor and source.
    return _extractor.hashCode() ^ _source.hashCode() ^ getClass().hashCode();
  }

  @Override
  public
  String toString()
  {
    return _extractor.getDescription().toString();
  }

  public HttpExtractor getExtractor()
  {
    return _extractor;
  }

  public DataSource getSource()
  {
    return _source;
  }

  private         HttpExtractor _extractor;
  private         DataSource    _source;
  private static final long serialVersionUID = -6849231574184257790L;
}
