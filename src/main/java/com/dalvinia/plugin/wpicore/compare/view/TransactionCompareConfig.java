/*
 * Compare configuration that uses its own images for changed elements: kind CHANGE gets the delta
 * image, and a non-null base image of kind CHANGE gets the modified-form-field image. All other
 * cases use the inherited images.
 */
package com.dalvinia.plugin.wpicore.compare.view;

import com.dalvinia.swt.WPImageCache;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.swt.graphics.Image;

public class TransactionCompareConfig extends CompareConfiguration
{
	@Override
	public Image getImage(final int kind)
	{
		if (kind == Differencer.CHANGE)
		{
			return getDeltaImage();
		}
		return super.getImage(kind);
	}
	
	private static Image getDeltaImage()
	{
		return WPImageCache.getInstance().getImage("delta.png");
	}
	
	@Override
	public Image getImage(final Image givenImage, final int kind)
	{
		// A null base image falls back to the superclass, even for CHANGE.
		if (kind == Differencer.CHANGE && givenImage != null)
		{
			return WPImageCache.getInstance().getImage("formField-modified.png");
		}
		return super.getImage(givenImage, kind);
	}
}
