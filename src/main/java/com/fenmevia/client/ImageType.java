/*
 * Plain enum of capture image kinds; KinesisFirehose matches several of these names against
 * strings to label events.
 */
package com.fenmevia.client;

public enum ImageType {
	
	FRONT, 
 FRONT_PROCESSED, 
 BACK, 
 BACK_PROCESSED,
 DOCUMENT,
 POA_IMAGE,
 BANK_STATEMENT,
 BIRTH_CERTIFICATE,
 GENERIC_DOCUMENT,
 SNIPPET_CAPTURE,
 SLANTED_IMAGE_CAPTURE,
 FRONT_SECONDARY,
 BACK_SECONDARY
 

}
