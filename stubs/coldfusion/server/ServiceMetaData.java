/*
 * Stand-in for the host server's ServiceMetaData type.
 */
package coldfusion.server;

public interface ServiceMetaData {
}
