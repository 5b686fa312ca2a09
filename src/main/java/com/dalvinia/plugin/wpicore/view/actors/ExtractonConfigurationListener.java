package com.dalvinia.plugin.wpicore.view.actors;

import org.eclipse.jface.text.Position;

/**
 * An object that is interested in changes to an extractor configuration.
 */
public interface ExtractonConfigurationListener
   {
   /**
    * Indicate that the create extractor has changed. The parameters allow an
    * editing tool to highlight offsets in an existing text.
    * @param problem - The current problem with the extractor configuration
    * @param matched - {@code true} if the extractor currently matches.
    * @param text - the content against which this extractor is currently running
    * @param match_offsets - the offsets against which the extractor is matching
    */
   void updateState(String problem, boolean matched, CharSequence text, Position[] match_offsets);
   }
