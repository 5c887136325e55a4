/*
 * Unchecked exception that carries a list of violation messages, so one throw can report several
 * problems.
 */
package com.cytefen.xstore.validation;

import java.util.ArrayList;
import java.util.List;

public class ConfigValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private List<String> violationDetails = new ArrayList<String>();

    public ConfigValidationException() {
        super();
    }

    public ConfigValidationException(String argMessage, Throwable argCause) {
        super(argMessage, argCause);
    }

    public ConfigValidationException(String argMessage) {
        super(argMessage);
    }

    public ConfigValidationException(Throwable argCause) {
        super(argCause);
    }

    /**
     * Returns the list itself, so callers append messages to it directly; every constructor leaves
     * it empty.
     */
    public List<String> getViolationDetails() {
        return violationDetails;
    }
}
