/*
 * Filters SWT text edits one character at a time. Subclasses supply the per-character test,
 * verifyText vetoes an edit when any inserted character fails it, and revalidate applies the same
 * test to a whole existing string. The shared instances cover host names, digits, decimal numbers
 * and letters with spaces.
 */
package com.dalvinia.swt.text;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

public abstract class CharacterVerifier implements VerifyListener
{
	protected abstract boolean isValid(char ch);

	public boolean revalidate(CharSequence text)
	{
		// An empty sequence has no character to fail, so it returns true.
		for(int i = text.length() - 1; i >= 0; i--)
		{
			if(!isValid(text.charAt(i)))
				return false;
		}

		return true;
	}

	@Override
	public void verifyText(final VerifyEvent e)
	{
		// The loop stops once doit is false, so an earlier listener's veto is kept and later
		// characters go untested; a deletion inserts empty text and leaves doit unchanged.
		for(int i = e.text.length() - 1; i >= 0 && e.doit; i--)
		{
			e.doit &= isValid(e.text.charAt(i));
		}
	}

	public static final CharacterVerifier HOST_NAME_VERIFIER = new CharacterVerifier()
	{
		@Override
		protected boolean isValid(final char ch)
		{
			return (ch == '.' || ch == '-' || Character.isLetterOrDigit(ch));
		}
	};

	public static final CharacterVerifier POSITIVE_INTEGER_VERIFIER = new CharacterVerifier()
	{
		@Override
		protected boolean isValid(final char ch)
		{
			return Character.isDigit(ch);
		}
	};

	public static final CharacterVerifier POSITIVE_NUMBER_VERIFIER = new CharacterVerifier()
	{
		@Override
		protected boolean isValid(final char ch)
		{
			// Separators are not counted, so "1,2.3" passes character by character.
			return (Character.isDigit(ch) || ch == '.' || ch == ',');
		}
	};

	public static final CharacterVerifier ALPHA_VERIFIER = new CharacterVerifier()
	{
		@Override
		protected boolean isValid(final char ch)
		{
			return Character.isLetter(ch) || ch == ' ';
		}
	};
}
