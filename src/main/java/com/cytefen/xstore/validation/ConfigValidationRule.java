package com.cytefen.xstore.validation;

/**
 * Represents a single rule that can be "evaluated" by
 * ValidateXstoreConfigsTask.
 */
public interface ConfigValidationRule {
    /**
     * Fails by throwing. Each problem found is listed in the exception's violation details.
     */
    void evaluate() throws ConfigValidationException;
}
