/*
 * Mutable value object describing one test plan step: its translatable name, start time, duration,
 * user level, and whether it is a plateau or a pause.
 */
package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TranslatableText;

public class HumanReadableTestPlanStep implements IHumanReadableTestPlanStep
{
    public void setName(TranslatableText name)
    {
        _translatable_name = name;
    }

    public TranslatableText getNameTranslatable()
    {
        return _translatable_name;
    }

    /**
     * Needs setName first, since it calls toString on the stored name and a null name throws
     * NullPointerException.
     */
    public String getName()
    {
        return _translatable_name.toString();
    }

    public void setStartTimeMillis(long start_time)
    {
        _start_time = start_time;
    }

    public long getStartTimeMillis()
    {
        return _start_time;
    }

    public void setDurationMillis(long duration_millis)
    {
        _duration = duration_millis;
    }

    public long getDurationMillis()
    {
        return _duration;
    }

    public boolean isPlateau()
    {
        return _is_plateau;
    }

    public void setIsPlateau(boolean is_plateau)
    {
        _is_plateau = is_plateau;
    }

    public long getUserLevel()
    {
        return _user_level;
    }

    public void setUserLevel(long user_level)
    {
        _user_level = user_level;
    }

    public boolean isPaused()
    {
        return _is_paused;
    }

    public void setPaused(boolean is_paused)
    {
        _is_paused = is_paused;
    }

    private TranslatableText _translatable_name = null;
    /**
     * A value of -1 marks start time, duration and user level as not yet set.
     */
    private long _start_time = -1;
    private long _duration = -1;
    private long _user_level = -1;
    private boolean _is_paused = false;
    private boolean _is_plateau = false;

    private static final long serialVersionUID = -875817588293680710L;
}
