/*
 * Detector that applies only to fields with one configured name and looks for values between a
 * configured string prefix and suffix. The search itself is left to the base class, which uses a
 * factory that builds assignments for that prefix and suffix.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

public class StringDelimitedDetector extends DelimitedDetectorBase implements FieldAssignmentDetector
   {
   static boolean isDetectorType(String detector)
      {
      return "StringDelimitedDetector".equals(detector)
             || "sdd".equalsIgnoreCase(detector);
      }
   
   /**
    * For the value child of a name-value pair, the pair's name is compared; other children and the
    * pair itself never qualify. The comparison is exact and case-sensitive.
    */
   public boolean canOperateOn(FieldFacade field)
      {
      String name = field.getDisplayName();

      FieldFacade parent = field.getParent();

      if(parent instanceof NameValueFieldFacade) {
         if(!NameValueFieldFacade.NAME_OF_VALUE.equals(name)) {
            return false;
            }
         
         name = ((NameValueFieldFacade) parent).getName().getStringValue();
         }
      else if(field instanceof NameValueFieldFacade) {
         return false;
         }
      
      return _field_name.equals(name);
      }

   public StringDelimitedDetector(Properties props)
      {
      super(props);

      // A missing string.prefix or string.suffix throws from the getBytes call, and a missing
      // field.name throws explicitly, so all three end as the IllegalArgumentException below.
      // getBytes uses the platform default charset.
      try {
         _prefix = props.getProperty("string.prefix").getBytes();
         _suffix = props.getProperty("string.suffix").getBytes();
         _field_name = props.getProperty("field.name");

         if(_field_name == null) {
            throw new NullPointerException();
            }
         }
      catch(NullPointerException npe) {
         throw new IllegalArgumentException("The values string.prefix, string.suffix, detector.name, and field.name must be defined.");
         }

      _factory = new ConstantDelimitedAssignmentFactory(_prefix, _suffix);
      }

   @Override
   public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
      {
      // Fields with any other name are skipped without adding assignments.
      if(canOperateOn(fieldsource.getField())) {
         findAssignments(fieldsource, source, collector, _prefix, _suffix, _factory);
         }
      }

   @Override
   public Set<String> getFieldEquivalencyFamilies()
      {
      return Collections.emptySet();
      }

   private final byte[] _prefix;
   private final byte[] _suffix;
   protected final String _field_name;

   private final AssignmentFactory _factory;
   }
