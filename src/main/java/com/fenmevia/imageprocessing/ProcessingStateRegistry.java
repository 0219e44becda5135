/*
 * Keeps a process-wide record of which workflow steps have completed, in a synchronized static map
 * that any thread may update or query. A step that has never been marked counts as incomplete and
 * therefore as pending.
 */
package com.fenmevia.imageprocessing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProcessingStateRegistry {

    public enum Step {
        PROCESS_IMAGE,
        MATCH_FACE,
        PROCESS_IMAGE_MATCH_FACE,
        VERIFY_CUSTOMER,
        COMPLETE_OPERATION,
        CUSTOM_PRODUCT_EXECUTION,
        PROCESS_IMAGE_MATCH_VIDEO
    }

    /**
     * Shared by every caller; a missing key means the step is not complete.
     */
    private static Map<Step,Boolean> completedSteps = Collections.synchronizedMap(new HashMap<Step, Boolean>());

    public static void markCompleted(Step s) {
        completedSteps.put(s,true);
    }

    public static void markIncomplete(Step s) {
        completedSteps.put(s,false);
    }

    private static boolean isCompleted(Step s) {
        Boolean b = completedSteps.get(s);
        if(null == b) {
            return false;
        }
        return b;
    }

    /**
     * Each listed step returns the negation of isCompleted; the final return true is reached only
     * for a step the switch does not list.
     */
    public static boolean isPending(Step p) {

        switch(p) {
            case CUSTOM_PRODUCT_EXECUTION: return !isCompleted(p);
            case COMPLETE_OPERATION: return !isCompleted(p);
            case VERIFY_CUSTOMER: return !isCompleted(p);
            case PROCESS_IMAGE_MATCH_FACE: return !isCompleted(p);
            case MATCH_FACE: return !isCompleted(p);
            case PROCESS_IMAGE: return !isCompleted(p);
            case PROCESS_IMAGE_MATCH_VIDEO: return !isCompleted(p);
        }

        return true;
    }
}
