/*
 * Checks the two SCM rules by making real Git or Subversion working copies in a temporary folder
 * and handing each rule a mocked EnforcerRuleHelper whose project file sits in that copy. Both SCM
 * expressions resolve to the same POM URL, so either rule compares that URL with the copy's own
 * URL. Each test runs execute and then checks the mocked Log for warnings, or expects an
 * EnforcerRuleException carrying the mismatch text. By default the connection rule only warns and
 * the developer-connection rule throws, and the shouldIFail field, set by reflection, reverses
 * either one.
 */
package org.ow2.petals.development.enforcer.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Runs both rules as maven-enforcer-plugin does, on working copies made in temporary folders.
 */
class ScmRulesTest {

    private static final String POM_ORIGIN = "https://example.org/pom.git";

    private static final String POM_URL = "scm:git:" + POM_ORIGIN;

    private static final String REAL_ORIGIN = "https://example.org/real.git";

    private static final String MISMATCH = "Wrong SCM connection '" + POM_URL + "' ; 'scm:git:" + REAL_ORIGIN
            + "' was expected.";

    @TempDir
    Path dir;

    private final Log log = mock(Log.class);

    /**
     * Puts pom.xml directly inside baseDir, so the project's base folder is the working copy under
     * test. Both expressions return POM_URL, so the connection rule and the developer-connection
     * rule see the same value.
     */
    private EnforcerRuleHelper helper(final File baseDir) throws Exception {
        final MavenProject project = new MavenProject();
        project.setFile(new File(baseDir, "pom.xml"));
        final EnforcerRuleHelper helper = mock(EnforcerRuleHelper.class);
        when(helper.getLog()).thenReturn(log);
        when(helper.evaluate("${project}")).thenReturn(project);
        when(helper.evaluate("${project.scm.connection}")).thenReturn(POM_URL);
        when(helper.evaluate("${project.scm.developerConnection}")).thenReturn(POM_URL);
        return helper;
    }

    /**
     * Initialises the repository in the test's temporary folder itself, not in a subfolder. A null
     * origin leaves no remote URL configured, and save writes the origin to disk before Git is
     * closed.
     */
    private File gitCheckout(final String origin) throws Exception {
        try (Git git = Git.init().setDirectory(dir.toFile()).call()) {
            if (origin != null) {
                final StoredConfig config = git.getRepository().getConfig();
                config.setString("remote", "origin", "url", origin);
                config.save();
            }
        }
        return dir.toFile();
    }

    private static <T extends AbstractRule> T withShouldIFail(final T rule, final boolean value) throws Exception {
        // getDeclaredField finds only fields declared on the concrete rule class, so this throws
        // if shouldIFail exists only in a superclass.
        final Field field = rule.getClass().getDeclaredField("shouldIFail");
        field.setAccessible(true);
        field.setBoolean(rule, value);
        return rule;
    }

    @Test
    void connectionRuleOnlyWarnsOnMismatch() throws Exception {
        new ScmConnectionMustMatchRealScmUrlIfAny()
                .execute(helper(gitCheckout(REAL_ORIGIN)));
        verify(log).warn(MISMATCH);
    }

    @Test
    void developerConnectionRuleFailsOnMismatch() throws Exception {
        final EnforcerRuleHelper helper = helper(gitCheckout(REAL_ORIGIN));
        final EnforcerRuleException e = assertThrows(EnforcerRuleException.class,
                () -> new ScmDeveloperConnectionMustMatchRealScmUrlIfAny().execute(helper));
        assertEquals(MISMATCH, e.getMessage());
    }

    @Test
    void equalUrlPassesWithoutWarning() throws Exception {
        final EnforcerRuleHelper helper = helper(gitCheckout(POM_ORIGIN));
        // With matching URLs, even a rule told to fail neither throws nor warns.
        withShouldIFail(new ScmConnectionMustMatchRealScmUrlIfAny(), true).execute(helper);
        new ScmDeveloperConnectionMustMatchRealScmUrlIfAny().execute(helper);
        verify(log, never()).warn(anyString());
    }

    @Test
    void shouldIFailFlipsEachRule() throws Exception {
        final EnforcerRuleHelper helper = helper(gitCheckout(REAL_ORIGIN));
        withShouldIFail(new ScmDeveloperConnectionMustMatchRealScmUrlIfAny(), false).execute(helper);
        verify(log).warn(MISMATCH);
        assertThrows(EnforcerRuleException.class,
                () -> withShouldIFail(new ScmConnectionMustMatchRealScmUrlIfAny(), true).execute(helper));
    }

    @Test
    void svnWorkingCopyIsComparedAsScmSvnUrl() throws Exception {
        // Registers the local fs-repository backend so the file URL returned below can be opened
        // for checkout.
        FSRepositoryFactory.setup();
        // The repository and the checkout are separate subfolders of dir, and only the checkout is
        // passed to helper.
        final SVNURL url = SVNRepositoryFactory.createLocalRepository(dir.resolve("repo").toFile(), true, false);
        final File workingCopy = dir.resolve("wc").toFile();
        SVNClientManager.newInstance().getUpdateClient().doCheckout(url, workingCopy, SVNRevision.HEAD,
                SVNRevision.HEAD, SVNDepth.INFINITY, false);
        final EnforcerRuleHelper helper = helper(workingCopy);
        final EnforcerRuleException e = assertThrows(EnforcerRuleException.class,
                () -> new ScmDeveloperConnectionMustMatchRealScmUrlIfAny().execute(helper));
        // Subversion working copies are reported with the scm:svn: prefix followed by the checkout
        // URL.
        assertEquals("Wrong SCM connection '" + POM_URL + "' ; 'scm:svn:" + url + "' was expected.", e.getMessage());
    }

    @Test
    void noUrlFoundPassesWithNothingCompared() throws Exception {
        // dir is still empty here, so neither rule finds an SCM URL, and neither may throw or
        // warn.
        for (final AbstractRule rule : new AbstractRule[] { new ScmConnectionMustMatchRealScmUrlIfAny(),
                new ScmDeveloperConnectionMustMatchRealScmUrlIfAny() }) {
            rule.execute(helper(dir.toFile()));
        }
        // A Git repository with no origin also yields no URL to compare, so the default-failing
        // rule passes too.
        new ScmDeveloperConnectionMustMatchRealScmUrlIfAny().execute(helper(gitCheckout(null)));
        verify(log, never()).warn(anyString());
    }

}
