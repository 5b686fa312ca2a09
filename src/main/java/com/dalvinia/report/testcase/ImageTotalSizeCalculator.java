/*
 * Sums the response sizes of image transactions while a TestCaseEnumerator walks a test case; the
 * caller reads _size after enumerate. A loaded body's length is used when present; otherwise the
 * Content-Length header is parsed, and an image with neither adds nothing.
 */
package com.dalvinia.report.testcase;

import com.aldelix.net.WebPageGrouper;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;

class ImageTotalSizeCalculator extends TestCaseEnumerationAdapter
{
    public void transaction(HttpTransaction txn, int number)
    {
        if (WebPageGrouper.isImage(txn))
        {
            MessageBody body = txn.getResponse().getBody();
            if (body != null)
                _size += body.getLength();
            else
            {
                String length_header =
                    txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_LENGTH);
                if (length_header != null)
                    _size += Integer.parseInt(length_header);
            }
        }
    }

    /**
     * A long so that many int-sized image lengths can be added without overflow.
     */
    long _size = 0;
}
