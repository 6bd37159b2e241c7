/*
 * Holds the host, port, database and user of a PostgreSQL server and opens a new JDBC connection
 * to it on each getConexion call, with the password supplied by the caller. A debug flag is only
 * stored here, for other code to read.
 */
package pypdf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection settings of the PostgreSQL database the reports are filled from.
 */
public class Consultar {

    private final String host, port, database, user;
    private boolean debug;

    public Consultar(String host, String port, String database, String user) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
    }

    public Connection getConexion(String pass) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + database, user, pass);
    }

    public String getPort() {
        return port;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
