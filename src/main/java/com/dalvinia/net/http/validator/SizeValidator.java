/*
 * Checks a playback response's content length against optional maximum, minimum and exact-size
 * bounds, returning a localized failure message or null when the size passes. A bound takes effect
 * only when it is greater than zero, so the -1 defaults leave it switched off. validate tests the
 * maximum first, then the minimum, then the exact size, and reports only the first bound that
 * fails. getDescription builds the matching text, with a positive exact size replacing the range
 * wording. The constructor and setters store bounds as given, without checking them against each
 * other.
 */
package com.dalvinia.net.http.validator;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * This validator uses message sizes to determine success/failure of a given
 * playback message.
 * 
 */
public class SizeValidator extends TaggableValidator implements HttpValidator, Serializable {
	// =============================================================
	// Constructors:
	public SizeValidator(int min_size, int max_size) {
		_min_size = min_size;
		_max_size = max_size;
	}

	// =============================================================
	// Runtime methods:
	@Override
	public boolean requiresContent() {
		// The size comes only from getContentLength, so the body never needs to be captured for
		// this check.
		return false;
	}

	@Override
	public String validate(HttpTransaction txn, UserState user, HttpResponse response) {
		int size = 0;
		String result = null;
		// Example: with min 100 and max 500, a size of 600 gives the base text, 600, the max text
		// and 500; a size of 50 takes the min branch; the exact size is tested only when neither
		// range bound failed.
		size = response.getContentLength();
		if (_max_size > 0 && size > _max_size) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(VALIDATION_MESSAGE_BASE);
			buffer.append(size);
			buffer.append(VALIDATION_MESSAGE_MAX);
			buffer.append(_max_size);
			result = buffer.toString();
		} else if (_min_size > 0 && size < _min_size) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(VALIDATION_MESSAGE_BASE);
			buffer.append(size);
			buffer.append(VALIDATION_MESSAGE_MIN);
			buffer.append(_min_size);
			result = buffer.toString();
		} else if (_equal_size > 0 && size != _equal_size) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(VALIDATION_MESSAGE_BASE);
			buffer.append(size);
			buffer.append(VALIDATION_MESSAGE_EQUAL);
			buffer.append(_equal_size);
			result = buffer.toString();
		}

		/* Log the result when result debugging is enabled. */
		if (_debug_result && (result != null))
			Debug.log.out("SizeValidator.validate(): " + result);

		return result;
	}

	//
	// Configuration methods:
	//

	@Override
	public CharSequence getDescription() {
		String argument = null;
		// An exact size set together with range bounds hides them here, though validate still
		// checks the range bounds first.
		if (_equal_size > 0) { // equality overrides all other flags..
			argument = TextFactory.getText("SizeValidator.desc_0_eq", new Object[] { Integer.valueOf(_equal_size) });
		} else {
			if (_min_size > 0) {
				argument = TextFactory.getText("SizeValidator.desc_0_gt", new Object[] { Integer.valueOf(_min_size) });
			}
			if (_max_size > 0) {
				String max_size_text = TextFactory.getText("SizeValidator.desc_0_lt", new Object[] { Integer.valueOf(_max_size) });
				if (argument != null) { // _min_size must be > to zero
					// With min 100 and max 500, the two bound texts are joined through the
					// two_args template into one phrase.
					argument = TextFactory.getText("SizeValidator.two_args", new Object[] { argument, max_size_text });
				} else {
					argument = max_size_text;
				}
			}
		}
		return TextFactory.getText("SizeValidator.description", new Object[] { argument });

	}

	public int getMinSize() {
		return _min_size;
	}

	public void setMinSize(int min_size) {
		_min_size = min_size;
	}

	public int getMaxSize() {
		return _max_size;
	}

	public void setMaxSize(int max_size) {
		_max_size = max_size;
	}

	public int getEqualSize() {
		return _equal_size;
	}

	public void setEqualSize(int equal_size) {
		_equal_size = equal_size;
	}

	/**
	 * A value of zero also switches a bound off, because every check requires it to be greater
	 * than zero.
	 */
	private int _min_size = -1;
	private int _max_size = -1;
	private int _equal_size = -1;

	private static final String VALIDATION_MESSAGE_BASE = TextFactory.getText("SizeValidator.message.base");
	/**
	 * The trailing space separates the label from the number appended right after it in validate.
	 */
	private static final String VALIDATION_MESSAGE_MIN = TextFactory.getText("SizeValidator.message.min") + " ";
	private static final String VALIDATION_MESSAGE_MAX = TextFactory.getText("SizeValidator.message.max") + " ";
	private static final String VALIDATION_MESSAGE_EQUAL = TextFactory.getText("SizeValidator.message.equal") + " ";

	public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");

	static final long serialVersionUID = -6899464216642843640L;

	/**
	 * This validator holds no data source references, so nothing needs to be
	 * replaced.
	 * 
	 * @param references
	 *            the replacement context (unused).
	 * @return this validator.
	 */
	@Override
	public Actor replaceReferences(DataSourceReplacementContext references) {
		return this; // No references to anything.
	}

	/**
	 * We can clone.
	 * 
	 * @return a clone of this, of course.
	 */
	@Override
	public Object clone() {
		return super.clone();
	}

}
