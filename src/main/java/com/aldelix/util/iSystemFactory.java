/*
 * Hands out an iSystem implementation and has a separate init step for setup.
 */
package com.aldelix.util;

public interface iSystemFactory {

    abstract public iSystem getSystem();

    abstract public void init();

}
