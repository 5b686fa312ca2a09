/*
 * Keeps recorded events in the order they were added and gives each an increasing id starting at
 * 1; lookup scans the list and compares ids with equals.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RealBrowserRecording implements Serializable
{
   public void addEvent( RecordedBrowserEvent event )
   {
      // Any id the event already had is overwritten, so adding the same event twice stores it
      // twice and leaves only the newer id.
      event.setId( _next_id++ );
      _events.add( event);
   }
   
   public RecordedBrowserEvent getEvent( Object id )
   {
      for ( RecordedBrowserEvent event : _events )
      {
         if ( event.getId().equals( id ) )
         {
            return event;
         }
      }
      return null;
   }
   
   private List<RecordedBrowserEvent> _events = new ArrayList<RecordedBrowserEvent>();
   private int _next_id = 1;
   private static final long serialVersionUID = 7898584987275503717L;
}
