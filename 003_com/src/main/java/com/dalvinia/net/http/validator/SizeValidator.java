/*
 * Checks a response's content length against optional bounds: a maximum, a minimum and an exact
 * size. Each bound is off while it is zero or negative. validate tests them in that order and
 * returns a message for the first bound broken, or null when all pass. getDescription builds
 * matching text from the same fields. The constructor sets min and max, while the exact size is
 * set only through its setter.
 */
package com.dalvinia.net.http.validator;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

public class SizeValidator extends TaggableValidator implements HttpValidator, Serializable
{
   public SizeValidator(int min, int max)
   {
      super();
      _min_size = min;
      _max_size = max;
   }

   public String validate(HttpTransaction request, UserState state, HttpResponse response)
   {
      String message = null;
      int content_length = response.getContentLength();
      // Only one message is produced: with min 100, max 500 and a length of 600 the maximum branch
      // fires, and the later checks are skipped.
      if (_max_size > 0 && content_length > _max_size)
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append(VALIDATION_MESSAGE_BASE);
         buffer.append(content_length);
         buffer.append(VALIDATION_MESSAGE_MAX);
         buffer.append(_max_size);
         message = buffer.toString();
      }
      else if (_min_size > 0 && content_length < _min_size)
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append(VALIDATION_MESSAGE_BASE);
         buffer.append(content_length);
         buffer.append(VALIDATION_MESSAGE_MIN);
         buffer.append(_min_size);
         message = buffer.toString();
      }
      else if (_equal_size > 0 && content_length != _equal_size)
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append(VALIDATION_MESSAGE_BASE);
         buffer.append(content_length);
         buffer.append(VALIDATION_MESSAGE_EQUAL);
         buffer.append(_equal_size);
         message = buffer.toString();
      }

      if (_debug_result)
      {
         if (message != null)
            Debug.log.out("SizeValidator.validate(): " + message);
      }

      return message;
   }

   public CharSequence getDescription()
   {
      String desc = null;

      // An exact size takes precedence in the description, so min and max are not described even
      // when set, though validate still checks them.
      if (_equal_size > 0)
      {
         desc = TextFactory.getText("SizeValidator.desc_0_eq", Integer.valueOf(_equal_size));
      }
      else
      {
         if (_min_size > 0)
            desc = TextFactory.getText("SizeValidator.desc_0_gt", Integer.valueOf(_min_size));
         if (_max_size > 0)
         {
            String max_desc = TextFactory.getText("SizeValidator.desc_0_lt", Integer.valueOf(_max_size));
            // When both bounds are present they are combined in a two-argument text; a single
            // bound stands alone.
            if (desc != null)
               desc = TextFactory.getText("SizeValidator.two_args", desc, max_desc);
            else
               desc = max_desc;
         }
      }

      return TextFactory.getText("SizeValidator.description", desc);
   }

   public int getMinSize()
   {
      return _min_size;
   }

   public void setMinSize(int min)
   {
      _min_size = min;
   }

   public int getMaxSize()
   {
      return _max_size;
   }

   public void setMaxSize(int max)
   {
      _max_size = max;
   }

   public int getEqualSize()
   {
      return _equal_size;
   }

   public void setEqualSize(int twin)
   {
      _equal_size = twin;
   }

   public boolean requiresContent()
   {
      return false;
   }

   public Object clone()
   {
      return super.clone();
   }

   public Actor replaceReferences(DataSourceReplacementContext masks)
   {
      return this;
   }

   /**
    * The -1 defaults leave every check off until a value above zero is set.
    */
   private int _min_size = -1;
   private int _max_size = -1;
   private int _equal_size = -1;

   private final static String VALIDATION_MESSAGE_BASE = TextFactory.getText("SizeValidator.message.base");
   /**
    * The trailing space separates each label from the number appended after it.
    */
   private final static String VALIDATION_MESSAGE_MIN = TextFactory.getText("SizeValidator.message.min") + " ";
   private final static String VALIDATION_MESSAGE_MAX = TextFactory.getText("SizeValidator.message.max") + " ";
   private final static String VALIDATION_MESSAGE_EQUAL = TextFactory.getText("SizeValidator.message.equal") + " ";

   public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");

   static final long serialVersionUID = -6899464216642843640L;
}
