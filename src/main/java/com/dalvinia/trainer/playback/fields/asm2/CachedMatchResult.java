package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a pattern over content once and keeps the groups of every match,
 * so that they can be iterated repeatedly through a {@link CachedMatcher}.
 * When a single match is too long or there are too many matches, all groups are discarded.
 */
class CachedMatchResult {

    public CachedMatchResult( Pattern pattern, String searched_content ) {

        Matcher m = pattern.matcher( searched_content );

        long begin_millis= System.currentTimeMillis();
        String cap_reason = null;
        // find() steps past an empty match, so zero-length matches cannot loop forever.
        while (m.find()) {

            // Adversarial-regex guard. If this regex + content combo
            // produced an absurdly-long or absurdly-many match run,
            // stop collecting; the whole cached result is discarded below.
            if ((m.end() - m.start()) > 524288) {
                // The limit of 524288 chars is 512 × 1024.
                cap_reason = "a single match spanned " + (m.end() - m.start()) + " chars (limit " + 524288 + ")";
                break;
            }

            List<String> groups = new ArrayList<>( m.groupCount() +1 );

            // store groups
            for (int i = 0; i <= m.groupCount(); i++) {
                // group(i) is null for a group that did not take part in the match.
                groups.add(m.group(i));
            }
            _groups.add( groups );

            // The check runs after adding, so the limit trips on the 100001st match.
            if (_groups.size() > 100000) {
                cap_reason = "match count exceeded limit " + 100000;
                break;
            }
        }

        long duration= System.currentTimeMillis() - begin_millis;

        // If a limit was exceeded, drop all partial
        // groups so no caller sees a truncated result set.
        if (cap_reason != null) {
            AsmCaptureLimits.warn( pattern, cap_reason );
            // After a cap the result holds no matches, the same as content with no match at all.
            _groups.clear();
        }

        if (duration > 5)
            Debug.log.out("Needed " + duration + " milliseconds find " + _groups.size()+ " matches for: " + pattern);

    }

    class CachedMatcher  {
        /// Advances to the next cached match; returns false when there are no more.
        public boolean find() {
            // The cursor starts at -1, so the first find() moves to match 0, and calling group()
            // before find() is out of range. Each CachedMatcher has its own cursor over the shared
            // groups.
            _match_index++;
            if (_match_index < _groups.size() )
                return true;

            return false;
        }
        /// Returns the given group of the current match.
        public String group(int i) {
            return _groups.get( _match_index ).get( i );
        }

        private int _match_index=-1;
    }


    private List<List<String>> _groups = new ArrayList<>();
}
