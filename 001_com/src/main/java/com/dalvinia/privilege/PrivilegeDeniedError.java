package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.DetailedError;

/**
 *
 * Detailed error describing why a privilege was denied.
 *
 */

public class PrivilegeDeniedError
    extends DetailedError
{
  /**
   * Create a generic privilege denied error
   *
   */

  public PrivilegeDeniedError()
  {
    // Every constructor starts here, so each error carries the generic description and the upgrade
    // banner.
    super(TextFactory.getText("PrivilegeDeniedError.description"));

    setLongDescription(TextFactory.getText("PrivilegeDeniedError.description.long"));
    setImageName("upgradeBanner.png");
    setImageUrl("http://vendor.example/sales/");
    setImageTip(TextFactory.getText("PrivilegeDeniedError.banner.tip"));
  }

  /**
   * Create detailed privileged denied error. Restricted to only those messages where the
   * limiting factor is the same for all usages of the privilege.
   *
   * @param type code indicating general reason for the error
   * @param description generic description of cause for error
   */

  public PrivilegeDeniedError(int type, String description)
  {
    this();

    // Each case below fills slot 0; slots 1 and 2 hold shared solutions shown after it.
    String[] solutions = { null, SOLUTION_CONTACT_SALES, TextFactory.getText("PrivilegeDeniedError.solution.2") };

    // An unknown type keeps only the generic text from this(), with no detailed description or
    // solutions. MIN_QUALIFIER falls into this path too.
    switch(type)
    {
      case NO_LICENSE:
      {
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.no_license"));
	solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.no_license");
	setSolutions(solutions);
	break;
      }

      case NO_PRIVILEGE:
      {
	// description is passed as the message argument for both the detail text and the solution.
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.no_priv", new Object[] { description }));
	solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.no_priv", new Object[] { description });
	setSolutions(solutions);
	break;
      }

      case VERSION_LOW:
      {
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.version_low", new Object[] { description }));
	solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.version_low", new Object[] { description });
	setSolutions(solutions);
	break;
      }

      case EXPIRED:
      {
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.expired", new Object[] { description }));
	solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.expired", new Object[] { description });
	setSolutions(solutions);
	break;
      }

      // Disabled errors show only their own solution, without the contact-sales entries.
      case DISABLED:
      {
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.disabled", new Object[] { description }));
	setSolutions(TextFactory.getText("PrivilegeDeniedError.solution.disabled", new Object[] { description }));
	break;
      }

      // Same as DISABLED: a single solution and no shared entries.
      case LM_DISABLED:
      {
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.lm_disabled", new Object[] { description }));
	setSolutions(TextFactory.getText("PrivilegeDeniedError.solution.lm_disabled", new Object[] { description }));
	break;
      }

      case VERSION_HIGH:
      {
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.version_high", new Object[] { description }));
	solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.version_high", new Object[] { description });
	setSolutions(solutions);
	break;
      }

      case USAGE_LOGGING:
      {
	// Neither text takes description as an argument here.
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.usage_logging"));
	solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.usage_logging");
	setSolutions(solutions);
	break;
      }

      case DEACTIVATED:
      {
	// The solution text takes no argument, unlike the description.
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.deactivated", new Object[] { description }));
	solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.deactivated");
	setSolutions(solutions);
	break;
      }

      default:
      {
	break;
      }
    }
  }

  /**
   * Create a detailed privilege denied error with a qualifier as part of the error.
   * This is in constrast to the other constructors where, by definition, the qualifier,
   * if any, is constant for any request with the Privilege.
   *
   * @param type code indicating general reason of why permission was denied
   * @param description short description of the privilege
   * @param qualifier name of the limiting qualifier
   * @param qualifier_value the qualifier value required by the operation
   * @param operation_description a descriptions of the operation being attempted
   */

  public PrivilegeDeniedError(int type, String description, String qualifier, long qualifier_value, String operation_description)
  {
    this();

    // Only MIN_QUALIFIER is handled. Any other type gives the generic error from this().
    switch(type)
    {
      case MIN_QUALIFIER:
      {
	setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.min_qualifier", new Object[] { operation_description }));

	// qualifier_value is boxed to Long and becomes the third message argument, after the privilege
	// and qualifier descriptions.
	String[] solutions = { TextFactory.getText("PrivilegeDeniedError.solution.min_qualifier", new Object[] { description, Privileges.getQualifierDescription(qualifier), qualifier_value }) };
	setSolutions(solutions);
	break;
      }

      default:
      {
	break;
      }
    }
  }

  /**
   * Resolved once, when the class loads.
   */
  public static final String SOLUTION_CONTACT_SALES = TextFactory.getText("PrivilegeDeniedError.solution.1");

  /**
   * Codes 0 to 8 are for the two-argument constructor and 9 is for the qualifier constructor. They
   * are switch labels, so they must stay distinct.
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
