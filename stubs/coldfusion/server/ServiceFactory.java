/*
 * Stand-in for the host server's ServiceFactory: hands out its runtime service.
 */
package coldfusion.server;

public class ServiceFactory {

    private static final RuntimeService runtimeService = new RuntimeService();

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }
}
