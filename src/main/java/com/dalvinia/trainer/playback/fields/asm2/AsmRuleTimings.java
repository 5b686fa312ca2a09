package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Per-rule timing counters for Automatic String Matching's rule matching, used to
 * identify which detection rules spend the most time.
 */
class AsmRuleTimings
{
    /** The timings currently being recorded into. */
    static volatile AsmRuleTimings CURRENT;

    /**
     * Keyed by rule name, so distinct rules sharing a name are merged. LongAdder lets concurrent
     * record calls accumulate without locking.
     */
    private final ConcurrentHashMap<String, LongAdder> _nanos = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> _calls = new ConcurrentHashMap<>();

    /** The best available name for a detector: the user's rule name, else the class name. */
    static String nameOf(Object detector)
    {
        // Falls back to the class's simple name for non-rule detectors or unnamed rules. The
        // detector must not be null.
        if (detector instanceof CustomFieldConfigurationRule)
        {
            String name = ((CustomFieldConfigurationRule)detector).getName();
            if (name != null) return name;
        }
        return detector.getClass().getSimpleName();
    }

    /** Records one call for the named rule, accumulating its time and call count. */
    void record(String ruleName, long nanos)
    {
        // Null names are pooled under one key rather than rejected.
        if (ruleName == null) ruleName = "(unnamed)";
        // The two maps are updated separately. A concurrent logSummary can therefore see time
        // without a call count, which the null check below allows for.
        _nanos.computeIfAbsent(ruleName, k -> new LongAdder()).add(nanos);
        _calls.computeIfAbsent(ruleName, k -> new LongAdder()).increment();
    }

    /** Writes a slowest-first per-rule summary to the debug log. */
    void logSummary()
    {
        if (_nanos.isEmpty()) return;
        List<Map.Entry<String, LongAdder>> entries = new ArrayList<>(_nanos.entrySet());
        Map<String, Long> totals = new HashMap<>();
        for (Map.Entry<String, LongAdder> entry : entries) totals.put(entry.getKey(), entry.getValue().sum());
        // Sorted by total nanoseconds, descending. Sums are taken once before sorting, so counters
        // still being updated cannot shift between comparisons.
        entries.sort((a, b) -> Long.compare(totals.get(b.getKey()), totals.get(a.getKey())));

        StringBuilder sb = new StringBuilder();
        sb.append("\n------------------------------------------------------------------\n");
        sb.append("ASM per-rule timing (slowest first)\n");
        sb.append("------------------------------------------------------------------\n");
        for (Map.Entry<String, LongAdder> entry : entries)
        {
            // Integer division truncates, so a rule totalling 999,999 ns shows 0 ms.
            long ms = entry.getValue().sum() / 1_000_000L;
            LongAdder callCounter = _calls.get(entry.getKey());
            long calls = callCounter == null ? 0L : callCounter.sum();
            sb.append(String.format("  %8d ms  %12d calls  %s%n",
                    Long.valueOf(ms), Long.valueOf(calls), entry.getKey()));
        }
        sb.append("------------------------------------------------------------------");
        Debug.log.out(sb.toString());
    }
}
