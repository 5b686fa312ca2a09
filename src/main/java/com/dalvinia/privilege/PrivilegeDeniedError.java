package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.DetailedError;

/**
 * A detailed error message describing why permission was denied for a requested operation.
 *
 */
public class PrivilegeDeniedError extends DetailedError {

   // --- CONSTANTS ---

   /**
    * Generic solution requiring contacting sales.
    */
   public static final String SOLUTION_CONTACT_SALES = TextFactory.getText("PrivilegeDeniedError.solution.1");

   /**
    * No license has been defined.
    */
   public static final int NO_LICENSE = 0;

   /**
    * Do not have the required privilege.
    */
   public static final int NO_PRIVILEGE = 1;

   /**
    * License version limitation is too low.
    */
   public static final int VERSION_LOW = 2;

   /**
    * The license has expired.
    */
   public static final int EXPIRED = 3;

   /**
    * The license has been disabled.
    */
   public static final int DISABLED = 4;

   /**
    * This privilege has been disabled by the license manager.
    */
   public static final int LM_DISABLED = 5;

   /**
    * Application version exceeds license version limitation.
    */
   public static final int VERSION_HIGH = 6;

   /**
    * Usage logging has failed.
    */
   public static final int USAGE_LOGGING = 7;

   /**
    * The license has been deactivated.
    */
   public static final int DEACTIVATED = 8;

   /**
    * A license qualifier is below the required minimum: PrivilegeDeniedError(code, <privilege_name>, <qualifier>,
    * <minimum_value>, <current_value>).
    */
   public static final int MIN_QUALIFIER = 9;


   // --- PUBLIC METHODS ---

   /**
    * Default constructor.
    */
   public PrivilegeDeniedError() {
      // Every error starts from this generic text and the upgrade banner. The coded constructors
      // only add detail and solutions on top.
      super(TextFactory.getText("PrivilegeDeniedError.description"));
      setLongDescription(TextFactory.getText("PrivilegeDeniedError.description.long"));
      setImageName("upgradeBanner.png");
      setImageUrl("http://vendor.example/sales/");
      setImageTip(TextFactory.getText("PrivilegeDeniedError.banner.tip"));
   }

   /**
    * Constructor.
    *
    * @param errorCode
    *    The error code describing the error.
    * @param privilegeName
    *    The name of the privilege that was denied.
    */
   public PrivilegeDeniedError(int errorCode, String privilegeName) {
      this();
      // Each case fills slot 0 with its code-specific solution, followed by the generic
      // contact-sales text and the second solution. A case that leaves slot 0 empty must not pass
      // this array, or its first entry is null.
      String[] solutions = new String[] {null, SOLUTION_CONTACT_SALES, TextFactory.getText("PrivilegeDeniedError.solution.2")};
      switch (errorCode) {
         case NO_LICENSE:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.no_license"));
            solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.no_license");
            setSolutions(solutions);
            break;
         case NO_PRIVILEGE:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.no_priv", privilegeName));
            solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.no_priv", privilegeName);
            setSolutions(solutions);
            break;
         case VERSION_LOW:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.version_low", privilegeName));
            solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.version_low", privilegeName);
            setSolutions(solutions);
            break;
         case EXPIRED:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.expired", privilegeName));
            solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.expired", privilegeName);
            setSolutions(solutions);
            break;
         case DISABLED:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.disabled", privilegeName));
            // Disabled cases get only their own solution, without the generic ones.
            setSolutions(TextFactory.getText("PrivilegeDeniedError.solution.disabled", privilegeName));
            break;
         case LM_DISABLED:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.lm_disabled", privilegeName));
            setSolutions(TextFactory.getText("PrivilegeDeniedError.solution.lm_disabled", privilegeName));
            break;
         case VERSION_HIGH:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.version_high", privilegeName));
            solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.version_high", privilegeName);
            setSolutions(solutions);
            break;
         case USAGE_LOGGING:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.usage_logging"));
            solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.usage_logging");
            setSolutions(solutions);
            break;
         case DEACTIVATED:
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.deactivated", privilegeName));
            solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.deactivated");
            setSolutions(solutions);
            break;
         // Unknown codes, including MIN_QUALIFIER, keep only the generic text from the default
         // constructor.
         default:
            // Do nothing.
      }
   }

   /**
    * Constructor.
    *
    * @param errorCode
    *    The error code describing the error.
    * @param privilegeName
    *    The name of the privilege that was denied.
    * @param privilegeQualifier
    *    The qualifier that is below the required minimum.
    * @param minimumValue
    *    The required minimum value of the qualifier.
    * @param actualValue
    *    The current value of the qualifier.
    */
   public PrivilegeDeniedError(int errorCode, String privilegeName, String privilegeQualifier, long minimumValue, String actualValue) {
      this();
      // Only MIN_QUALIFIER is handled here; any other code keeps the generic text.
      switch (errorCode) {
         case MIN_QUALIFIER:
            // The detail shows the current value. The solution names the privilege, the
            // qualifier's readable description and the required minimum.
            setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.min_qualifier", actualValue));
            setSolutions(TextFactory.getText("PrivilegeDeniedError.solution.min_qualifier",
             privilegeName, PrivilegeManager.getInstance().getQualifierDescription(privilegeQualifier), minimumValue));
            break;
         default:
            // Do nothing.
      }
   }


   // --- PRIVATE DATA ---

   /**
    * The serialization ID.
    */
   private static final long serialVersionUID = 1463888634699106512L;
}

// end of file
