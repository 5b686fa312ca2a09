package com.aldelix.trainer.controller.engines.amazon;

import java.net.URL;

/**
 * Wraps another url checker and remembers its first definite answer (PRESENT or MISSING), so the url is
 * checked over the network only until that answer is known. An UNKNOWN answer, such as a connectivity
 * error, is not kept: the next check asks the wrapped checker again.
 */
class CachingUrlChecker implements IUrlChecker {

    public CachingUrlChecker(IUrlChecker checker) {
        _checker = checker;
    }

    @Override
    public URL getUrl() {

        return _checker.getUrl();
    }

    @Override
    public synchronized CheckResult check() {

        if (_result == null) {
            CheckResult result = _checker.check();
            if (result != CheckResult.UNKNOWN) {
                _result = result;
            }
            return result;
        }
        return _result;
    }

    private final IUrlChecker _checker;
    private CheckResult _result;
}
