/*
 * Keeps one ResourceManager per bundle name, so every getManager call for a name already asked for
 * returns the same instance and its already loaded ResourceBundle. getString then looks each key
 * up in that bundle.
 */
package com.valtarex.lib.util;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * One manager per resource bundle, handing out its strings by key.
 */
public class ResourceManager
{
    private static final Map m_managers = new HashMap();

    private final ResourceBundle m_bundle;

    private ResourceManager(String szBundle)
    {
        m_bundle = ResourceBundle.getBundle(szBundle);
    }

    /**
     * Synchronized, so two threads asking at once for a new name cannot both load a bundle and
     * store two managers.
     */
    public static synchronized ResourceManager getManager(String szBundle)
    {
        ResourceManager manager = (ResourceManager) m_managers.get(szBundle);
        if (manager == null)
        {
            manager = new ResourceManager(szBundle);
            m_managers.put(szBundle, manager);
        }
        return manager;
    }

    public String getString(String szKey)
    {
        return m_bundle.getString(szKey);
    }
}
