/*
 * Exercises the config validation task end to end through Ant, and separately calls its two rules
 * directly on single files. Before each test, setUp loads validate-configs.xml from
 * src/test/resources, pins the project's base directory to that folder and sets the properties one
 * and two to fresh temporary class roots. Each test then runs one target and checks the logged
 * output and, for failing targets, the BuildException message, whose failure count must match the
 * problems reported. Other tests check that the thread's context class loader is restored and how
 * empty or unusable query attributes are handled.
 */
package com.cytefen.xstore.validation;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task as Ant joins it, from the targets of validate-configs.xml, and calls the rules
 * directly on one file.
 */
public class ValidateXstoreConfigsTaskTest {

    /**
     * Relative, so it resolves against the working directory the tests are started from.
     */
    private static final File RESOURCES = new File("src/test/resources");

    @Rule
    public BuildFileRule buildRule = new BuildFileRule();

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Before
    public void setUp() throws IOException {
        // Must come first, since it creates the project that the following lines change.
        buildRule.configureProject(new File(RESOURCES, "validate-configs.xml").getPath());
        // Maven's basedir system property would otherwise win over the build file's folder.
        buildRule.getProject().setBaseDir(RESOURCES.getAbsoluteFile());
        // Set before any target runs, so targets executed later can read these class roots.
        buildRule.getProject().setProperty("one", createClassFolder("One"));
        buildRule.getProject().setProperty("two", createClassFolder("Two"));
    }

    /**
     * The rule only locates a class file, so an empty one stands in for a class that is on the
     * task's classpath alone.
     */
    private String createClassFolder(String argClassName) throws IOException {
        // For "One" this makes <tmp>/One/fake, a package folder below a root named after the
        // class.
        File packageFolder = tempFolder.newFolder(argClassName, "fake");
        new File(packageFolder, argClassName + ".class").createNewFile();
        // Returns <tmp>/One, the classpath root, so class fake.One maps to fake/One.class under
        // it.
        return packageFolder.getParent();
    }

    private BuildException executeFailingTarget(String argTargetName) {
        // assertThrows fails the test if the target completes, and hands back the exception so
        // callers can inspect its message.
        return assertThrows(BuildException.class, () -> buildRule.executeTarget(argTargetName));
    }

    @Test
    public void classesOnTheClasspathAttributeAndElementPass() {
        buildRule.executeTarget("classpath");
        String output = buildRule.getOutput();
        // The header, each validated file's absolute path and the success line must all appear in
        // the log.
        assertThat(output, containsString("Validating Config Files:"));
        assertThat(output, containsString(new File(RESOURCES, "ok.xml").getAbsolutePath()));
        assertThat(output, containsString("Config validation was successful."));
    }

    @Test
    public void classpathRefIsSearched() {
        buildRule.executeTarget("classpathref");
        assertThat(buildRule.getOutput(), containsString("Config validation was successful."));
    }

    @Test
    public void missingClassesAreReportedAndFailTheBuild() {
        BuildException ex = executeFailingTarget("missing");
        // The count in the message equals the two missing classes that are logged below.
        assertThat(ex.getMessage(), containsString("2 config validation failure(s)"));
        assertThat(buildRule.getOutput(), containsString("Couldn't find class: [no.such.Missing]"));
        assertThat(buildRule.getOutput(), containsString("Couldn't find class: [no.such.Other]"));
    }

    @Test
    public void idFoundThreeTimesIsReportedOnce() {
        BuildException ex = executeFailingTarget("repeated");
        // Three occurrences of id a still count as a single failure.
        assertThat(ex.getMessage(), containsString("1 config validation failure(s)"));
        assertThat(buildRule.getOutput(), containsString("config id [a] was found more than once"));
    }

    @Test
    public void expressionAttributesReplaceTheDefaultQueries() {
        BuildException ex = executeFailingTarget("custom");
        // One missing class plus one repeated id gives two failures, both found through the
        // target's own expressions.
        assertThat(ex.getMessage(), containsString("2 config validation failure(s)"));
        assertThat(buildRule.getOutput(), containsString("Couldn't find class: [no.such.Ref]"));
        assertThat(buildRule.getOutput(), containsString("config id [x] was found more than once"));
    }

    @Test
    public void emptyFilesetIsAnnouncedAndSucceeds() {
        buildRule.executeTarget("none");
        String output = buildRule.getOutput();
        assertThat(output, containsString("No configuration files found to validate."));
        assertThat(output, containsString("Config validation was successful."));
    }

    @Test
    public void rulesCalledDirectlyThrowWithTheirDetails() {
        ConfigValidationException classes = assertThrows(ConfigValidationException.class,
            () -> new ConfigClassesExistRule(new File(RESOURCES, "missing.xml")).evaluate());
        // Without Ant the rule throws, and the first detail names the first missing class.
        assertEquals(2, classes.getViolationDetails().size());
        assertThat(classes.getViolationDetails().get(0), containsString("[no.such.Missing]"));

        File repeated = new File(RESOURCES, "repeated.xml");
        ConfigValidationException ids = assertThrows(ConfigValidationException.class,
            () -> new ConfigOncePerFileRule(repeated).evaluate());
        // The detail text is matched exactly, including the file's absolute path.
        assertEquals(Collections.singletonList("config id [a] was found more than once in file ["
            + repeated.getAbsolutePath() + "]"), ids.getViolationDetails());
    }

    @Test
    public void contextClassLoaderIsPutBackAfterSuccessAndFailure() {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // A distinct loader whose parent is the original, so assertSame can tell whether the task
        // replaced it.
        ClassLoader caller = new URLClassLoader(new URL[0], original);
        Thread.currentThread().setContextClassLoader(caller);
        try {
            buildRule.executeTarget("none");
            assertSame(caller, Thread.currentThread().getContextClassLoader());
            // Checked after a failing run too, so the loader must be restored on the exception
            // path as well.
            executeFailingTarget("missing");
            assertSame(caller, Thread.currentThread().getContextClassLoader());
        } finally {
            // Restores the original so later tests don't inherit the test loader.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @Test
    public void emptyExpressionsFallBackAndBadOnesStopTheRun() {
        BuildException fallback = executeFailingTarget("emptyExpressions");
        // Empty expression attributes fall back to the default queries, which here find three
        // failures.
        assertThat(fallback.getMessage(), containsString("3 config validation failure(s)"));

        BuildException stopped = executeFailingTarget("badXpath");
        // The cause's class must be exactly RuntimeException, not a subclass, and it carries a
        // fixed message.
        assertEquals(RuntimeException.class, stopped.getCause().getClass());
        assertEquals("Couldn't validate configs, unexpected exception.",
            stopped.getCause().getMessage());
    }
}
