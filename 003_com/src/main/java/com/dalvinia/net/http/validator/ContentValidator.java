/*
 * Checks an HTTP response body for a byte sequence that a data source supplies for each user
 * state. It fails when the sequence is absent, or, with the match-is-error flag set, when it is
 * present. validate resolves the bytes through the source and searches the body, returning null on
 * a pass or a localized message on a failure. replaceReferences swaps the source for a substitute
 * by cloning the validator. Custom serialization keeps a legacy raw-byte field readable, and can
 * also write it, alongside the source field.
 */
package com.dalvinia.net.http.validator;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class ContentValidator extends TaggableValidator implements HttpValidator, Serializable
{
   public boolean requiresContent()
   {
      return true;
   }

   public String validate(HttpTransaction tran, UserState state, HttpResponse resp)
   {
      String err = null;
      ByteArrayBuffer body = resp.getContent();
      // An absent or zero-length body fails before the source is consulted, whatever the flag
      // says, so even a must-not-contain check fails on an empty response.
      if (body == null || body.getDataLength() == 0)
      {
         return MESSAGE_NO_CONTENT;
      }
      else
      {
         try
         {
            // The bytes are resolved against the current user state on every call, so a source
            // that is not fixed can yield different content for each virtual user.
            byte[] content_bytes = _content_source.getDecodedValue(state);
            // Only the first getDataLength() bytes of the backing array are searched, since the
            // array may be longer than the data it holds; the index is -1 when the sequence is
            // absent.
            int index = ByteArrayUtils.findSubarray(body.peekByteArray(), 0, body.getDataLength(), content_bytes);
            // With the flag set, any occurrence fails: searching "error" in a body "500 error"
            // finds index 4 and yields the found message.
            if (_match_is_error)
            {
               if (index >= 0)
                  err = MESSAGE_START + (new String(content_bytes)) + MESSAGE_FOUND;
            }
            else
            {
               if (index == -1)
                  err = MESSAGE_START + (new String(content_bytes)) + MESSAGE_NOT_FOUND;
            }
         }
         catch (NullPointerException ex)
         {
            // A null source is reported as unspecified; when a source is set, the exception came
            // from elsewhere and is rethrown unchanged.
            if (_content_source != null) throw ex;
            err = TextFactory.getText("ContentValidator.message.source_unspecified");
         }
         catch (OutOfDataError ex)
         {
            // Raised when the source has no value to supply; its text is carried into the failure
            // message instead of being propagated.
            err = TextFactory.getText("ContentValidator.message.no_source", ex.getLocalizedMessage());
         }
      }

      if (_debug_result)
      {
         if (err != null)
            Debug.log.out("ContentValidator.validate(): " + err);
      }
      return err;
   }

   public VUStateDataSource getContentSource()
   {
      return _content_source;
   }

   /**
    * Reports the content source as the single dependency; with no source it defers to the
    * superclass set.
    */
   public Set<DataSource> getDependencies()
   {
      VUStateDataSource source = getContentSource();
      if (source != null)
         return Collections.singleton((DataSource)source);
      else
         return super.getDependencies();
   }

   public CharSequence getDescription()
   {
      String desc = _match_is_error ? "must_not_match_description" : "must_match_description";
      // The source itself is passed as the text argument, so its own string form appears in the
      // description.
      return TextFactory.getText("ContentValidator." + desc, _content_source);
   }

   /**
    * Wraps the bytes in a fixed-value source, replacing any earlier source.
    */
   public void setContentToMatch(byte[] content)
   {
      VUStateDataSource source = new FixedValueSource(content);
      _content_source = source;
   }

   public void setContentSource(VUStateDataSource source)
   {
      _content_source = source;
   }

   public boolean isMatchIsError()
   {
      return _match_is_error;
   }

   public void setMatchIsError(boolean is_error)
   {
      _match_is_error = is_error;
   }

   public String toString()
   {
      StringBuilder s = new StringBuilder(300);
      s.append("Validate Content ");
      if (_match_is_error)
         s.append("does not contain ");
      else
         s.append("contains ");
      s.append(_content_source);
      return s.toString();
   }

   /**
    * The source is asked for its substitute. The same instance means nothing changed, so this
    * validator is returned; a null substitute makes this method return null. Otherwise a clone
    * carries the new source and this instance keeps the old one.
    */
   public Actor replaceReferences(DataSourceReplacementContext masks)
   {
      if (_content_source == null) return this;
      VUStateDataSource replacement_source = (VUStateDataSource)_content_source.replaceReferences(masks);
      if (replacement_source == _content_source)
         return this;

      if (replacement_source == null) return null;
      ContentValidator replacement = (ContentValidator)clone();
      replacement._content_source = replacement_source;
      return replacement;
   }

   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
   {
      ObjectInputStream.GetField gFields = stream.readFields();
      _match_is_error = gFields.get(MATCH_ERROR_FIELD, false);

      // defaulted is true when the stream holds no value for the source field, as in streams
      // written with only the legacy byte field; those bytes then become a fixed source.
      boolean use_legacy_content = gFields.defaulted(CONTENT_SOURCE_FIELD);
      if (use_legacy_content)
      {
         byte[] content = (byte[])gFields.get(LEGACY_CONTENT_MATCH_FIELD, (byte[])null);
         _content_source = new FixedValueSource(content);
         return;
      }

      _content_source = (VUStateDataSource)gFields.get(CONTENT_SOURCE_FIELD, null);
   }

   private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException
   {
      ObjectOutputStream.PutField pFields = stream.putFields();
      pFields.put(MATCH_ERROR_FIELD, _match_is_error);
      // The source field is always written. The legacy byte field is added only for a fixed
      // source, and only when system properties ask to preserve legacy attributes; the bytes are
      // read from the source with a null user state.
      pFields.put(CONTENT_SOURCE_FIELD, _content_source);

      if (_content_source instanceof FixedValueSource)
      {
         if (SystemProperties.getInstance().willPreserveLegacyFileAttributes())
         {
            FixedValueSource fixed_source = (FixedValueSource)_content_source;
            byte[] content = fixed_source.getDecodedValue(null);
            pFields.put(LEGACY_CONTENT_MATCH_FIELD, content);
         }
      }

      stream.writeFields();
   }

   /**
    * Null until a setter or deserialization assigns it; while it stays null, validate reports an
    * unspecified-source message.
    */
   private VUStateDataSource _content_source = null;
   private boolean _match_is_error = false;

   private final static String MESSAGE_START = TextFactory.getText("ContentValidator.message.start");
   private final static String MESSAGE_FOUND = TextFactory.getText("ContentValidator.message.found");
   private final static String MESSAGE_NOT_FOUND = TextFactory.getText("ContentValidator.message.not_found");
   private final static String MESSAGE_NO_CONTENT = TextFactory.getText("ContentValidator.message.no_content");

   /**
    * Read from debug properties once, when the class loads; it is public and non-final, so it can
    * be changed at run time.
    */
   public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");

   private static final String LEGACY_CONTENT_MATCH_FIELD = "_content_to_match";
   private static final String MATCH_ERROR_FIELD = "_match_is_error";
   private static final String CONTENT_SOURCE_FIELD = "_content_source";

   static final long serialVersionUID = -2457823855461010528L;

   // Requires backwards compatibility with legacy _content_to_match field
   private static final ObjectStreamField[] serialPersistentFields =
   {
      new ObjectStreamField(LEGACY_CONTENT_MATCH_FIELD, byte[].class),
      new ObjectStreamField(CONTENT_SOURCE_FIELD, VUStateDataSource.class),
      new ObjectStreamField(MATCH_ERROR_FIELD, boolean.class)
   };
}
