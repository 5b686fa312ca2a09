package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.dalvinia.net.http.UserState;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enumerates every combination of rows across the DataSets a DataSource references, passing each
 * combination to the listener.
 */
public class DataSourceValueEstimator
{
  public interface ValueEnumerationListener
  {
    public abstract void tryValue(DataSourceAssembler asm,
                                  DataSource source)
      throws OutOfDataError;
  };

  private final Repository _repo;

  public DataSourceValueEstimator(Repository repo)
  {
    if (null == repo)
      throw new NullPointerException("repo");
    _repo = repo;
  }

  /**
   * Builds a new DataSet with the same name, field names and peeked values, flagged reusable and
   * sharable.
   */
  private static DataSet replicateAsPermutable(DataSet ds)
  {
    final DataSet ds2 = new DataSet(ds.getName(),
                                    ds.getFieldNames(),
                                    ds.peekValues());
    ds2.setReusable(true);
    ds2.setSharable(true);
    return ds2;
  }

  /**
   * @return list of referenced DataSets, each suppling a distinct Dataset;
   * DataSets are ignored if not found in the repository.
   */
  private Collection<DataSet> getDataSets(Collection<DatasetParameterSource> dps)
  {
    // Keyed by dataset name, so several references to one dataset give a single entry. Values come
    // back in hash order, not reference order.
    final Map<String, DataSet> result = new HashMap<String, DataSet>();
    for (DatasetParameterSource dp: dps)
    {
      final String name = dp.getParamID().getDataset();
      // impose set-like behavior
      if (result.containsKey(name))
        continue;
      final DataSet ds = _repo.getDataset(name);
      if (null == ds)
        continue; // dangling reference; blow it off
      result.put(name, ds);
    }
    return result.values();
  }

  /**
   * The number of listener calls is the product of the row counts. For example, datasets of 3 and
   * 4 rows give up to 12 calls. Empty datasets are dropped, so they do not make the product zero.
   * An OutOfDataError from the listener ends the whole enumeration.
   */
  public void estimateValues(DataSource dst,
                             ValueEnumerationListener lis)
    throws OutOfDataError
  {
    // collect all useable DataSets
    final Collection<DatasetParameterSource> dpsis =
      DataSourceAnalyzer.findReferencedDataSourcesOfType(dst, DatasetParameterSource.class);
    final Collection<DataSet> tempdss = getDataSets(dpsis);
    final List<DataSet> permutable = new ArrayList<DataSet>(tempdss.size());
    for (DataSet ds: tempdss)
    {
      // ignore empty Datasets
      if (ds.getNumberRows() > 0)
      {
        permutable.add(replicateAsPermutable(ds));
      }
    }
    // Synthesize an assember to use for propagating the params
    final UserState us = UserState.createUnextractableState();
    final ParameterProvider pp = new ParameterProvider(new ParameterSetProvider(permutable, false));
    us.setParameterProvider(pp);
    final DataSourceAssembler asm = new DataSourceAssembler(us);
    // enumerate values
    estimate(asm, dst, permutable, lis);
  }

  /**
   * Enumerate the rows of each remaining DataSet, trying a value once
   * no DataSets remain.
   */
  private void estimate(DataSourceAssembler asm,
                        DataSource dst,
                        List<DataSet> remdss, // remaining data sets
                        ValueEnumerationListener lis)
    throws OutOfDataError
  {
    // Base case, reached once per row combination. With no usable datasets the listener is called
    // exactly once.
    if (remdss.isEmpty())
    {
      // try what was given
      lis.tryValue(asm, dst);
    }
    else
    {
      final DataSet ds = remdss.get(0);
      // A view of the rest of the list. The recursion never modifies the list, so the view stays
      // valid.
      final List<DataSet> nds = remdss.subList(1, remdss.size());
      // permute this dataset: loop
      for (int i = ds.getNumberRows(); i > 0; i--)
      {
        // process the sub-datasets for this current row of this DS
        estimate(asm, dst, nds, lis);
        // reset value cache; various sources may be ingnoring input from us
        asm.reset();
        // advance to next position, and loop
        final boolean advanced = asm.getUserState().getParameterProvider().advance(ds.getName());
        if (!advanced)
        {
          // end of DS; terminated.
          break;
        }
      }
    }
  }
}
