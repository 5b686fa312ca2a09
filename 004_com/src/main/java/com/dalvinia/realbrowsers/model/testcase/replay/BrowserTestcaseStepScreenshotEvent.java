/*
 * Records that a screenshot was taken for a step, holding the image through a
 * RepositoryItemReference rather than directly, plus a duration shown in the event message.
 * getScreenshot and deleteResources both act through that reference. readObject converts data
 * serialized with the older, directly held _screenshot field into the reference form.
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
	public BrowserTestcaseStepScreenshotEvent(
		Step step, ScreenShot screenshot, long duration
	) {
		super(BrowserTestcaseStepEventType.Screenshot, step);
		_screenshot_ref = new RepositoryItemReference<ScreenShot>(screenshot);
		_duration = duration;
	}
	public ScreenShot getScreenshot() {
		return _screenshot_ref.getItem();
	}
	@Deprecated
	private ScreenShot _screenshot;
	private RepositoryItemReference<ScreenShot> _screenshot_ref;
	private long _duration;

	public void deleteResources() {
		_screenshot_ref.delete();
	}
	@Override
	protected String getBaseMessage() {
		// Uses the Screenshot step-event key, with the duration formatted by
		// DateUtil.toDurationString as the message parameter.
		return TextFactory.getText(
			"BrowserTestcaseStepEvent."+BrowserTestcaseStepEventType.Screenshot.name(),
			new Object[] { DateUtil.toDurationString(_duration, 2) }
		);
	}
	private static final long serialVersionUID = -4230277266816859511L;
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		// After defaultReadObject, an old-format stream has _screenshot set and _screenshot_ref
		// null; wrapping it and clearing the old field leaves the reference as the only source.
		if (_screenshot != null) { // migrate old data
			_screenshot_ref = new RepositoryItemReference<ScreenShot>(_screenshot);
			_screenshot = null;
		}
	}
}
