/*
 * Loads and saves a trainer project as a fixed sequence of serialized Java objects: a format
 * header, HTTP test cases, browser test cases, load profiles, parameters and load-test results. On
 * restore, the file stream is optionally wrapped for byte progress and then fed through a
 * RedirectableInputStream. This lets the object stream read the header raw and then switch its
 * source to GZIP and buffering without being rebuilt. The objects are read back in the order
 * serializeToStream writes them. Version-gated migrations then rewrite the in-memory model before
 * it is optionally re-analyzed. Saving writes the header uncompressed and then redirects the
 * output chain for the remaining objects.
 */
package com.aldelix.trainer.model;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.io.FileProgressAdapter;
import com.aldelix.io.InterruptPollingOutputStream;
import com.aldelix.io.ProgressInputStream;
import com.aldelix.io.RedirectableOutputStream;
import com.aldelix.net.WebPage;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.auth.AuthenticationApplicator;
import com.dalvinia.net.http.auth.AuthenticationOrganizer;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.extractor.BaseContentUrlExtractor;
import com.dalvinia.net.http.extractor.ContentFormFieldExtractor;
import com.dalvinia.net.http.extractor.DecodingExtractor;
import com.dalvinia.net.http.extractor.FormBodyExtractor;
import com.dalvinia.net.http.extractor.HeaderUrlPartialPathExtractor;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.net.http.extractor.HtmlInputFieldExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RedirectExtractor;
import com.dalvinia.net.http.extractor.RedirectPathSegmentExtractor;
import com.dalvinia.net.http.extractor.RedirectQueryParameterExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.filter.AuthorizationHeaderFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.extended.WptObjectStreamFactory;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.dalvinia.util.ClassSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Project state lives in the fields declared at the end; a restore replaces them wholesale and a
 * save writes them in the order a restore reads them back.
 */
public class TrainerFile
{
    /**
     * Restores without any progress reporting by delegating to the private three-argument form.
     */
    public void restoreFromDisk(File file)
            throws IOException,ClassNotFoundException
    {
        restoreFromDisk(file,null,null);
    }

    /**
     * Reports stage messages only; no byte-level progress is produced.
     */
    public void restoreFromDisk(File file,iProcessListener listener)
            throws IOException,ClassNotFoundException
    {
        restoreFromDisk(file,listener,null);
    }

    /**
     * Reports byte-level progress only; no stage messages are produced.
     */
    public void restoreFromDisk(File file,FileInputProgressListener listener)
            throws IOException,ClassNotFoundException
    {
        restoreFromDisk(file,null,listener);
    }

    /**
     * A FilterInputStream whose wrapped stream can be swapped after construction, so an
     * ObjectInputStream built on top keeps reading through whatever chain it currently points at.
     */
    static class RedirectableInputStream extends FilterInputStream
    {
        RedirectableInputStream(InputStream is)
        {
            super(is);
        }

        InputStream getCurrentInput()
        {
            return in;
        }

        /**
         * Replacing the wrapped stream does not carry over bytes a replaced wrapper had already
         * read ahead, so redirection only happens right after the header object has been read.
         */
        void redirectInput(InputStream is)
        {
            in = is;
        }

        /**
         * Buffering is added last so that, when compression is on, the BufferedInputStream sits
         * above the GZIP stream and no buffer read ahead while the raw header was being consumed.
         */
        void buffer()
        {
            redirectInput(new BufferedInputStream(getCurrentInput(),IO_BUFFER_SIZE));
        }
    }

    /**
     * The two listeners are independent: process_listener receives stage messages at 0, 5, 20, 40
     * and 50 percent, while file_listener receives byte counts measured against file.length().
     */
    private void restoreFromDisk(File file,iProcessListener process_listener,FileInputProgressListener file_listener)
            throws IOException,ClassNotFoundException
    {
        if(process_listener != null)
            process_listener.update(new ProcessEvent(null,0,0,"opening file"));

        if(file_listener != null)
            file_listener.bytesRead(0,0,file.length());

        FileInputStream file_in = new FileInputStream(file);
        // Holds the first IOException so that a failure in close() cannot mask a failure while
        // reading; if only close() fails, that error is the one thrown.
        IOException rethrow = null;

        try
        {
            InputStream data_in = file_in;
            if(file_listener != null)
                data_in = new ProgressInputStream(data_in,new FileProgressAdapter(file_listener,file));

            // ClassNotFoundException and unchecked exceptions skip the catch, but they still pass
            // through the finally block that closes file_in.
            restoreFromAndCloseUnbufferedStream(data_in,process_listener);
        }
        catch(IOException ex)
        {
            rethrow = ex;
        }
        finally
        {
            try
            {
                file_in.close();
            }
            catch(IOException ex)
            {
                if(rethrow == null)
                    rethrow = ex;
            }
        }

        if(rethrow != null)
            throw rethrow;
    }

