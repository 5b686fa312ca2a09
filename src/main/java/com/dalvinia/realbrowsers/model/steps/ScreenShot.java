package com.dalvinia.realbrowsers.model.steps;

import java.io.Serializable;

/**
 * A screenshot of the browser taken after a step, as image data (PNG).
 */
public class ScreenShot implements Serializable
{
	public ScreenShot(byte[] image_data)
	{
		_image_data = image_data;
	}

	private final byte[] _image_data;

	private static final long serialVersionUID = -1935052946218383624L;
}
