/*
 * Starts a service announcing on discovery port 5000 with application port 5001, then three
 * labelled connectors each connect once and afterwards each disconnects from every service it
 * recorded; any exception is printed.
 */
package elreren.lookup;

import elreren.lookup.connector.Connector;
import elreren.lookup.service.Service;

public class UnitTest {
    public static void main(String[] args) {
        try {
            System.out.println("Starting service...");
            UnitTestConnectionHandler unitConnectionHandler = new UnitTestConnectionHandler();
            new Service(5000, 5001, unitConnectionHandler);

            Connector connector = new Connector("Connector-1");
            // The argument is the unused timeout, not a port, so this blocks until a discovery
            // datagram names a service this connector has not recorded yet.
            connector.connect(5000);

            Connector connector2 = new Connector("Connector-2");
            connector2.connect(5000);

            Connector connector3 = new Connector("Connector-3");
            connector3.connect(5000);

            connector.disconnect();
            connector2.disconnect();
            connector3.disconnect();

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
