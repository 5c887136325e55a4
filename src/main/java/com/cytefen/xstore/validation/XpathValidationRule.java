package com.cytefen.xstore.validation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An abstract class to make it easy to create a ConfigValidationRule that is
 * based on the use of an XPATH expression to extract data from an xml file.
 */
public abstract class XpathValidationRule implements ConfigValidationRule {

    private File configFile;

    private String xpathQuery;

    public File getConfigFile() {
        return configFile;
    }

    /**
     * Get the default xpath query used to select configuration data matches
     * from the XML file.
     *
     * @return xpath query used to select configuration data matches from the XML file.
     */
    public abstract String getDefaultXpathQuery();

    /**
     * Validate a collection of configuration values, given some business rule.
     *
     * @throws ConfigValidationException If a rule is violated.
     */
    public abstract void validate(List<String> argValues) throws ConfigValidationException;

    /**
     * Construct.
     */
    public XpathValidationRule(File argConfigFile) {
        this(argConfigFile, null);
    }

    /**
     * Construct.
     */
    public XpathValidationRule(File argConfigFile, String argXpathQuery) {
        configFile = argConfigFile;

        // A null or empty query stays unset. getXpathQuery then resolves the subclass default on
        // each call.
        if ((null != argXpathQuery) && (argXpathQuery.length() > 0)) {
            xpathQuery = argXpathQuery;
        }
    }

    /**
     * Get the configured xpath query, or the default query if none was set.
     */
    public String getXpathQuery() {
        if ((null != xpathQuery) && (xpathQuery.length() > 0)) {
            return xpathQuery;
        }

        return getDefaultXpathQuery();
    }

    /**
     * Evaluate this rule.  This also validates the configurations selected from configFile, based on the XPATH query.
     */
    public void evaluate() throws ConfigValidationException {

        List<String> configData = getConfigData();

        // With no matches, validate() is never called, so subclasses never see an empty list.
        if (configData.isEmpty()) {
            return;
        }

        // validate the data extracted by the XPATH query with this rule.
        validate(configData);
    }

    /**
     * Retreive configuration data determined by the xpath expression.
     *
     * @return Configuration data based on xpathExpression, or empty list.
     */
    protected List<String> getConfigData() {

        NodeList nodeList = getNodeList();

        if ((null == nodeList) || (0 == nodeList.getLength())) {
            // This shared list is immutable, so callers must not add to it.
            return Collections.EMPTY_LIST;
        }

        List<String> configData = new ArrayList<String>(nodeList.getLength());
        for (int ii = 0; ii < nodeList.getLength(); ii++) {
            // Attributes yield their value. Elements yield all their descendant text, untrimmed,
            // so surrounding whitespace stays in the value.
            configData.add(nodeList.item(ii).getTextContent());
        }

        return configData;
    }

    /**
     * Retrieve configuration data nodes determined by the xpath expression.
     *
     * @return Configuration data nodes based on the xpath expression, or null.
     */
    protected NodeList getNodeList() {

        try {
            // A new XPath is built on each call, and the file is parsed again for every rule that
            // reads it.
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The absolute path is passed as the system id, and the parser opens the file from it.
            InputSource inputSource = new InputSource(configFile.getAbsolutePath());
            return (NodeList)xpath.evaluate(getXpathQuery(), inputSource, XPathConstants.NODESET);
        } catch (XPathExpressionException ex) {
            // Wrapped as a plain RuntimeException, not a ConfigValidationException, so the task
            // does not collect it and the run stops.
            throw new RuntimeException("Couldn't validate configs, unexpected exception.", ex);
        }
    }
}
