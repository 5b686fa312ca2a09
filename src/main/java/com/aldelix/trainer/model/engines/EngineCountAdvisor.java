package com.aldelix.trainer.model.engines;

/**
 * Turns a peak user estimate into a number of engines.
 */
public interface EngineCountAdvisor {

    /**
     *
     * @param estimated_peak_users Estimated peak number of users.
     * @return The estimated number of engines required.
     * @throws IllegalStateException If more information is required.
     */
    int estimateEnginesRequired(long estimated_peak_users) throws IllegalStateException;
}
