package com.quasatro.survey.core.entities;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the copy sheets of a survey go: a name, a URI whose form tells the pusher (its access
 * type), the identity values the back-end needs, and the identity form those who answer fill.
 */
public class Repository implements Serializable {
    String name;
    String uri;
    String accessType;
    Map<String, String> identity = new LinkedHashMap<>();
    Form identities;

    public Repository() {
    }

    public Repository(String name, String uri, String accessType) {
        this.name = name;
        this.uri = uri;
        this.accessType = accessType;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getAccessType() {
        return accessType;
    }

    public String getIdentity(String key) {
        return identity != null ? identity.get(key) : null;
    }

    public Repository putIdentity(String key, String value) {
        if (identity == null)
            identity = new LinkedHashMap<>();
        identity.put(key, value);
        return this;
    }

    public Form getIdentities() {
        if (identities == null)
            identities = new Form();
        return identities;
    }

    public void setIdentities(Form identities) {
        this.identities = identities;
    }

    /**
     * What describes a repository in a survey package.
     */
    public static class Definition extends Repository {
        public Definition() {
        }

        public Definition(String name, String uri, String accessType) {
            super(name, uri, accessType);
        }
    }
}
