package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.actors.Actor;

/**
 * A tuple used to determine how the edited Actor was tranformed by the edit.
 *
 */
class EditedActor<A extends Actor>
   {
   public EditedActor(SourceActorAssignment<A> edited, SourceActorAssignment<A> created)
      {
      _edited = edited;
      _created = created;
      }
   
   /**
    * {@code true} when the actor before editing was not re-created.
    * @return if both assignments hold the same {@link Actor}
    */
   public boolean isSameActor()
      {
      // The actors are compared by identity; if either assignment is null, the result is false.
      return (this._edited != null && this._created != null && this._edited._actor == this._created._actor);
      }
   
   public final SourceActorAssignment<A> _edited;
   public final SourceActorAssignment<A> _created;
   }
