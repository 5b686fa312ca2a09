/*
 * Displays a response body decoded as an image inside a scrolling composite. It applies only while
 * the inherited response flag is on and the transaction is classed as an image. Each showContent
 * call releases the previous image and label before building new ones, and it shows a text message
 * when the bytes cannot be decoded. The image is also released when the composite is disposed.
 */
package com.dalvinia.plugin.wpicore.content;

import com.aldelix.net.WebPageGrouper;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ImageContentViewer extends ContentViewer {

	@Override
	protected Control createContent(Composite parent, ContentView view) {
		_body = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		_body.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// An SWT Image holds native resources that are not freed along with the widget
				// tree, so it is disposed here together with the body.
				if (_image != null) {
					_image.dispose();
					_image = null;
				}
			}
		});
		return _body;
	}

	@Override
	public String getDisabledMessage() {
		return TextFactory.getText("ImageContentView.disabled");
	}
	
	@Override
	public boolean isPreferred(iTransactionSelection selection) {
		return isViewable(selection);
	}

	@Override
	public boolean isViewable(iTransactionSelection selection) {
		return _show_response && WebPageGrouper.isImage(selection.getRequest(), selection.getResponse());
	}

	@Override
	public void showContent(iTransactionSelection selection) {
		if (!isViewable(selection)) {
			return;
		}

		// The old image and label are released first, so repeated selections do not pile up image
		// handles or child labels.
		if (_image != null) {
			_image.dispose();
			_image = null;
		}
		if (_label != null) {
			_label.dispose();
			_label = null;
		}
		
		ByteArrayBuffer content = selection.getResponse().getContent();
		// With no content the previous view has already been cleared, and nothing new is shown.
		if (content == null)
			return;
		
		_label = new Label(_body, SWT.NONE);
		
		try {
			// Only the first getDataLength() bytes of the backing array are data, so the stream is
			// limited to them.
			_image = new Image(_body.getDisplay(), new ByteArrayInputStream(content.peekByteArray(),
					0, content.getDataLength()));
			_label.setImage(_image);
			_label.setSize(_image.getBounds().width, _image.getBounds().height);

		} catch (SWTException e) {
			_label.setText(TextFactory.getText("ImageContentView.unrecognized"));
			_label.setSize(500, 200);
		}
		// The label was sized explicitly above because ScrolledComposite scrolls its content at
		// that size.
		_body.setContent(_label);
	}

	@Override
	public void clearViewer() {
		// Only the label's image is blanked, through AsyncUpdater; the Image object stays until
		// the next showContent or disposal.
		AsyncUpdater.getInstance().updateLabel(_label, (Image) null);
	}

	private Image _image;
	private Label _label;
	private ScrolledComposite _body;
}
