/*
 * Lists HTTP extractors in the actors view, hiding cookie extractors and marking inactive ones.
 * Whether an entry is active is asked of the extractor list it belongs to. Inactive entries get a
 * greyed copy of the base icon and a description wrapped in the localized "X_disabled" pattern.
 * The greyed icon is built on first need and cached in the image registry passed to the
 * constructor, so every later inactive row reuses it.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.extractor.CookieConstantExtractor;
import com.dalvinia.net.http.extractor.CookieDatasetExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;

import java.text.MessageFormat;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

class ExtractorListProvider extends ActorListProvider<HttpExtractor> {

	public ExtractorListProvider(ImageRegistry ir) {
		super("extractor.gif", ActorListAccessor.EXTRACTORS, new ReflectiveCreationOption<HttpExtractor>(
				ExtractorCreationDialog.class));
		_disabled_images = ir;
	}

	@Override
	protected boolean isDisplayable(HttpExtractor actor) {
		// Both cookie extractor types are always left out of the list; every other extractor falls
		// back to the base class rule.
		if (actor instanceof CookieDatasetExtractor || actor instanceof CookieConstantExtractor) {
			return false;
		} else {
			return super.isDisplayable(actor);
		}
	}
	
	private boolean isEnabled(SourceActorAssignment<HttpExtractor> sp) {
		// The cast assumes every assignment shown here holds an HttpExtractorList; any other list
		// type would throw ClassCastException.
		HttpExtractorList el = (HttpExtractorList) sp._actors;
		return el.isExtractorActive(sp._actor);
	}
	
	
	@Override
	protected Image getIconImageFor(SourceActorAssignment<HttpExtractor> sp) {
		Image image = super.getIconImageFor(sp);
		if (!isEnabled(sp)) {
			// The cache key matches the base icon name, so the greyed image is derived once from
			// whichever icon the first inactive row received and is then shared by all inactive
			// rows.
			Image disabled_image = _disabled_images.get("extractor.gif");
			if (disabled_image == null) {
				disabled_image = new Image(image.getDevice(), image, SWT.IMAGE_DISABLE);
				_disabled_images.put("extractor.gif", disabled_image);
			}
			image = disabled_image;
		}
		return image;
	}
	
	@Override
	protected CharSequence getDescription(SourceActorAssignment<HttpExtractor> sp) {
		CharSequence cs = super.getDescription(sp);
		if (!isEnabled(sp)) {
			// The base description becomes argument {0} of the localized pattern.
			cs = _disabled_format.format(new Object[] {cs});
		}
		return cs;
	}
	
	private final MessageFormat _disabled_format = new MessageFormat(TextFactory.getText("X_disabled"));
	private final ImageRegistry _disabled_images;
}
