package elreren.crypto;

import java.security.Provider;
import java.security.Security;

/**
 * Registers the SunJCE provider with the security framework.
 */
public class DefaultJceProvider {
	private Provider _provider;
	public DefaultJceProvider() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The JDK installs SunJCE itself; its class lies in a module that is not exported, so it
		// is only loaded by name where no provider of that name is installed.
		_provider = Security.getProvider("SunJCE");
		if (_provider == null)
			_provider = (Provider)(Class.forName("com.sun.crypto.provider.SunJCE").newInstance());
		// addProvider appends at the lowest preference and does nothing if a provider with the
		// same name is already installed.
		Security.addProvider(_provider);
	}

    public String toString() {
        return super.toString() + ":" + _provider;
    }
}
