/*
 * Identifies one cloud engine by its EC2 instance id together with the AmazonConnection it came
 * through, and reads its account from that connection. Equality needs both the id and the
 * connection to match, and the hash mixes both with the class.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudEngineIdentifier;

public class AmazonEngineIdentifier extends CloudEngineIdentifier {

    private final AmazonConnection _connection;
    private final String _instance_id;
    
    public AmazonEngineIdentifier(final String instanceId, final AmazonConnection connection) {
        _connection = connection;
        _instance_id = instanceId;
    }

    /** An engine launched through typica, on a new connection to the account. */
    public AmazonEngineIdentifier(final com.xerox.amazonws.ec2.ReservationDescription.Instance description, final AmazonConfiguration account) {
        // Each identifier built this way gets its own new connection, so whether two such
        // identifiers are equal depends on AmazonConnection.equals.
        this(description.getInstanceId(), new AmazonConnection(account));
    }

    public String getInstanceId() {
        return _instance_id;
    }
    
    public AmazonConnection getConnection() {
        return _connection;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof AmazonEngineIdentifier)) {
            return false;
        }
        final AmazonEngineIdentifier that = (AmazonEngineIdentifier)obj;
        if(!_instance_id.equals(that._instance_id)) {
            return false;
        }
        if(!_connection.equals(that._connection)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The class, connection and id hashes are combined with XOR, so identifiers equal by id
        // and connection get the same hash.
        return getClass().hashCode() ^ _connection.hashCode() ^ _instance_id.hashCode();
    }
    
    @Override
    public AmazonConfiguration getAccount() {
        return _connection.getAccount();
    }
}
