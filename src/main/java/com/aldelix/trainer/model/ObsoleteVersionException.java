package com.aldelix.trainer.model;

import java.io.IOException;

/**
 * This exception is thrown when the Testcase or Loadresult is on-disk is out of
 * date and can't be upgraded.
 */
public class ObsoleteVersionException extends IOException
{

}
