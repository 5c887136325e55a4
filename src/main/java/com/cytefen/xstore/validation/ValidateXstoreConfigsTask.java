package com.cytefen.xstore.validation;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * ValidateXstoreConfigsTask is an ant Task that can be used to perform static
 * analysis on xstore configuration files.
 */
public class ValidateXstoreConfigsTask extends Task {

    private Path classpath;

    private List<FileSet> filesets = new ArrayList<FileSet>();

    private String classRefXpathExpression;

    private String configIdXpathExpression;

    private List<File> configFiles;

    private List<ConfigValidationException> exceptions = new ArrayList<ConfigValidationException>();

    private ClassLoader savedLoader;

    /**
     * Set the XPATH expression used to find class references in the config
     * files.
     *
     * @param argXpathExpression XPATH expression used to find class references
     * in the config files.
     */
    public void setClassRefXpathExpression(String argXpathExpression) {
        classRefXpathExpression = argXpathExpression;
    }

    /**
     * Add a fileset to the list of config files expressions to validate.
     *
     * @param fileset a list of config files expressions to validate
     */
    public void addFileset(FileSet fileset) {
        filesets.add(fileset);
    }

    /*
     * Set the classpath for the ant task.
     */
    public void setClasspath(Path argClassPath) {
        // A later classpath attribute appends to the earlier one instead of replacing it.
        if (null == classpath) {
            classpath = argClassPath;
        } else {
            classpath.append(argClassPath);
        }
    }

    public Path createClasspath() {
        if (null == classpath) {
            classpath = new Path(getProject());
        }
        // Returns a new nested path element, not the task's classpath itself.
        return classpath.createPath();
    }

    /**
     * set the CLASSPATH reference to resolve class references for the configs
     * being validated.
     */
    public void setClasspathRef(Reference argRef) {
        createClasspath().setRefid(argRef);
    }

    /**
     * Execute this task.
     */
    public void execute() {

        // Installed before the try, so the finally block always has a saved loader to restore.
        setupClassLoader();
        try {
            loadFilesForFileSets();
            printFileList();
            validateConfigs();
            reportExceptions();
        } finally {
            // Runs even when reportExceptions throws to fail the build, so the caller's loader is
            // always put back.
            teardownClassLoader();
        }

    }

    /**
     * Setup class loader use for the java class existence validation.
     */
    protected void setupClassLoader() {
        AntClassLoader antClassLoader = getProject().createClassLoader(classpath);
        // Saved before replacing, so teardownClassLoader can restore it.
        savedLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(antClassLoader);
    }

    /**
     * Teardown class loader use for the java class existence validation.
     */
    protected void teardownClassLoader() {
        AntClassLoader antClassLoader = (AntClassLoader)Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(savedLoader);
        // Closes the jar files that the loader opened.
        antClassLoader.cleanup();
    }

    /**
     * Validate the files in the fileset list.
     */
    protected void validateConfigs() throws ConfigValidationException {

        // evaluateRule catches each rule failure. Every file and both rules run before anything is
        // reported.
        for (File configFile : configFiles) {

            // validate each rule.
            evaluateRule(new ConfigClassesExistRule(configFile, classRefXpathExpression));
            // A null expression makes the rule use its own default query.
            evaluateRule(new ConfigOncePerFileRule(configFile, configIdXpathExpression));
        }

    }

    /**
     * Report any recorded exceptions.
     *
     * @throws ConfigValidationException to fail the ant build with an error
     * message.
     */
    protected void reportExceptions() {

        // report any exceptions that have been caught.
        for (ConfigValidationException ex : exceptions) {
            // Details are printed first, because the exception thrown below carries only a count.
            for (String violationDetail : ex.getViolationDetails()) {
                System.out.println("**VALIDATION FAILURE: " + violationDetail);
            }
        }

        // success case.
        if (exceptions.isEmpty()) {
            System.out.println("Config validation was successful.");
        } else {
            // fail case.
            throw new ConfigValidationException(getViolationCount()
                + " config validation failure(s).  See above for details.");
        }
    }

    /**
     * Set the XPATH expression used to find a config id.
     */
    public void setConfigIdXpathExpression(String argConfigIdXpathExpression) {
        configIdXpathExpression = argConfigIdXpathExpression;

    }

    /*
     * Helper to collate filesets.
     */
    protected void loadFilesForFileSets() {

        // copy filesets into single list.
        configFiles = new ArrayList<File>();
        for (FileSet fileset : filesets) {
            for (Iterator it = fileset.iterator(); it.hasNext(); ) {
                // The cast assumes the fileset yields file resources only.
                FileResource fileResource = (FileResource)it.next();
                configFiles.add(fileResource.getFile());
            }
        }
    }

    /**
     * Helper to print all the files to be validated.
     */
    protected void printFileList() {

        if (configFiles.isEmpty()) {
            System.out.println("**** No configuration files found to validate. ****");
        } else {
            System.out.println("Validating Config Files:");
            for (File file : configFiles) {
                System.out.println("  " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Helper execute a rule.
     */
    protected void evaluateRule(ConfigValidationRule argRule) {
        // Only validation failures are collected. Any other exception, such as an XPath failure,
        // ends the task at once.
        try {
            argRule.evaluate();
        } catch (ConfigValidationException ex) {
            exceptions.add(ex);
        }
    }

    protected int getViolationCount() {
        if ((null == exceptions) || exceptions.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (ConfigValidationException ex : exceptions) {
            // An exception with no details still counts as one failure. For example, detail sizes
            // 3 and 0 give 4.
            count += Math.max(1, ex.getViolationDetails().size());
        }

        return count;
    }
}
