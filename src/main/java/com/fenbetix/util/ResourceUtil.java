package com.fenbetix.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Finds class-path resources, such as RFC1213.MIB.
 */
public final class ResourceUtil
{
    private ResourceUtil()
    {
    }

    /** The URL of the resource, or null when the class path does not hold it. */
    public static URL getResource(String name)
    {
        return ResourceUtil.class.getClassLoader().getResource(name);
    }

    public static Reader getResourceAsReader(String name) throws IOException
    {
        URL url = getResource(name);
        if (url == null)
            throw new FileNotFoundException("Resource not found: " + name);
        return new InputStreamReader(url.openStream(), StandardCharsets.ISO_8859_1);
    }
}
