package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * A parsed connect spec: user[/password][@connect_identifier] [as role] [edition=e]. The role is
 * kept as written ("as sysdba"); at and slash are the positions of '@' and '/' in the logon, -1
 * when absent.
 */
public class ConnectionDetails {
    private String connectString;
    private boolean callDialog;
    private String user;
    private String password;
    private String url;
    private String role;
    private boolean roleBad;
    private int at;
    private int slash;
    private Connection conn;
    private String edition;

    public ConnectionDetails(String connectString, boolean callDialog, String user, String password, String url,
            String role, boolean roleBad, int at, int slash, Connection conn, String edition) {
        this.connectString = connectString;
        this.callDialog = callDialog;
        this.user = user;
        this.password = password;
        this.url = url;
        this.role = role;
        this.roleBad = roleBad;
        this.at = at;
        this.slash = slash;
        this.conn = conn;
        this.edition = edition;
    }

    public String getConnectName() {
        return user;
    }

    public String getConnectPassword() {
        return password;
    }

    public String getConnectDB() {
        return url;
    }

    public String getRole() {
        return role;
    }

    public String getEdition() {
        return edition;
    }

    /**
     * True when the spec is malformed (an unknown role, or a blank in the user name outside
     * quotes), so the usage is shown instead of connecting.
     */
    public boolean getCallUsage() {
        // Quoted parts are removed before the blank check, so "my user" in quotes passes and scott
        // tiger is rejected. (?s) lets a newline count as a blank, and a null user leaves only
        // roleBad to decide.
        return roleBad || user != null && user.replaceAll("\"[^\"]*\"", "").matches("(?s).*\\s.*");
    }

    public boolean isCallDialog() {
        return callDialog;
    }

    public boolean getRoleBad() {
        return roleBad;
    }

    public int getSlash() {
        return slash;
    }

    public int getAt() {
        return at;
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Replaces only the connection; the parsed fields stay as they are.
     */
    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    /**
     * Copies every field, the connection included, so both objects then hold the same Connection.
     */
    public void cloneFrom(ConnectionDetails other) {
        connectString = other.connectString;
        callDialog = other.callDialog;
        user = other.user;
        password = other.password;
        url = other.url;
        role = other.role;
        roleBad = other.roleBad;
        at = other.at;
        slash = other.slash;
        conn = other.conn;
        edition = other.edition;
    }
}
