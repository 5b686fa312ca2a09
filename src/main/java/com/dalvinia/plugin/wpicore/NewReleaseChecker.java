/*
 * Downloads the "latest.txt" release file from the permlink that SystemProperties builds and
 * parses it as a property map. When NewReleaseDialog.shouldShow accepts the map, it opens that
 * dialog.
 */
package com.dalvinia.plugin.wpicore;

import com.aldelix.trainer.controller.engines.UrlDownloader;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.dialogs.NewReleaseDialog;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.PropertyMap;

/**
 * Checks for a new release of WPT and warns the user if
 * there is one.
 */
class NewReleaseChecker extends UrlDownloader {

    @Override
    protected void doWork() {
        SystemProperties properties = SystemProperties.getInstance();
        
        String permlink = properties.getPermlink("latest.txt");

        HttpResponse res = getUrl(permlink);
        
        // A failed download, or a response with no text content, is only logged, and the check
        // ends with no dialog.
        if (res == null) {
            Debug.log.out("NewReleaseChecker.doWork() - unable to download new version file.");
            return;
        }
        
        String content = res.getTextContent();
        if (content == null) {
            Debug.log.out("NewReleaseChecker.doWork() - no content found for new release file\n" + res);
            return;
        }
        
        PropertyMap map = new PropertyMap();
        map.loadFromString(content);
        
        if (NewReleaseDialog.shouldShow(map)) {
            NewReleaseDialog dialog = new NewReleaseDialog(
                WpiCore.getDefault().getWorkbench().getWorkbenchWindows()[0].getShell(),map);
            AsyncUpdater.getInstance().openDialog(dialog);
        }
    }
    
}
