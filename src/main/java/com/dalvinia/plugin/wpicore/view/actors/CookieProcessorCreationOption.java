/*
 * Offers cookie processor creation as an actor option. It opens a CookieProcessorCreationDialog,
 * prefilled when an existing processor is edited. It never proposes a default edit target, and it
 * accepts editing only for actors whose class is exactly CookieProcessor, on transactions it is
 * enabled for.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

/**
 * The {@link ActorCreationOption} for {@link CookieProcessor}s.
 * When executed, the option displays a {@link CookieProcessorCreationDialog}.
 */
public class CookieProcessorCreationOption extends ActorCreationOption<TransactionProcessor>
   {

   @Override
   public ActorCreationDialog<TransactionProcessor> createDialog(Shell parentShell,
         HttpTransaction txn, HTTPTestCase httptc, Repository repository, TransactionProcessor old_actor)
      {
      // Casting null yields null; a non-null processor of another type fails with a
      // ClassCastException.
      return new CookieProcessorCreationDialog(parentShell,txn,httptc,repository,(CookieProcessor)old_actor);
      }

   @Override
   public CharSequence getDescription()
      {
      return TextFactory.getText("CookieProcessorCreationOption.menu_description");
      }

   @Override
   public SourceActorAssignment<TransactionProcessor> findDefaultEditTarget(
         Collection<SourceActorAssignment<TransactionProcessor>> options,
         HttpTransaction txn)
      {
      // Always create a new actor.
      return null;
      }

   @Override
   public boolean supportsEditing(SourceActorAssignment<TransactionProcessor> option)
      {
      // Comparing getClass() rejects subclasses of CookieProcessor, which an instanceof check
      // would accept.
      return this.isEnabledFor(option._transaction) && option._actor.getClass() == CookieProcessor.class;
      }

   }
