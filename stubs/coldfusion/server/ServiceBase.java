/*
 * Stand-in for the host server's ServiceBase: the settings file a service reads and writes with
 * java.beans.XMLDecoder and XMLEncoder.
 */
package coldfusion.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public abstract class ServiceBase implements Service, ConfigMapListener {

    /** The service's messages, filled by getResourceBundle. */
    protected Map rb;

    private int loads;

    /** Reads the object that the settings file holds. */
    protected Object deserialize(File file) throws IOException {
        loads++;
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
            return decoder.readObject();
        }
    }

    /** Writes the settings to the file; the broadcast and the changed entry are the host's concern. */
    protected void serialize(Vector settings, File file, boolean broadcast, Object key, Object value, Object oldValue)
            throws ServiceException {
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            encoder.writeObject(settings);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /** True until the settings have been read a second time. */
    protected boolean isFirstLoad() {
        return loads <= 1;
    }

    /** The host marks the settings as changed or saved; nothing here reads the mark. */
    protected void mapModified(boolean modified) {
    }
}
