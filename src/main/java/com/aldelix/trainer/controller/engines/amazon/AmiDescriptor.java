package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudMachineImageDescriptor;

/**
 * Describes an Amazon machine image, which is tagged with the type identifier "AzAmi-".
 */
public class AmiDescriptor extends CloudMachineImageDescriptor
{
	public AmiDescriptor()
	{
		super();
	}
	
	public AmiDescriptor(String account_id)
	{
		super(account_id);
	}

	public static final String ID = "AzAmi-";
	
	public String getImageTypeIdentifier()
	{
		return ID;
	}

}
