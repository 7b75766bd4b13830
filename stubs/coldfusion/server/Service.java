/*
 * Stand-in for the host server's Service interface: only the members that the chart bundle
 * implements.
 */
package coldfusion.server;

import java.util.Map;

public interface Service {

    void start() throws ServiceException;

    void stop() throws ServiceException;

    void restart() throws ServiceException;

    void reset();

    void load() throws ServiceException;

    void store() throws ServiceException;

    void store(boolean broadcast) throws ServiceException;

    void store(Object key, Object value, Object oldValue) throws ServiceException;

    void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException;

    int getStatus();

    Object getProperty(String name);

    void setProperty(String name, Object value);

    ServiceMetaData getMetaData();

    void addServiceListener(ServiceListener listener);

    Map getResourceBundle();
}
