/*
 * Serializable description of one test plan step: name, timing, user level, and plateau and pause
 * flags; only the name can be set through it.
 */
package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TranslatableText;

import java.io.Serializable;

public interface IHumanReadableTestPlanStep extends Serializable
{
    public String getName();
    public void setName(TranslatableText name);
    public TranslatableText getNameTranslatable();

    public long getStartTimeMillis();
    public long getDurationMillis();
    public boolean isPlateau();
    public long getUserLevel();
    public boolean isPaused();
}
