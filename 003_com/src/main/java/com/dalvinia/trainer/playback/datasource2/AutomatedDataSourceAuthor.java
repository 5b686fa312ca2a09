/*
 * Fixed set of automatic authors whose display name is looked up as localized text.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;

public enum AutomatedDataSourceAuthor implements DataSourceAuthor {
	Automatic, ASM, AuthenticationWizard, Authenticator, Recorded, Proxifier
	;
	
	@Override
	public String getName() {
		String name;
		String tag = "AutomatedDataSourceAuthor.name." + name();
		// Falls back to the constant's own name when no text exists.
		if (TextFactory.isTextExists(tag))
			name = TextFactory.getText(tag);
		else
			name = this.name();
		return name;
	}

	@Override
	public String toString() {
		return "AutomatedDataSourceAuthor: " + getName();
	}
}
