/*
 * Stand-in for the host server's ConfigMapListener type: what a ConfigMap reports to.
 */
package coldfusion.server;

public interface ConfigMapListener {
}
