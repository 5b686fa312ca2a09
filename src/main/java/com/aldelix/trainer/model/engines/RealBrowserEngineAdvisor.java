/*
 * Estimates the engines needed as peak users divided by 25 per engine, rounded up: 60 users give
 * ceil(2.4) = 3, and 0 users give 0.
 */
package com.aldelix.trainer.model.engines;

public class RealBrowserEngineAdvisor implements EngineCountAdvisor {

    @Override
    public int estimateEnginesRequired(long estimated_peak_users) {
        return (int) Math.ceil(estimated_peak_users / MAX_RECOMMENDED_USERS_PER_ENGINE);
    }

    private static final double MAX_RECOMMENDED_USERS_PER_ENGINE = 25;
}
