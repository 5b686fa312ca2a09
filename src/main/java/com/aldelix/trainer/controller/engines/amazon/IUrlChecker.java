/*
 * Contract for producing a resource URL and reporting whether it exists.
 */
package com.aldelix.trainer.controller.engines.amazon;

import java.net.URL;

interface IUrlChecker {

    URL getUrl();
    CheckResult check();

    public static enum CheckResult {

        PRESENT,
        MISSING,
        UNKNOWN
    }

}