    /**
     * The read order must mirror serializeToStream: an optional TrainerFileID, then test cases,
     * browser test cases (conditional), profiles, parameters and results.
     */
    private void restoreFromAndCloseUnbufferedStream(
            InputStream data_in,
            iProcessListener process_listener
            )
            throws IOException,ClassNotFoundException
    {
        RedirectableInputStream redir_in = new RedirectableInputStream(data_in);
        // The object stream reads through redir_in, so later redirections of redir_in change its
        // byte source without constructing a new ObjectInputStream.
        ObjectInputStream fileIn = getStreamFactory().createInstream(redir_in);
        // The first object is either a TrainerFileID header or, in files that lack one, already
        // the test-case set.
        Object restored = fileIn.readObject();

        if(restored instanceof TrainerFileID)
        {
            _file_id = (TrainerFileID)restored;

            // The header is always written uncompressed, so GZIP decoding can only be inserted
            // after it has been read.
            if(_file_id.isCompressed())
                redir_in.redirectInput(new GZIPInputStream(redir_in.getCurrentInput(),IO_BUFFER_SIZE));

            redir_in.buffer();
            restored = fileIn.readObject();
        }
        else
        {
            // With no header, version 23 is assumed and restored already holds the test cases.
            // Because 23 is below 27, such files reach ObsoleteVersionException below.
            _file_id = new TrainerFileID(23);
            redir_in.buffer();
        }

        // Accepted versions run from 27 to getCurrentVersion() inclusive. For example, a
        // version-40 file passes this check and later runs the migrations gated below 42, 43, 51
        // and 53.
        if(_file_id.getVersion() > getCurrentVersion())
        {
            fileIn.close();
            throw new FutureVersionException();
        }
        else
        if(_file_id.getVersion() < 27)
        {
            fileIn.close();
            throw new ObsoleteVersionException();
        }

        if(process_listener != null)
            process_listener.update(new ProcessEvent(null,0,5,"reading Business Cases"));

        restoreTestCases(restored);

        // The next object is either the browser test-case list or the profiles. Its first element
        // is peeked at: a non-List gives ClassCastException and an empty list gives
        // IndexOutOfBoundsException, and both leave list_item null.
        restored = fileIn.readObject();
        Object list_item = null;
        try
        {
            list_item = ((List)restored).get(0);
        }
        catch(ClassCastException ex)
        {
        }
        catch(IndexOutOfBoundsException ex)
        {
        }

        // From version 60 on, the browser list is always present; in older files it is assumed
        // only when its first element is a BrowserTestcase, and otherwise the object is passed on
        // as the profiles.
        if(
            _file_id.getVersion() >= 60 ||
            (list_item != null && list_item instanceof BrowserTestcase))
        {
            restoreBrowserTestcases(restored);
            restored = fileIn.readObject();
        }

        if(process_listener != null)
            process_listener.update(new ProcessEvent(null,0,20,"reading Profiles"));

        restoreLoadProfiles(restored);

        if(process_listener != null)
            process_listener.update(new ProcessEvent(null,0,40,"reading DataSets"));

        restored = fileIn.readObject();
        restoreParameters(restored);

        if(process_listener != null)
            process_listener.update(new ProcessEvent(null,0,50,"reading Test Results"));

        // The result list is emptied and handed to LoadtestResult for the duration of the results
        // read; the finally block resets that hook to null on every path.
        _loadtest_result.clear();
        LoadtestResult.setPartialResultStorage(_loadtest_result);

        try
        {
            restored = fileIn.readObject();
            restoreTestResults(restored);
        }
        catch(IOException x)
        {
            // When partial recovery is enabled, an IOException here is swallowed and loading
            // continues with whatever _loadtest_result holds at that point.
            if(!SystemProperties.getInstance().isPartialTestResultsRecoverEnabled())
                throw x;
        }
        finally
        {
            LoadtestResult.setPartialResultStorage(null);
        }

        // The stream is closed before the migrations run, so upgrade() works purely on the
        // in-memory model.
        fileIn.close();
        fileIn = null;
        upgrade();

        if(SystemProperties.getInstance().reAnalyzeWptFileOnOpen())
            reAnalyzeFile();
    }

