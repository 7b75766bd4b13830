/*
 * Stand-in for the host server's ServiceListener type.
 */
package coldfusion.server;

public interface ServiceListener {
}
