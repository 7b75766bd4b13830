/*
 * Stand-in for the host server's CFLogs: its server and security logs.
 */
package coldfusion.log;

public class CFLogs {

    public static final Logger SERVER_LOG = new Logger("coldfusion.server");

    public static final Logger SECURITY_LOG = new Logger("coldfusion.security");
}
