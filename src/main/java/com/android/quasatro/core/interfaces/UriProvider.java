package com.android.quasatro.core.interfaces;

public interface UriProvider
{
    /**
     * Retrieve the uri of an input by its name
     *
     * @param name the name of the input
     * @return the uri
     */
    String getUri(String name);
}
