package com.dalvinia.plugin.wpicore;

import static org.junit.Assert.*;

import com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in's plugin.xml as the workbench reads it: each class it names can be made by the
 * workbench and is of the type its extension point needs, a part's id is the one its class gives
 * itself, and every view the perspective lays out is declared.
 */
public class PluginXmlTest
{
	private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();
	static
	{
		TYPES.put("org.eclipse.ui.views", org.eclipse.ui.IViewPart.class);
		TYPES.put("org.eclipse.ui.editors", org.eclipse.ui.IEditorPart.class);
		TYPES.put("org.eclipse.ui.elementFactories", org.eclipse.ui.IElementFactory.class);
		TYPES.put("org.eclipse.ui.preferencePages", org.eclipse.ui.IWorkbenchPreferencePage.class);
		TYPES.put("org.eclipse.ui.perspectives", org.eclipse.ui.IPerspectiveFactory.class);
		TYPES.put("org.eclipse.ui.actionSets", org.eclipse.ui.IWorkbenchWindowActionDelegate.class);
		TYPES.put("org.eclipse.ui.editorActions", org.eclipse.ui.IEditorActionDelegate.class);
		TYPES.put("org.eclipse.ui.viewActions", org.eclipse.ui.IViewActionDelegate.class);
		TYPES.put("org.eclipse.core.runtime.applications", org.eclipse.equinox.app.IApplication.class);
		TYPES.put("org.eclipse.core.runtime.preferences", org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer.class);
		TYPES.put("com.dalvinia.wpicore.requestContentViewer", Object.class);
		TYPES.put("com.dalvinia.wpicore.responseContentViewer", Object.class);
		TYPES.put("com.dalvinia.wpicore.renderingContentViewer", com.dalvinia.plugin.wpicore.content.ContentViewer.class);
		TYPES.put("com.dalvinia.wpicore.reportViewer", com.dalvinia.plugin.wpicore.editors.reports.ReportViewer.class);
	}

	@Test
	public void everyDeclaredClassFitsItsPointAndEveryLaidOutViewIsDeclared() throws Exception
	{
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(getClass().getResourceAsStream("/plugin.xml")).getDocumentElement();
		Set<String> views = new HashSet<String>();
		NodeList extensions = plugin.getElementsByTagName("extension");
		for (int i = 0; i < extensions.getLength(); i++)
		{
			Element extension = (Element) extensions.item(i);
			Class<?> type = TYPES.get(extension.getAttribute("point"));
			NodeList elements = extension.getElementsByTagName("*");
			for (int j = 0; j < elements.getLength(); j++)
			{
				Element element = (Element) elements.item(j);
				String name = element.getAttribute("class");
				if (name.isEmpty())
					continue;
				assertNotNull("an extension point for " + name, type);
				Class<?> c = Class.forName(name, false, getClass().getClassLoader());
				assertTrue(name, type.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()));
				c.getConstructor();
				String id = element.getAttribute("id");
				Field id_field = null;
				try
				{
					id_field = c.getDeclaredField("ID");
				}
				catch (NoSuchFieldException none)
				{
				}
				if (id_field != null && Modifier.isStatic(id_field.getModifiers()) && !element.getTagName().equals("action"))
				{
					id_field.setAccessible(true);
					assertEquals(name, id_field.get(null), id);
				}
				if (element.getTagName().equals("view"))
					views.add(id);
			}
		}
		final Set<String> laid_out = new HashSet<String>();
		final IFolderLayout folder = (IFolderLayout) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {IFolderLayout.class}, (proxy, method, args) -> {
				if (method.getName().equals("addView"))
					laid_out.add((String) args[0]);
				return null;
			});
		IPageLayout layout = (IPageLayout) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {IPageLayout.class}, (proxy, method, args) -> method.getName().equals("createFolder") ? folder
				: method.getName().equals("getEditorArea") ? IPageLayout.ID_EDITOR_AREA : null);
		new PeltaNorPerspective().createInitialLayout(layout);
		assertEquals(12, laid_out.size());
		assertTrue(laid_out + " in " + views, views.containsAll(laid_out));
	}
}
