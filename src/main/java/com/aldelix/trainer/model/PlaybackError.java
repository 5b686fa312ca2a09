package com.aldelix.trainer.model;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

/** 
 * Represents an exception thrown while playing back a transaction in a test case.
 *
 *
 */
public class PlaybackError extends com.aldelix.util.Error
{
    /**
     * Create a new instance.
     *
     * @param time the time at which the error occurred
     * @param strError a human readable description
     * @param metric_set_id the metric set ID of the transaction
     */
    public PlaybackError(long time, String strError, int metric_set_id)
    {
        super(time, strError); 
        _metric_set_id = metric_set_id;
    }
    
    /**
     * Returns a localized placeholder instead of null when the transaction is no longer found.
     */
    public String getURL(LoadtestResult result)
    {
        HttpTransaction txn = result.findTransaction(_metric_set_id);
        if (txn == null)
            // The error refers to a transaction that has been deleted.
            return TextFactory.getText("PlaybackError.deleted_url");
        else
            return txn.getRequest().getFullURL(txn.isSecure());
    }

    /**
     * Returns "" when the transaction is not found. Returns null when the transaction exists but
     * no test case is found for the ID. Callers must handle both.
     */
    public String getTxnTitle(LoadtestResult result)
    {
        HttpTransaction txn = result.findTransaction(_metric_set_id);
        if (txn == null)
            return "";
        
        HTTPTestCase testcase = getTestcase(result);
        if (testcase == null)
            return null;
        
        return testcase.getTitle(txn);
    }
    
    /**
     * True if either the request or the response was captured.
     */
    public boolean hasDetailedPageInformation()
    {
        if (getRequest() == null && getResponse() == null)
            return false;
        return true;
    }
    
    /**
     * Only the request and response are dropped. The transaction chain and substitutions are kept.
     */
    public void clearDetailedPageInformation()
    {
        _req = null;
        _resp = null;
    }
    
    public HttpResponse getResponse()
    {
        return _resp;
    }

    public void setResponse(HttpResponse response)
    {
        _resp = response;
    }

    public HttpRequest getRequest()
    {
        return _req;
    }

    public void setRequest(HttpRequest req)
    {
        _req = req;
    }
    
    public HttpTransaction[] getTransactionChain()
    {
        return _transaction_chain;
    }
    
    /**
     * The array is stored as given, with no copy. Later changes by the caller to that array show
     * through.
     */
    public void setTransactionChain(HttpTransaction... txns)
    {
        _transaction_chain = txns;
    }

    public ParameterSubstitutionList getSubstitutions()
    {
        return _substitutions;
    }

    public void setSubstitutions(ParameterSubstitutionList substitutions)
    {
        _substitutions = substitutions;
    }

    public void setMetricSetId(int id)
    {
        _metric_set_id = id;
    }

    public int getMetricSetId()
    {
        return _metric_set_id;
    }

    /**
     * @return the recorded transaction this error was measured on, or null when it is gone
     */
    public HttpTransaction findOriginalTransaction(LoadtestResult result)
    {
        return result.findTransaction(_metric_set_id);
    }

    /**
     * The replay's transaction is matched to the recorded one by its test id.
     */
    public HttpTransaction findReplayTransaction(LoadtestResult result, HTTPTestCase testcase)
    {
        HttpTransaction original = findOriginalTransaction(result);
        return original == null ? null : testcase.findTransactionByTestId(original.getTestId());
    }

    /**
     * @return the test case of the profile entry whose metric sets hold this error's set, or null
     */
    public HTTPTestCase getTestcase(LoadtestResult result)
    {
        if (_metric_set_id < 0)
            return null;
        for (MetricSetDefinition entry : result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions())
        {
            ProfileEntryMetricSetDefinition pe_def = (ProfileEntryMetricSetDefinition) entry;
            if (pe_def.findDefinition(_metric_set_id) != null)
                return pe_def.getProfileEntry().getTestcase();
        }
        return null;
    }

    /**
     * @return the name of the engine whose metric sets hold this error's set, or null
     */
    public String getEngine(LoadtestResult result)
    {
        for (MetricSetDefinition engine : result.getDefinition().getEngineDefinition().getSubsets())
        {
            if (((EngineMetricSetDefinition) engine).findDefinition(_metric_set_id) != null)
                return engine.getName();
        }
        return null;
    }
    
