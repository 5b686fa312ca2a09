package elreren.lookup;

import elreren.lookup.service.Service;

/**
 * The connection handler of the lookup UnitTest: prints connection events to standard output.
 */
class UnitTestConnectionHandler extends Service.TestConnectionHandler {
}
