/*
 * Looks for a run of consecutive local TCP ports that can each be opened as a server socket and
 * closed again, starting at the caller's port or at the shared NEXT_PORT cursor. On success
 * NEXT_PORT moves past the block; if nothing is found, it resets to 1 and the method returns 0.
 */
package com.dalvinia.net;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.net.ServerSocket;

public class PortTester {

	public PortTester(){
		
	}
	
	  public static int NEXT_PORT = 2525;
	  public static boolean _debug_results = DebugProperties.getDebugState("PortTester.results");

	  public static int findAvailableServerPort() {
	    return findAvailableServerPorts(-1, 1);
	  }

	  public static int findAvailableServerPorts(int number_ports) {
	    return findAvailableServerPorts(-1, number_ports);
	  }

	  public static int findAvailableServerPorts(int starting_port, int number_ports) {

	    boolean found = false;
	    int current_port_num = NEXT_PORT;
	    if (starting_port > 0) current_port_num = starting_port;
	    // The search stops below Short.MAX_VALUE (32767), so higher ports are never tried.
	    while (!found && current_port_num < Short.MAX_VALUE) {
	      boolean ports_ok = true;
	      for (int i = 0; i < number_ports; i++) {
	        int port_num = current_port_num + i;
	        try {
	          // Closing at once only shows that the port was free when probed.
	          ServerSocket server = new ServerSocket(port_num);
	          if (server.isBound()) {
	            server.close();
	          }
	          else {
	            if (_debug_results) {
	              Debug.log.out("PortTester.findAvailableServerPorts() - unable to bind port " + port_num);
	            }
	            ports_ok = false;
	            break;
	          }
	        } 
	        catch (Exception e) {
	          if (_debug_results) {
	            Debug.log.out("PortTester.findAvailableServerPorts() - unable to create socket on port " + port_num);
	          }
	          ports_ok = false;
	          break;
	        }
	      }
	      // A failure skips the whole block: starting at 2525 with 3 ports and failing at 2526,
	      // the next try starts at 2528.
	      if (ports_ok) found = true;
	      else current_port_num += number_ports;
	    }
	    if (found) {
	      if (_debug_results) {
	        Debug.log.out("PortTester.findAvailableServerPorts() - ok to bind " + number_ports + " ports starting at " + current_port_num);
	      }
	    }
	    else current_port_num = 0;
	    // next search starts after the found ports
	    NEXT_PORT = found ? current_port_num + number_ports : 1;
	    return current_port_num;
	  }

}
