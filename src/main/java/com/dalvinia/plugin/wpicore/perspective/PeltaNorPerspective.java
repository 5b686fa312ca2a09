package com.dalvinia.plugin.wpicore.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;

/**
 * Thin Java class implementing IPerspectiveFactory and responsible
 * for setting the default layout of the Web Performance
 * eclipse components
 */
public class PeltaNorPerspective implements IPerspectiveFactory {
    /** Our unique perspective ID */
    public static final String ID = "com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective"; //$NON-NLS-1$

    /**
     * The Help view id is used twice, to drop its placeholder and to re-add it as a standalone
     * view, so both uses must share this one constant.
     */
    private static final String HELP_VIEW_ID = "org.eclipse.help.ui.HelpView"; //$NON-NLS-1$

    /**
     * Create the initial layout for the Eclipse workbench window.
     *
     * @see IPerspectiveFactory#createInitialLayout(IPageLayout)
     */
    public void createInitialLayout(IPageLayout layout) {
        // Every area below is placed relative to this editor area id, or to a folder that is
        // itself placed relative to it.
        String editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(true);

        // Left column, navigator view
        IFolderLayout folder = layout.createFolder("left", IPageLayout.LEFT, 0.25f, editorArea); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.navigator.NavigatorView"); //$NON-NLS-1$

        // Below the navigator, status view
        folder = layout.createFolder("stat", IPageLayout.BOTTOM, 0.80f, "left"); //$NON-NLS-1$ //$NON-NLS-2$
        folder.addView("com.dalvinia.plugin.wpicore.status.StatusView"); //$NON-NLS-1$

        // Footer area
        folder = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.6f, editorArea); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.content.ContentView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.headers.HeadersView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.errors.ErrorView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.view.fields.FieldsView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.playback.ReplayView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.actors.ActorsView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.view.search.SearchView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.view.servers.ServersView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.view.engines.EnginesView"); //$NON-NLS-1$
        folder.addView("com.dalvinia.plugin.wpicore.view.statistics.StatisticsView"); //$NON-NLS-1$

        // Get rid of the place holder Help view from the perspective
        if (layout instanceof ModeledPageLayout) {
            ModeledPageLayout pageLayout = (ModeledPageLayout) layout;
            pageLayout.removePlaceholder(HELP_VIEW_ID);
        }

        // Add the help view as a standalone view right of the editor area
        layout.addStandaloneView(HELP_VIEW_ID, true, IPageLayout.RIGHT, 0.7f, editorArea);
    }
}
