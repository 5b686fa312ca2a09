/*
 * Detail levels for counter sets, each carrying a fixed value from 100 to 400 in steps of 100.
 */
package com.dalvinia.monitoring;

public enum CounterSetDetail {

    NOVICE(100),
    ADVANCED(200),
    EXPERT(300),
    WIZARD(400);

    CounterSetDetail(int value) {
        _pdh_detail_value = value;
    }
    public final int _pdh_detail_value;
}
