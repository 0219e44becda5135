/*
 * Stand-in for AmazonClientException of the AWS Mobile SDK (Amazon cloud services; not available
 * here): a failure on the client side, here thrown by KinesisFirehoseRecorder when it cannot keep or
 * hand on its record files.
 */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
