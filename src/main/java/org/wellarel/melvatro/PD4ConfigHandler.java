package org.wellarel.melvatro;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

/**
 * Applies the settings of the file named by the system property melvatro.config.file to every
 * MELVATRO instance. Each line "method=value" calls the public MELVATRO method of that name with
 * the value (a String, int or boolean parameter; no value for a method without parameters). The
 * line "deferred=true" applies the settings at each render instead of at construction.
 * Another handler class can be named by the system property melvatro.config.handler.class.
 */
public class PD4ConfigHandler {

    public boolean deferred;
    protected Properties settings = new Properties();

    public void init(MELVATRO melvatro, String configFile) throws Exception {
        InputStream in = new File(configFile).exists() ? new FileInputStream(configFile) : new URL(configFile).openStream();
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        deferred = "true".equalsIgnoreCase(settings.getProperty("deferred"));
        settings.remove("deferred");
    }

    public void apply(MELVATRO melvatro) {
        for (Iterator it = settings.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            String value = settings.getProperty(name).trim();
            try {
                invoke(melvatro, name, value);
            } catch (Exception e) {
                MELVATRO.debug("config: " + name + "=" + value + " not applied: " + e);
            }
        }
    }

    private void invoke(MELVATRO melvatro, String name, String value) throws Exception {
        Method[] methods = MELVATRO.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            Class[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != (value.length() == 0 ? 0 : 1)) {
                continue;
            }
            if (types.length == 0) {
                m.invoke(melvatro);
            } else if (types[0] == String.class) {
                m.invoke(melvatro, value);
            } else if (types[0] == int.class) {
                m.invoke(melvatro, Integer.valueOf(value));
            } else if (types[0] == boolean.class) {
                m.invoke(melvatro, Boolean.valueOf(value));
            } else {
                continue;
            }
            return;
        }
        throw new NoSuchMethodException(name);
    }
}
