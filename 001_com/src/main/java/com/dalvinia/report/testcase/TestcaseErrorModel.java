/*
 * Wraps one test-case transaction that carries an error and turns it into report text: a category
 * label, a description and a title. getType and getDescription make the same choice. A
 * ValidationError wins. Otherwise the response status code decides between an HTTP and a network
 * failure. With no response at all, the type is unknown and the description is empty.
 */
package com.dalvinia.report.testcase;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

public class TestcaseErrorModel
{
    public TestcaseErrorModel(HTTPTestCase testcase, HttpTransaction txn)
    {
        _testcase = testcase;
        _txn = txn;
    }

    public String getType()
    {
        if (_txn.getError() instanceof ValidationError)
            return TextFactory.getText("TestcaseErrorModel.type.validation");
        else
        {
            if (_txn.getResponse() != null)
            {
                int status = _txn.getResponse().getStatusLine().getStatusCode();
                // A positive code is a real HTTP status; zero or below is treated as a network
                // failure that only has a reason phrase.
                if (status > 0)
                    return TextFactory.getText("TestcaseErrorModel.type.http");
                else
                    return TextFactory.getText("TestcaseErrorModel.type.network");
            }
            else
                return TextFactory.getText("TestcaseErrorModel.type.unknown");
        }
    }

    public String getDescription()
    {
        if (_txn.getError() instanceof ValidationError)
            return _txn.getError().getLongDescription();
        else
        {
            if (_txn.getResponse() != null)
            {
                int status = _txn.getResponse().getStatusLine().getStatusCode();
                // For example, status 404 with phrase "Not Found" gives "404 Not Found".
                if (status > 0)
                    return Integer.toString(status) + " " + _txn.getResponse().getStatusLine().getReasonPhrase();
                else
                    return _txn.getResponse().getStatusLine().getReasonPhrase();
            }
            else
                return "";
        }
    }

    public String getTitle()
    {
        return _testcase.getTitle(_txn);
    }

    private HTTPTestCase _testcase;
    private HttpTransaction _txn;
}
