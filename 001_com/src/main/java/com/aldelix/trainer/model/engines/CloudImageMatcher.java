package com.aldelix.trainer.model.engines;

import com.amazonaws.services.ec2.model.InstanceType;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple class for locating the "best" instance image to use as a cloud engine recipe.
 */
public class CloudImageMatcher implements Comparator<CloudMachineLaunchRecipe> {

   /**
    * Constructor, expectation is to use the resulting object to select among the AMIs associated with an account
    * to determine which will be used by newly launched engines.
    *
    * @param type engine type to assume when selecting an instance
    */
   public CloudImageMatcher( final TestcaseType type ) {
      _pref_engine_type = type;
   }

   /**
    * Returns the types which are expected to be used for this matcher.
    *
    * @return expected engine types
    */
   public Set<TestcaseType> getExpectedEngineTypes() {
      // A null preferred type yields an empty set, and compare then skips the type key.
      if ( _pref_engine_type == null ) {
         return Collections.emptySet();
      }
      return Collections.singleton( _pref_engine_type );
   }

   public void setInstanceTypeRank( final String type, final int rank ) {
      _instance_type_rank.put( type, rank );
   }

   public void setInstanceTypeRank( final InstanceType type, final int rank ) {
      setInstanceTypeRank( type.toString(), rank );
   }

   /**
    * Unranked instance types rank 0, so a negative rank places a type below unranked ones.
    */
   private int getInstanceTypeRank( final String instancetype ) {
      final Integer rank = _instance_type_rank.get( instancetype );
      if ( rank == null ) {
         return 0;
      }
      return rank;
   }

   @Override
   public int compare( final CloudMachineLaunchRecipe o1, final CloudMachineLaunchRecipe o2 ) {
      // The sort is ascending and the best recipe sorts last. Keys in priority order are: matching
      // testcase type, exact match with the running software version, older rather than newer than
      // that version, higher version, non-public over public, then higher instance rank. Example:
      // running version 5 with images 4, 5 and 6 sorts as 6, 4, 5, so 5 is picked; without 5, 4
      // beats 6.
      if ( _pref_engine_type != null ) {
         final boolean o1_is_pref_type = _pref_engine_type.equals( o1.getTestcaseType() );
         final boolean o2_is_pref_type = _pref_engine_type.equals( o2.getTestcaseType() );
         int comp = Utils.trueLastCompare( o1_is_pref_type, o2_is_pref_type );
         if ( comp != 0 ) {
            return comp;
         }
      }

      final Version o1_version = o1.getSoftwareVersion();
      final Version o2_version = o2.getSoftwareVersion();
      final boolean o1_is_optimal_version = _optimal_version.equals( o1_version );
      final boolean o2_is_optimal_version = _optimal_version.equals( o2_version );
      int comp = Utils.trueLastCompare( o1_is_optimal_version,
                                        o2_is_optimal_version );
      if ( comp != 0 ) {
         return comp;
      }

      final boolean o1_is_newer = _optimal_version.compareTo( o1_version ) < 0;
      final boolean o2_is_newer = _optimal_version.compareTo( o2_version ) < 0;

      comp = Utils.trueFirstCompare( o1_is_newer, o2_is_newer );
      if ( comp != 0 ) {
         return comp;
      }

      comp = o1_version.compareTo( o2_version );
      if ( comp != 0 ) {
         return comp;
      }

      comp = Utils.trueFirstCompare( o1.getPublic(), o2.getPublic() );
      if ( comp != 0 ) {
         return comp;
      }

      final int o1_instance_rank = getInstanceTypeRank( o1.getInstanceType() );
      final int o2_instance_rank = getInstanceTypeRank( o2.getInstanceType() );
      // A higher rank sorts later, so it wins when every other key ties.
      return o1_instance_rank - o2_instance_rank;
   }

   private final Version _optimal_version = SystemProperties.getInstance().getSoftwareVersion();
   private final Map<String,Integer> _instance_type_rank = new HashMap<String,Integer>();
   private TestcaseType _pref_engine_type;
}
