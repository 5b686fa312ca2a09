package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ErrorModel
{
    public ErrorModel(Error error, LoadtestResult result)
    {
        _error = error;
        _result = result;
    }
    
    /**
     * Record another occurrence of this error. The first duplicate sets the
     * count to 2; later ones increment it by one.
     */
    public void incrementCount()
    {
        // -1 means no duplicate has been seen yet. The first duplicate jumps straight to 2, so the
        // count includes the first occurrence as well.
        if (_count == -1)
        {
            _count = 2;
        }
        else
        {
            _count++;
        }
    }
    
    /**
     * Return the time of this error.
     */
    public long getTime()
    {
        return(_error.getTime());
    }
    
    /**
     * Return the count of this error.
     */
    public int getCount()
    {
        return(_count);
    }
    
    /**
     * Return the error time formatted as a string.
     */
    public String getTimeNoHTML()
    {
        String result = DateUtil.toElapsedTimeString(_error.getTime(), 1);
        // Only grouped errors get a suffix, and it shows count minus one: a count of 3 appends "(2
        // times)". An error never grouped keeps -1 and shows the time alone.
        if (_count > 0)
        {
            result += " (" + (_count - 1) + " " + TextFactory.getText("times") + ")";
        }
        
        return(result);
    }
    
    /**
     * Return the full description of this error.
     */
    public String getDescription()
    {
        String long_description = _error.getLongDescription();
        // An empty long description is treated like a missing one, and the short description is
        // used instead.
        if (long_description == null || long_description.length() < 1)
        {
            return(_error.getDescription());
        }
        
        return(long_description);
    }

    /**
     * Return the title of the error suitable for presentation on a page. For 
     * errors that are not associated to a particular page, the empty string
     * is returned. For other errors, the transaction title or URL is returned.
     */
    public String getTitle()
    {
        if (_error instanceof PlaybackError)
        {
            PlaybackError error = (PlaybackError)_error;
            String title = error.getTxnTitle(_result);
            // A blank transaction title falls back to the URL.
            if (title == null || title.length() == 0)
            {
                title = error.getURL(_result);
            }
            
            return(title);
        }
        
        return("");
    }

    /**
     * Return a list of error models constructed from the settings and errors
     * of a loadtest result.
     */
    public static List<ErrorModel> createErrorList(LoadtestResult result)
    {
        List<ErrorModel> errors = new ArrayList<ErrorModel>();
        int count = 0;
        int limit = Integer.MAX_VALUE;
        LoadtestAnalysisSettings settings = result.getAnalysisSettings();
        // With limiting off, Integer.MAX_VALUE lets the loop run to the end of the error list.
        if (settings.isLimitDisplayedErrors())
        {
            limit = settings.getLimitErrorDisplay();
        }
        HashMap duplicates = null;
        if (settings.isHideDuplicateErrors())
        {
            duplicates = new HashMap();
        }
        
        // Only new entries count toward the limit. Once it is reached the loop stops, so later
        // errors, including further duplicates of entries already listed, are not read and add to
        // no count.
        for (Iterator iter = result.getErrors().iterator(); iter.hasNext() && count < limit; )
        {
            Error error = (Error)iter.next();
            if (settings.isHideDuplicateErrors() && duplicates != null)
            {
                String key;
                // Playback errors are grouped by description plus URL, so the same message on two
                // URLs stays as two entries. Other errors are grouped by description alone.
                if (error instanceof PlaybackError)
                {
                    PlaybackError play_error = (PlaybackError)error;
                    key = play_error.getDescription() + play_error.getURL(result);
                }
                else
                {
                    key = error.getDescription();
                }
                    
                ErrorModel duplicate = (ErrorModel)duplicates.get(key);
                if (duplicate == null)
                {
                    // The first error seen for a key stands for the whole group, so its time is
                    // the one shown.
                    ErrorModel model = new ErrorModel(error, result);
                    duplicates.put(key, model);
                    errors.add(model);
                    count++;
                }
                else
                {
                    duplicate.incrementCount();
                }
            }
            else
            {
                errors.add(new ErrorModel(error, result));
                count++;
            }
        }
        
        return(errors);
    }
    
    /**
     * The error.
     */
    private Error _error;
    
    /**
     * The occurrence count of this error; -1 until a duplicate is seen.
     */
    private int _count = -1;
    
    /**
     * The result the error came from.
     */
    private LoadtestResult _result;
}
