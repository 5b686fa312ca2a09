package com.dalvinia.net;

import static org.junit.Assert.assertEquals;

import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The managers are built once, from the system properties, when the class loads; so each case
 * loads the classes afresh, with the settings folders set first.
 */
public class NetworkSpeedSettingManagerTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void simpleModeKeepsItsSpeedsWhenStoredSpeedsAreUsed() throws Exception
	{
		File settings = tmp.newFolder("settings");
		try (FileWriter w = new FileWriter(new File(settings, "SystemProperties.properties")))
		{
			w.write("NetworkSpeedNames=" + StringUtils.encodeArray(new String[] {"Slow", "Fast"}) + "\nNetworkDownloadSpeeds=1000,0,\n");
		}
		URL classes = NetworkSpeedSettingManager.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader())
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				synchronized (getClassLoadingLock(name))
				{
					Class<?> c = findLoadedClass(name);
					if (c == null && name.startsWith("com."))
						try { c = findClass(name); } catch (ClassNotFoundException e) { }
					return c != null ? c : super.loadClass(name, resolve);
				}
			}
		})
		{
			Class<?> props = loader.loadClass("com.aldelix.trainer.model.SystemProperties");
			props.getMethod("setConfigFileLocation", String.class).invoke(null, settings.getPath() + File.separator);
			props.getMethod("setPreferencesFileLocation", String.class).invoke(null, settings.getPath() + File.separator);
			Class<?> manager = loader.loadClass(NetworkSpeedSettingManager.class.getName());
			Object full = manager.getMethod("getInstance").invoke(null), simple = manager.getMethod("getSimpleInstance").invoke(null);
			assertEquals(2, manager.getMethod("getNumberSettings").invoke(full));
			assertEquals(6, manager.getMethod("getNumberSettings").invoke(simple));
			Object setting = manager.getMethod("getReplayDefaultSetting").invoke(simple);
			assertEquals(NetworkSpeedSettingManager.UNLIMITED.getName(), setting.getClass().getMethod("getName").invoke(setting));
		}
	}
}
