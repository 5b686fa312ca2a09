package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

/**
 * A bandwidth test page that commits what the user chose when the wizard leaves it forwards, and
 * undoes that when the user comes back to it.
 */
interface CompletablePage
{
    public void complete();

    public void revert();
}
