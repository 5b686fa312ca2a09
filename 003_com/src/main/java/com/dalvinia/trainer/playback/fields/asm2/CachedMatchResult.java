/*
 * Runs a regular expression over a string once, storing every group of every match. Inner matchers
 * can then replay the matches, each with its own position, without running the pattern again.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CachedMatchResult
{


    public CachedMatchResult(final Pattern patt, final String in)
    {
        Matcher m = patt.matcher(in);
        while (m.find())
        {
            // Group 0 is the whole match, so a pattern with two groups stores three strings per
            // match.
            List<String> groups = new ArrayList<>(m.groupCount() + 1);
            for (int i = 0; i <= m.groupCount(); i++)
            {
                groups.add(m.group(i));
            }
            _groups.add(groups);

        }
    }


    class CachedMatcher
    {
        public boolean find()
        {
            // The index starts at -1, so the first find moves to match 0; with two stored matches,
            // find returns true, true and then false.
            _match_index++;
            return _match_index < _groups.size();
        }

        public String group(final int number)
        {
            return _groups.get(_match_index).get(number);
        }

        private int _match_index = -1;
    }

    private List<List<String>> _groups = new ArrayList<List<String>>();

}
