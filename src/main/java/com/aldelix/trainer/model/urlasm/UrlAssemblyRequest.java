/*
 * Gathers URLs, parsed from single strings or from newline-separated text, into an ordered list
 * that callers iterate; each add returns the request so calls can be chained.
 */
package com.aldelix.trainer.model.urlasm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UrlAssemblyRequest implements Iterable<URL>
{
    public UrlAssemblyRequest addUrl(String url) throws MalformedURLException
    {
        url = url.trim();
        _urls.add(new URL(url));
        return this;
    }

    public UrlAssemblyRequest addUrlList(String urls) throws MalformedURLException
    {
        // Runs of CR and LF split the lines, blank lines are skipped, and a malformed line throws
        // after the lines before it were already added.
        String[] lines = urls.split("[\\n\\r]++");
        for (String url : lines)
        {
            if (url.trim().isEmpty())
                continue;
            addUrl(url);
        }
        return this;
    }

    @Override
    public Iterator<URL> iterator()
    {
        return _urls.iterator();
    }

    private List<URL> _urls = new ArrayList<URL>();
}