    /**
     * Each check compares the version the file was saved with, so older files run every later step
     * in ascending order. For example, a version-33 file runs the blocks for below 34, 35, 42, 43,
     * 51 and 53. The returned flag is not used by restoreFromDisk.
     */
    private boolean upgrade()
    {
        boolean upgraded = false;

        if(_file_id.getVersion() < 31)
        {
            _test_cases.upgrade31();
            upgraded = true;
        }

        if(_file_id.getVersion() < 34)
        {
            // Converts the old SetTestResults model into LoadtestResult objects. upgrade3x needs
            // the converted list, and the old set is dropped afterwards.
            _loadtest_result = LoadtestResultUpgrader.convert(_test_results);
            _test_cases.upgrade34();
            upgrade3x();
            _test_results = null;
            upgraded = true;
        }

        if(_file_id.getVersion() < 35)
        {
            upgrade35();
            upgraded = true;
        }

        if(_file_id.getVersion() < 42)
        {
            // Passing true here marks the file as upgraded, so the below-43 block skips its second
            // authentication pass. For example, version 41 runs only this call, while version 42
            // runs only the false variant.
            reconfigureAuthentication(true);
            upgraded = true;
        }

        if(_file_id.getVersion() < 43)
        {
            if(upgraded == false)
                reconfigureAuthentication(false);

            upgrade43();
            upgraded = true;
        }

        // Files below 51 count as upgraded even though no conversion is applied to them.
        if(_file_id.getVersion() < 51)
            upgraded = true;

        if(_file_id.getVersion() < 53)
        {
            upgrade53();
            upgraded = true;
        }

        return upgraded;
    }

    /**
     * Profiles referenced by converted results but absent from _profiles are appended; the indexOf
     * check keeps a profile from being added twice.
     */
    private void upgrade3x()
    {
        for( LoadtestResult result : _loadtest_result )
        {
            LoadProfile profile = result.getParentProfile();
            int index= _profiles.indexOf(profile);
            if(index == -1)
                _profiles.addElement(profile);
        }
    }

    /**
     * Re-analyzes the pages of each test case and of each of its replays.
     */
    private void upgrade35()
    {
        Enumeration<HTTPTestCase> tests = _test_cases.elements();

        while(tests.hasMoreElements())
        {
            HTTPTestCase testcase = tests.nextElement();            
            reAnalyzePageTransactionsIn(testcase);

            for(int rep=0; rep < testcase.getNumberReplays(); rep++)
                reAnalyzePageTransactionsIn(testcase.getReplayTestcase(rep));
        }
    }

    /**
     * A system property can skip this migration entirely. A single basic_conversion_map is shared
     * across all test cases and passed to every createIdentity call.
     */
    private void reconfigureAuthentication(boolean upgrade41)
    {        
        if(SystemProperties.getInstance().getBypassWptAuthenticationUpgrade())
            return;

        Map<ParamID,Identity> basic_conversion_map = new HashMap<ParamID,Identity>();
        Enumeration<HTTPTestCase> tests = _test_cases.elements();

        while(tests.hasMoreElements())
        {
            HTTPTestCase testcase = tests.nextElement();
            new AuthenticationOrganizer(testcase,upgrade41).run();
            createIdentity(testcase,basic_conversion_map);
        }
    }

