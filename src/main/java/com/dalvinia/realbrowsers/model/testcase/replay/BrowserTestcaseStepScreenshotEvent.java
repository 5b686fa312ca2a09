/*
 * Logs a screenshot taken for a step together with a duration. The image is kept behind a
 * RepositoryItemReference, read through getItem and removed by deleteResources. Older serialized
 * events hold the screenshot in the deprecated inline field, and readObject moves such an image
 * into a reference.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.repository.RepositoryItemReference;

import java.io.IOException;
import java.io.ObjectInputStream;

public class BrowserTestcaseStepScreenshotEvent extends BrowserTestcaseStepEvent {

    // Constructors
    public BrowserTestcaseStepScreenshotEvent(Step step, ScreenShot screenshot, long duration) {
        super(BrowserTestcaseStepEventType.Screenshot, step);
        _screenshot_ref = new RepositoryItemReference<ScreenShot>(screenshot);
        _duration = duration;
    }

    // Public interface
    public ScreenShot getScreenshot() {
        return _screenshot_ref.getItem();
    }

    public void deleteResources() {
        _screenshot_ref.delete();
    }

    // Base class overrides
    protected String getBaseMessage() {
        // Formats _duration as a duration string and passes it as the argument of the screenshot
        // message text.
        return TextFactory.getText(
                "BrowserTestcaseStepEvent." + BrowserTestcaseStepEventType.Screenshot.name(),
                DateUtil.toDurationString(_duration, 2));
    }

    // Fields
    @Deprecated
    private ScreenShot _screenshot;
    private RepositoryItemReference<ScreenShot> _screenshot_ref;
    private long _duration;
    // Serialization
    private static final long serialVersionUID = -4230277266816859511L;

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // Clears the inline field after wrapping it, so after reading only the reference holds the
        // image.
        if(_screenshot != null) {
            _screenshot_ref = new RepositoryItemReference<ScreenShot>(_screenshot);
            _screenshot = null;
        }
    }
}
