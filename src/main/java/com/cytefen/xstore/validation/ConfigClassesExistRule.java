package com.cytefen.xstore.validation;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Implementation of ConfigValidationRule evaluates java class paths in an xml
 * file.
 */
public class ConfigClassesExistRule extends XpathValidationRule {

    /**
     * Matches elements and attributes anywhere in the document. The InputTypeList paths match only
     * when that is the root element.
     */
    private static final String DEFAULT_XPATH_QUERY =
        "//Class | //class | //@Class | //@class | //RuleClass | //AuthProcessClass | //Strategy | "
                + "//ClassName | //DocumentRuleClass | /InputTypeList//ClassKeyPair/Value | "
                + "/InputTypeList/InputType//Event | //@factoryClass | //@serviceClass | "
                + "//CheckClass | //QueryHandler | //ResultClass | //formatter_class";


    public ConfigClassesExistRule(File argConfigFile) {
        super(argConfigFile);
    }

    public ConfigClassesExistRule(File argConfigFile, String argXpathQuery) {
        super(argConfigFile, argXpathQuery);
    }

    /** {@inheritDoc} */
    @Override
    public String getDefaultXpathQuery() {
        return DEFAULT_XPATH_QUERY;
    }

    /**
     * Validate the existence of the referenced java classes (by name).
     *
     * @throws ConfigValidationException for any missing classes referenced in
     * this file
     */
    @Override
    public void validate(List<String> argClassNames) throws ConfigValidationException {

        // Created only on the first miss, so a single exception carries every missing class in
        // this file.
        ConfigValidationException exception = null;

        for (String className : argClassNames) {
            if (!classExists(className)) {
                if (null == exception) {
                    exception = new ConfigValidationException();
                }
                exception.getViolationDetails().add(
                    "Couldn't find class: [" + className + "] " + "referenced in config file: ["
                        + getConfigFile().getAbsolutePath() + "]");
            }
        }

        if (null != exception) {
            throw exception;
        }
    }

    protected boolean classExists(String argClassName) {

        // A name such as " a.b.C " becomes the resource "a/b/C.class". Nested classes must be
        // written with '$' to be found. The class is only located, never loaded or initialized.
        String resourceName = argClassName.trim().replace(".", "/") + ".class";
        // This is the loader that ValidateXstoreConfigsTask installs for the length of execute().
        // Called outside that, it searches whatever loader the thread already has.
        URL classLocation = Thread.currentThread().getContextClassLoader().getResource(resourceName);
        return (null != classLocation);
    }

}
