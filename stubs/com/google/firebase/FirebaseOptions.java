package com.google.firebase;

/**
 * Stands in for Firebase's FirebaseOptions: the identifiers of a Firebase project, made by a Builder.
 */
public final class FirebaseOptions {
    private final String apiKey, applicationId, databaseUrl, projectId, storageBucket, gcmSenderId;

    FirebaseOptions(Builder b) {
        apiKey = b.apiKey;
        applicationId = b.applicationId;
        databaseUrl = b.databaseUrl;
        projectId = b.projectId;
        storageBucket = b.storageBucket;
        gcmSenderId = b.gcmSenderId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        String apiKey, applicationId, databaseUrl, projectId, storageBucket, gcmSenderId;

        public Builder() {
        }

        public Builder(FirebaseOptions o) {
            apiKey = o.apiKey;
            applicationId = o.applicationId;
            databaseUrl = o.databaseUrl;
            projectId = o.projectId;
            storageBucket = o.storageBucket;
            gcmSenderId = o.gcmSenderId;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            // Builds even when no application id was set, while Firebase's
            // FirebaseOptions.Builder.build requires one and fails without it.
            return new FirebaseOptions(this);
        }
    }
}
