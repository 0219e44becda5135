/*
 * Stand-in for Regions of the AWS Mobile SDK (Amazon cloud services; not available here): the
 * service region the project names. Nothing is sent to a region here.
 */
package com.amazonaws.regions;

public enum Regions {
    US_WEST_2
}
