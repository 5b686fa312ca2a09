package com.dalvinia.jface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;

/**
 * A shared color cache implemented for use with the JFace text viewers --
 * implements the appropriate API and manages a cache of colors available
 * to multiple editor instances.
 */
public class SharedColorCache implements ISharedTextColors
{
    /**
     * Colors are created on this device and keyed by RGB. This cache owns them, and only dispose
     * frees them.
     */
    public SharedColorCache(Device device)
    {
        _device = device;
    }
    
    public void dispose()
    {
        for (Color c : _color_map.values())
        {
            if (!c.isDisposed())
            {
                c.dispose();
            }
        }
        _color_map.clear();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.ISharedTextColors#getColor(org.eclipse.swt.graphics.RGB)
     */
    public Color getColor(RGB rgb)
    {
        Color c = _color_map.get(rgb);
        // A disposed entry is replaced, so callers always get a live color even if one was
        // disposed elsewhere.
        if ((c == null) || c.isDisposed())
        {
            c = new Color(_device, rgb);
            _color_map.put(rgb, c);
        }
        return c;
    }
    
    private final Map<RGB, Color> _color_map = new HashMap<RGB, Color>();
    private final Device _device;
}
