// Stand-in for Firebase (its push service can't be had here): only what the app calls.
package com.google.firebase;

/** The project a Firebase app registers with. */
public final class FirebaseOptions {
    final String applicationId, apiKey, projectId, gcmSenderId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId; apiKey = b.apiKey; projectId = b.projectId; gcmSenderId = b.gcmSenderId;
    }

    public static final class Builder {
        private String applicationId, apiKey, projectId, gcmSenderId;
        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setApiKey(String v) { apiKey = v; return this; }
        public Builder setProjectId(String v) { projectId = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }
        /**
         * There is no check here, whereas Firebase's build refuses a missing application ID.
         */
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
