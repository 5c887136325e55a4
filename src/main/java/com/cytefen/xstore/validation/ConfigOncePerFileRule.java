/*
 * Flags id values that occur more than once in one XML config file. The inherited evaluate runs
 * the XPath query (the one passed to the constructor, or the default list of name attributes
 * below) against the file and hands the matched text values to validate. Validate collects one
 * message per repeated id into a single ConfigValidationException and throws it only after the
 * whole list is checked.
 */
package com.cytefen.xstore.validation;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of ConfigValidationRule that evaluates the one-per-file rule
 * -- some ids may only appear once in an xml document.
 */
public class ConfigOncePerFileRule extends XpathValidationRule {

    private static final String DEFAULT_XPATH_QUERY =
        "/OpChainSet/OpChain/@name | " + "/InputTypeList/InputType/@name | "
                + "/DataSourceSet/DataSource/@name | " + "/ListView/Element/@name | "
                + "/MenuSet/MenuItem/@name | "
                + "/PersistenceManagerTypeSet/PersistenceManagerType/@name | "
                + "/PromptSet/Prompt/@name | " + "/ValidationSet/ValidationRuleSet/@name | "
                + "/DataLoaderConfig/RecordType/@name | "
                + "/DaoEditMappingList/DataObjectDefinition/@name | "
                + "/QuerySet/Query/@name | " + "/ContextSet/Context/@name | "
                + "/Vouchers/Voucher/@name";


    public ConfigOncePerFileRule(File argConfigFile) {
        super(argConfigFile);
    }

    public ConfigOncePerFileRule(File argConfigFile, String argXpathQuery) {
        super(argConfigFile, argXpathQuery);
    }

    /** {@inheritDoc} */
    @Override
    public String getDefaultXpathQuery() {
        return DEFAULT_XPATH_QUERY;
    }

    /**
     * Validate that unique ids appear only once per file.
     *
     * @throws ConfigValidationException for any duplicate ids in this file.
     */
    @Override
    public void validate(List<String> argConfigIds) throws ConfigValidationException {

        // Stays null until the first duplicate is seen, so a file with no repeats throws nothing.
        ConfigValidationException exception = null;
        Set<String> configIdHistory = new HashSet<String>(argConfigIds.size());

        for (String configId : argConfigIds) {
            // HashSet.add returns false for a value already seen, so the ids A, B, A, A hit this
            // branch at the third and fourth entries.
            if (!configIdHistory.add(configId)) {
                if (null == exception) {
                    exception = new ConfigValidationException();
                }

                String msg = "config id [" + configId + "] was found more than once "
                    + "in file [" + getConfigFile().getAbsolutePath() + "]";
                // An id found three or more times builds the same message each time; this check
                // keeps one message per id.
                if (!exception.getViolationDetails().contains(msg)) {
                    exception.getViolationDetails().add(msg);
                }
            }
        }

        if (null != exception) {
            throw exception;
        }
    }
}