    @Override
    public boolean equals(Object o)
    {
        // The base class compares common state first. An object of another type that passes that
        // check is rejected by the caught ClassCastException below.
        if (!super.equals(o))
            return false;
        
        try
        {
            PlaybackError o2 = (PlaybackError)o;
            // Only the presence of a request and response is compared, not their contents. Two
            // errors whose captured pages differ can therefore be equal.
            return 
                _metric_set_id == o2._metric_set_id && 
                (getRequest()!=null) == (o2.getRequest()!=null) &&
                (getResponse()!=null) == (o2.getResponse()!=null);
         }
        catch (ClassCastException cce)
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // The presence flags are left out of the hash. Objects that are equal still hash equally.
        return super.hashCode() ^ _metric_set_id;
    }

    ///
    /// Serialization stuff.
    ///
    private void readObject(ObjectInputStream s) throws IOException,
        ClassNotFoundException
    {
        ObjectInputStream.GetField fields = s.readFields();

        _resp = (HttpResponse)fields.get(CAPTURED_RESPONSE, null);
        _req = (HttpRequest)fields.get(CAPTURED_REQUEST, null);
        // A stream without this field reads as METRIC_SET_ID_UNKNOWN.
        _metric_set_id = fields.get(METRIC_SET_ID, -1);
        _transaction_chain = (HttpTransaction[])fields.get(CAPTURED_TRANSACTION_CHAIN, null);
        _substitutions = (ParameterSubstitutionList)fields.get(CAPTURED_SUBSTITUTIONS, null);
        
        // See if we have an old Throwable instance. Stuff it in our base class if so.
        Throwable t = (Throwable) fields.get(LEGACY_EXCEPTION_FIELD_NAME, null);
        if (t != null)
        {
            setException(t);
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // The legacy exception field is declared but never put, so it is written with its default
        // of null.
        ObjectOutputStream.PutField fields = s.putFields();

        fields.put(CAPTURED_RESPONSE, _resp);
        fields.put(CAPTURED_REQUEST, _req);
        fields.put(METRIC_SET_ID, _metric_set_id);
        fields.put(CAPTURED_TRANSACTION_CHAIN, _transaction_chain);
        fields.put(CAPTURED_SUBSTITUTIONS, _substitutions);

        s.writeFields();
    }
    
    /** Needed for Serializable compatibility. */
    private static final ObjectStreamField[] serialPersistentFields =
    {
        new ObjectStreamField(PlaybackError.CAPTURED_RESPONSE, HttpResponse.class),
        new ObjectStreamField(PlaybackError.CAPTURED_REQUEST, HttpRequest.class),
        new ObjectStreamField(PlaybackError.METRIC_SET_ID, int.class),
        new ObjectStreamField(PlaybackError.CAPTURED_TRANSACTION_CHAIN, HttpTransaction[].class),
        new ObjectStreamField(PlaybackError.CAPTURED_SUBSTITUTIONS, ParameterSubstitutionList.class),
        new ObjectStreamField(PlaybackError.LEGACY_EXCEPTION_FIELD_NAME, Throwable.class),
    };
        
    private HttpResponse _resp;
    private HttpRequest _req;
    private int _metric_set_id = 0;
    private HttpTransaction[] _transaction_chain;
    private ParameterSubstitutionList _substitutions;

    public static final int METRIC_SET_ID_UNKNOWN = -1;
    
    /**
     * Must stay fixed so previously saved errors remain readable.
     */
    private static final long serialVersionUID = -55136005676181406L;

    // Serialized field names
    private static final String CAPTURED_REQUEST = "_req";
    private static final String CAPTURED_RESPONSE = "_resp";
    private static final String CAPTURED_TRANSACTION_CHAIN = "_transaction_chain";
    private static final String CAPTURED_SUBSTITUTIONS = "_substitutions";
    private static final String METRIC_SET_ID = "_metric_set_id";

    // Field under which older versions serialized the exception; only read, never written.
    private static final String LEGACY_EXCEPTION_FIELD_NAME = "_exception";
}
