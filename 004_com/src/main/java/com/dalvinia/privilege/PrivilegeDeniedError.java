/*
 * Builds the user-facing error shown when a privilege check fails. The no-argument constructor
 * sets the fixed short and long descriptions and the upgrade banner: its image, link and tip. The
 * other two constructors call it first, then use the int type code to choose a detailed
 * description and a list of solutions. All text comes from TextFactory keys, and the caller's
 * strings are filled into them as message arguments.
 */
package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.DetailedError;

/**
 * Error generated on an attempted privilege denial.
 *
 */
public class PrivilegeDeniedError
  extends DetailedError
{

  /**
   * Static error description.
   */
  public PrivilegeDeniedError()
  {
    super(TextFactory.getText("PrivilegeDeniedError.description"));
    setLongDescription(TextFactory.getText("PrivilegeDeniedError.description.long"));
    // These banner settings are shared by every instance, because both other constructors start
    // with this().
    setImageName("upgradeBanner.png");
    setImageUrl("http://vendor.example/sales/");
    setImageTip(TextFactory.getText("PrivilegeDeniedError.banner.tip"));
  }

  public PrivilegeDeniedError(int type, String description)
  {
    this();

    // Slot 0 is filled by each case, slot 1 always holds the contact-sales text and slot 2 a
    // general solution. If the type matches no case, setSolutions is never called and only the
    // base descriptions from this() remain.
    String[] solutions = new String[3];

    solutions[1] = SOLUTION_CONTACT_SALES;
    solutions[2] = TextFactory.getText("PrivilegeDeniedError.solution.2");

    switch (type)
    {
      // NO_LICENSE and USAGE_LOGGING use keys with no arguments, so the description parameter is
      // ignored for these types.
      case NO_LICENSE:
        setDetailedDescription(
          TextFactory.getText("PrivilegeDeniedError.description.no_license"));

        solutions[0] =
          TextFactory.getText("PrivilegeDeniedError.solution.no_license");

        setSolutions(solutions);
        break;
      case NO_PRIVILEGE:
        // For most types, description is passed as argument 0 to both the detailed-description key
        // and the solution key.
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.no_priv",
          new Object[] {
            description
          }));

        solutions[0] = TextFactory.getText(
          "PrivilegeDeniedError.solution.no_priv",
          new Object[] {
            description
          });

        setSolutions(solutions);
        break;
      case VERSION_LOW:
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.version_low",
          new Object[] {
            description
          }));

        solutions[0] = TextFactory.getText(
          "PrivilegeDeniedError.solution.version_low",
          new Object[] {
            description
          });

        setSolutions(solutions);
        break;
      case EXPIRED:
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.expired",
          new Object[] {
            description
          }));

        solutions[0] = TextFactory.getText(
          "PrivilegeDeniedError.solution.expired",
          new Object[] {
            description
          });
        
        setSolutions(solutions);
        break;
      case DISABLED:
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.disabled",
          new Object[] {
            description
          }));
        // DISABLED and LM_DISABLED pass only their own solution text, not the three-slot array, so
        // the contact-sales and general entries are not set for them.
        setSolutions(TextFactory.getText(
          "PrivilegeDeniedError.solution.disabled",
          new Object[] {
            description
          }));
        break;
      case LM_DISABLED:
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.lm_disabled",
          new Object[] {
            description
          }));
        setSolutions(TextFactory.getText(
          "PrivilegeDeniedError.solution.lm_disabled",
          new Object[] {
            description
          }));
        break;
      case VERSION_HIGH:
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.version_high",
          new Object[] {
            description
          }));

        solutions[0] = TextFactory.getText(
          "PrivilegeDeniedError.solution.version_high",
          new Object[] {
            description
          });
        
        setSolutions(solutions);
        break;
      case USAGE_LOGGING:
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.usage_logging"));

        solutions[0] = TextFactory.getText(
          "PrivilegeDeniedError.solution.usage_logging");

        setSolutions(solutions);
        break;
      case DEACTIVATED:
      {
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.deactivated",
          new Object[] {
            description
          }));

        // For DEACTIVATED, description only fills the detailed text; the solution key takes no
        // argument.
        solutions[0] = TextFactory.getText(
          "PrivilegeDeniedError.solution.deactivated");

        setSolutions(solutions);
        break;
      }
    } // switch
  }

  /**
   * Only MIN_QUALIFIER is handled here, and any other type leaves just the base error from this().
   */
  public PrivilegeDeniedError(int type,
                              String description,
                              String qualifier_key,
                              long qualifier_value,
                              String operation_description)
  {
    this();

    switch (type)
    {
      case MIN_QUALIFIER:
      {
        // The detailed text is built from operation_description. The single solution gets three
        // arguments: description, the readable name looked up for qualifier_key, and
        // qualifier_value boxed as a Long. No contact-sales entry is added.
        setDetailedDescription(TextFactory.getText(
          "PrivilegeDeniedError.description.min_qualifier",
          new Object[] {
            operation_description
          }));
        String[] solutions = new String[1];
        solutions[0] = TextFactory.getText(
          "PrivilegeDeniedError.solution.min_qualifier",
          new Object[] {
            description,
            Privileges.getQualifierDescription(qualifier_key),
            qualifier_value
          });

        setSolutions(solutions);
      }
    } // switch
  }

  /**
   * Looked up once, when the class is initialised, so later text lookups do not change this value.
   */
  public static final String SOLUTION_CONTACT_SALES =
      TextFactory.getText("PrivilegeDeniedError.solution.1");

  /**
   * Type codes 0 to 8 are handled by the (int, String) constructor, while 9 is handled only by the
   * five-argument one. Passing 9 to the first constructor matches no case.
   */
  public static final int NO_LICENSE = 0;
  public static final int NO_PRIVILEGE = 1;
  public static final int VERSION_LOW = 2;
  public static final int EXPIRED = 3;
  public static final int DISABLED = 4;
  public static final int LM_DISABLED = 5;
  public static final int VERSION_HIGH = 6;
  public static final int USAGE_LOGGING = 7;
  public static final int DEACTIVATED = 8;
  public static final int MIN_QUALIFIER = 9;
  
  private static final long serialVersionUID = 1463888634699106512L;
}