    /**
     * Test cases that already have an identity are left alone. Otherwise, intercepted transactions
     * are scanned and the first AuthorizationHeaderFilter that yields a non-null identity wins.
     * Speculative authentication is set only when that filter's class is exactly
     * AuthorizationHeaderFilter, not a subclass.
     */
    private void createIdentity(HTTPTestCase testcase,Map<ParamID,Identity> basic_conversion_map)
    {
        if(testcase.getIdentity(null) != null)
            return;

        TransactionIterator iterator = new TransactionIterator(testcase);
        while(iterator.next())
        {            
            HttpTransaction txn = iterator.getTransaction();
            List<HttpTransaction> intercepted = txn.getInterceptedTransactions();

            if(intercepted == null || intercepted.isEmpty())
                continue;

            for(HttpTransaction intercept : intercepted)
            {
                HttpFilterList filters = intercept.getFilters();
                for(int i=0; i < filters.size(); i++)
                {
                    HttpFilter filter = filters.get(i);

                    if(filter instanceof AuthorizationHeaderFilter)
                    {
                        Identity id = ((AuthorizationHeaderFilter)filter).createIdentity(
                                _parameters,basic_conversion_map
                        );

                        if(id != null)
                        {
                            testcase.setIdentity(null,id);
                            testcase.setSpeculativeAuthentication(
                                    filter.getClass() == AuthorizationHeaderFilter.class
                            );

                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AuthenticationApplicator to the test cases via TestCaseEnumerator.
     */
    private void upgrade43()
    {
        new TestCaseEnumerator(
                _test_cases,
                new AuthenticationApplicator()
        ).enumerate();
    }

    /**
     * Classifies extractors by whether the values they capture arrive URL-decoded. A
     * UserStateSource whose variable is not known to come from a decoding extractor is wrapped in
     * a URL-decoding transform.
     */
    private void upgrade53()
    {
        final ClassSet<HttpExtractor> KNOWN_DECODING_EXTRACTORS = new ClassSet<HttpExtractor>();
        KNOWN_DECODING_EXTRACTORS.add(BaseContentUrlExtractor.class);
        KNOWN_DECODING_EXTRACTORS.add(RedirectExtractor.class);
        KNOWN_DECODING_EXTRACTORS.add(RedirectPathSegmentExtractor.class);
        KNOWN_DECODING_EXTRACTORS.add(RedirectQueryParameterExtractor.class);

        final ClassSet<HttpExtractor> KNOWN_NON_DECODING_EXTRACTORS = new ClassSet<HttpExtractor>();
        KNOWN_NON_DECODING_EXTRACTORS.add(ContentFormFieldExtractor.class);
        KNOWN_NON_DECODING_EXTRACTORS.add(FormBodyExtractor.class);
        KNOWN_NON_DECODING_EXTRACTORS.add(HtmlInputFieldExtractor.class);

        KNOWN_NON_DECODING_EXTRACTORS.add(HeaderUrlPartialPathExtractor.class);
        KNOWN_NON_DECODING_EXTRACTORS.add(HeaderValueExtractor.class);
        KNOWN_NON_DECODING_EXTRACTORS.add(ScriptedExtractor.class);
        KNOWN_NON_DECODING_EXTRACTORS.add(DecodingExtractor.class);

        new TestCaseEnumerator(
                _test_cases,
                new TestCaseEnumerationAdapter()
                {
                    public void testCase(HTTPTestCase testcase,int number)
                    {
                        super.testCase(testcase,number);
                        // A fresh replacement context and an empty decoding record are created per
                        // test case, so records from one test case never influence another.
                        _replacement_context = createReplacementContext();
                        _extractor_decoded_variables.clear();

                        // Zero-valued request and response sizes in replay transactions are
                        // back-filled.
                        List<HTTPTestCaseReplay> replays = testcase.getReplays();
                        if(replays != null)
                        {
                            for(HTTPTestCaseReplay replay : replays)
                            {
                                TransactionIterator iterator = new TransactionIterator(
                                        replay.getTestcase()
                                );

                                while(iterator.next())
                                    fixSizes(iterator.getTransaction());
                            }
                        }
                    }

                    // The request data source is replaced before this transaction's extractors are
                    // recorded. A source is therefore treated as decoded only if a decoding
                    // extractor for its variable was processed earlier in the same test case.
                    public void transaction(HttpTransaction txn,int number)
                    {
                        RequestDataSource source = txn.peekRequestDataSource();
                        if(source != null)
                            txn.setRequestDataSource(
                                    (RequestDataSource)source.replaceReferences(_replacement_context)
                            );

                        processActors(txn, ActorListAccessor.VALIDATORS);
                        processActors(txn, ActorListAccessor.EXTRACTORS);
                        processActors(txn, ActorListAccessor.TRANSACTION_PROCESSORS);
                    }

                    // A size of 0 is taken as missing and replaced by the request or response
                    // length; intercepted transactions are handled recursively to any depth.
                    private void fixSizes(HttpTransaction txn)
                    {
                        HttpTransactionMetrics metrics = txn.getMetrics();
                        HttpRequest request = txn.getRequest();

                        if(metrics.getRequestSize() == 0 && request != null)
                            metrics.setRequestSize(request.getLength());

                        HttpResponse response = txn.getResponse();

                        if(metrics.getResponseSize() == 0 && response != null)
                            metrics.setResponseSize(response.getLength());

                        List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
                        if(intercepts != null)
                            for(HttpTransaction intercept : intercepts)
                                fixSizes(intercept);
                    }

                    // -----------------------------------------------------------//
                    // --- Extractor-Decoding Record Keeping ---------------------//
                    // -----------------------------------------------------------//
                    private void markExtractorUsage(HttpExtractor extractor)
                    {
                        // Extractors without user variables leave no record. When several
                        // extractors set the same variable, the last one processed decides its
                        // entry.
                        Set<String> vars = extractor.getUserVariableNames();
                        if(vars.isEmpty())
                            return;

                        Boolean doesdecode = doesExtractorUrlDecodeValue(extractor);
                        for(String var : vars)
                            _extractor_decoded_variables.put(var,doesdecode);
                    }

                    // Tri-state result: TRUE for known decoding classes, FALSE for known
                    // non-decoding ones, and null for any other extractor class.
                    private Boolean doesExtractorUrlDecodeValue(HttpExtractor extractor)
                    {
                        if(KNOWN_DECODING_EXTRACTORS.isInstanceOfAny(extractor))
                            return Boolean.TRUE;

                        if(KNOWN_NON_DECODING_EXTRACTORS.isInstanceOfAny(extractor))
                            return Boolean.FALSE;

                        return null;
                    }

                    // A replacement may return a new actor, which is stored back at the same
                    // index. The decoding record is taken from the original actor's class.
                    private <A extends Actor>void processActors(
                            HttpTransaction txn,
                            ActorListAccessor<A> accessor
                            )
                    {
                        ActorList<A> actors = accessor.getListFrom(txn);
                        if(actors == null)
                            return;
                        
                        for(int n=0;n < actors.size(); n++)
                        {
                            A actor = actors.get(n);
                            if(actor == null)
                                continue;

                            A updated = (A)actor.replaceReferences(_replacement_context);
                            if(updated != actor)
                                actors.setActor(n,updated);

                            if(actor instanceof HttpExtractor)
                                markExtractorUsage((HttpExtractor)actor);
                        }
                    }

                    // Non-UserStateSource values pass through unchanged. A UserStateSource is kept
                    // as is only when its variable is recorded as TRUE; FALSE, null or unrecorded
                    // variables get a URLDecoder transform. For example, a variable set by
                    // RedirectExtractor is kept, while one set by FormBodyExtractor is wrapped.
                    private DataSourceReplacementContext createReplacementContext()
                    {
                        return new DataSourceReplacementContext<>(
                                new DataSourceReplacementContext.ReplacementFilter()
                                {
                                    public DataSource map(DataSource orig,DataSourceReplacementContext context)
                                    {
                                        if(orig instanceof UserStateSource == false)
                                            return orig;

                                        UserStateSource uss = (UserStateSource)orig;
                                        if(Boolean.TRUE.equals(_extractor_decoded_variables.get(uss.getVariableName())))
                                            return uss;

                                        return new TransformedDataSource(
                                                DataSourceInitializer.createAutomaticContext(),
                                                uss,
                                                URLDecoder.INSTANCE
                                        );
                                    }
                                },
                                DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,
                                null
                        );
                    }

                    // Maps a user variable name to the decoding flag of the extractor that last
                    // set it; this map is cleared at the start of each test case.
                    final Map<String,Boolean> _extractor_decoded_variables = new HashMap<String,Boolean>();

                    private DataSourceReplacementContext _replacement_context;
                }
        ).enumerate();
    }

    /**
     * Visits top-level test cases only; unlike upgrade35, replays are not re-analyzed.
     */
    private void reAnalyzeFile()
    {
        Enumeration<HTTPTestCase> tests = _test_cases.elements();

        while(tests.hasMoreElements())
            reAnalyzePageTransactionsIn(tests.nextElement());
    }

    private void reAnalyzePageTransactionsIn(HTTPTestCase testcase)
    {
        Enumeration<WebPage> pages = testcase.getChildren();
        while(pages.hasMoreElements())
            pages.nextElement().reAnalyzePageTransaction();
    }

    /**
     * Accepts a SetTestCases directly or wraps a generic Set. Any other type is logged and
     * rejected with IllegalArgumentException, which aborts the restore.
     */
    private void restoreTestCases(Object obj)
    {
        if(obj instanceof SetTestCases)
            _test_cases = (SetTestCases)obj;
        else
        if(obj instanceof com.aldelix.model.Set)
            _test_cases = new SetTestCases((com.aldelix.model.Set)obj);
        else
        {
            String message =
                "Unexpected object found while restoring Trainer file.\nExpected SetTestCases or Set.\nFound "
                    + obj.getClass().getName();

            Debug.log.out(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Only the ArrayList type is checked; element types are not verified here.
     */
    private void restoreBrowserTestcases(Object obj)
    {
        if(obj instanceof ArrayList)
            _browser_testcases = (ArrayList)obj;        
        else
        {
            String message = "Unexpected object found while restoring Trainer file.\nExpected List<BrowserTestcase>.\nFound "
                    + obj.getClass().getName();

            Debug.log.out(message);
            throw new IllegalArgumentException(message);
        }
    }

    private void restoreLoadProfiles(Object obj)
    {
        if(obj instanceof SetLoadProfiles)
            _profiles = (SetLoadProfiles)obj;
        else
        if(obj instanceof com.aldelix.model.Set)
            _profiles = new SetLoadProfiles((com.aldelix.model.Set)obj);
        else
        {
            String message =
                "Unexpected object found while restoring Trainer file.\nExpected SetLoadProfiles or Set.\nFound "
                    + obj.getClass().getName();

            Debug.log.out(message);
            throw new IllegalArgumentException(message);
        }
    }

    private void restoreParameters(Object obj)
    {
        if(obj instanceof SetParameters)
            _parameters = (SetParameters)obj;
        else
        {
            String message =
                "Unexpected object found while restoring Trainer file.\nExpected SetParameters.\nFound "
                    + obj.getClass().getName();

            Debug.log.out(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Three stored shapes are accepted: SetTestResults and Set come from older files, and an
     * ArrayList replaces _loadtest_result outright, including the list registered for partial
     * results.
     */
    private void restoreTestResults(Object obj)
    {
        if(obj instanceof SetTestResults)
            _test_results = (SetTestResults)obj;
        else
        if(obj instanceof com.aldelix.model.Set)
            _test_results = new SetTestResults((com.aldelix.model.Set)obj);
        else
        if(obj instanceof ArrayList)
            _loadtest_result = (ArrayList)obj;
        else
        {
            String message =
                "Unexpected object found while restoring Trainer file.\nExpected SetTestResults or Set.\nFound "
                    + obj.getClass().getName();

            Debug.log.out(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * On success no close happens here, because serializeToStream ends by closing its object
     * stream. On any failure, file_out is closed, any close error is only logged, and the original
     * throwable is rethrown.
     */
    public void saveToDisk(File file,iProcessListener listener)
            throws IOException
    {
        if(listener != null)
            listener.update(new ProcessEvent(null,0,0,"opening file"));

        FileOutputStream file_out = new FileOutputStream(file);

        try
        {
            serializeToStream(new RedirectableOutputStream(file_out),listener);
        }
        catch(Throwable caught)
        {
            try
            {
                file_out.close();
            }
            catch(Throwable supressed)
            {
                Debug.log.out("TrainerFile.saveToDisk - save failed - unable to close file output stream",supressed);
            }

            rethrowSaveException(caught);
        }
    }

    /**
     * Rethrows the caught throwable as an IOException, an Error or a RuntimeException according
     * to its type; any other throwable is wrapped in a RuntimeException.
     */
    public static void rethrowSaveException(Throwable caught)
            throws IOException
    {
        if(caught instanceof IOException)
            throw (IOException)caught;

        if(caught instanceof Error)
            throw (Error)caught;

        if(caught instanceof RuntimeException)
            throw (RuntimeException)caught;

        throw new RuntimeException(caught);
    }

    /**
     * Writes the header first, then stacks wrappers so that later objects flow through buffering,
     * then GZIP when preferred, then interrupt polling, then the file.
     */
    private void serializeToStream(RedirectableOutputStream raw_out,iProcessListener listener)
            throws IOException
    {
        // The object stream is built on raw_out, so each later redirectOutput applies to all
        // subsequent writes without a new ObjectOutputStream.
        ObjectOutputStream object_stream = getStreamFactory().createOutstream(raw_out);
        TrainerFileID file_id = new TrainerFileID(
            getCurrentVersion(),
            SystemProperties.getInstance().isFileCompressionPreferred()
        );

        //  put the object into the stream
        object_stream.writeObject(file_id);
        object_stream.flush(); // the file id is written uncompressed, before the output is redirected

        // Each redirect wraps the current output, which is why the interrupt poller is added first
        // and the buffer last. This matches restore, which inserts GZIP and then buffering.
        raw_out.redirectOutput(new InterruptPollingOutputStream(raw_out.getCurrentOutput()));

        if(file_id.isCompressed())
            raw_out.redirectOutput(new GZIPOutputStream(raw_out.getCurrentOutput(),IO_BUFFER_SIZE));

        raw_out.redirectOutput(new BufferedOutputStream(raw_out.getCurrentOutput(),IO_BUFFER_SIZE));

        if(listener != null)
            listener.update(new ProcessEvent(null,1,5,"writing Business Cases"));

        object_stream.writeObject(_test_cases);
        // getBrowserTestcases never returns null, so a list is always written, as restore expects
        // for version 60 and above.
        object_stream.writeObject(getBrowserTestcases());

        if(listener != null)
            listener.update(new ProcessEvent(null,1,30,"writing Profiles"));

        object_stream.writeObject(_profiles);

        if(listener != null)
            listener.update(new ProcessEvent(null,1,45,"writing DataSets"));

        object_stream.writeObject(_parameters);

        if(listener != null)
            listener.update(new ProcessEvent(null,1,60,"writing Test Results"));

        // Only the LoadtestResult list is saved; _test_results is not written, and
        // restoreTestResults takes the ArrayList branch when reading it back.
        object_stream.writeObject(_loadtest_result);

        if(listener != null)
            listener.update(new ProcessEvent(null,1,100,"done"));

        object_stream.close();
    }

    public SetTestCases getTestCases()
    {
        return _test_cases;
    }

    /**
     * Never returns null: if the field is null, an empty list is created and kept.
     */
    public ArrayList<SteppedTestcase> getBrowserTestcases()
    {
        if(_browser_testcases == null)
            _browser_testcases = new ArrayList<SteppedTestcase>();

        return _browser_testcases;
    }

    public SetLoadProfiles getProfiles()
    {
        return _profiles;
    }

    public SetParameters getParameters()
    {
        return _parameters;
    }

    public ArrayList<LoadtestResult> getLoadtestResults()
    {
        return _loadtest_result;
    }

    public int getVersion()
    {
        return _file_id.getVersion();
    }

    /**
     * Saved files carry this version, and restore rejects any file with a higher one.
     */
    public static int getCurrentVersion()
    {
        return 66;
    }

    /**
     * Without an injected factory, each call builds a new one; restore and save each call this
     * method once.
     */
    public WptObjectStreamFactory getStreamFactory()
    {
        if(_stream_factory != null)
            return _stream_factory;

        return new WptObjectStreamFactory();
    }

    public void setStreamFactory(WptObjectStreamFactory stream_factory)
    {
        _stream_factory = stream_factory;
    }

    // **** Instance Variables ****
    private TrainerFileID _file_id = new TrainerFileID(getCurrentVersion());
    /**
     * _file_id starts at the current version, so getVersion() on a fresh instance returns 66 until
     * a restore replaces it.
     */
    private SetTestCases 				_test_cases = new SetTestCases();
    private SetLoadProfiles 			_profiles = new SetLoadProfiles();
    private SetParameters				_parameters = new SetParameters();
    /**
     * Filled only by results stored in older formats; it is set to null once the below-34
     * migration has converted it.
     */
    private SetTestResults 				_test_results = new SetTestResults();
    private ArrayList<LoadtestResult> 	_loadtest_result = new ArrayList<LoadtestResult>();
    private ArrayList<SteppedTestcase>  _browser_testcases = new ArrayList<SteppedTestcase>();
    private WptObjectStreamFactory 		_stream_factory = null;

    /**
     * Read once when the class initializes; it sizes the GZIP and buffered streams on both the
     * load and save paths.
     */
    static final int IO_BUFFER_SIZE = SystemProperties.getInstance().getWptIoBufferSize();
}
