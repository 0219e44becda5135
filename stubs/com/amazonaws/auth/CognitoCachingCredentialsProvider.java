/*
 * Stand-in for CognitoCachingCredentialsProvider of the AWS Mobile SDK (Amazon Cognito sign-in, a
 * cloud service; not available here): a plain holder of the identity pool and region that a
 * KinesisFirehoseRecorder is given. It signs in nowhere and fetches no credentials.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
