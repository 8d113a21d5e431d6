/*
 * Base for enforcer rules that compare a Maven project's declared SCM settings with the repository
 * its base directory actually sits in. execute logs the concrete rule's simple class name, then
 * hands the helper to doExecute, which subclasses implement. Subclasses call findScmUrlInProject
 * to get the real URL in Maven's scm:svn: or scm:git: form. The SVN lookup runs first, and Git is
 * consulted only when SVN throws. Caching is switched off, so the check runs on every build.
 */
package org.ow2.petals.development.enforcer.rules;

import java.io.File;
import java.io.IOException;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.project.MavenProject;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

abstract class AbstractRule implements EnforcerRule {

	/**
	 * Created once per rule instance and disposed at the end of every lookup.
	 */
	private final SVNClientManager svnClientManager;

	AbstractRule() {
		this.svnClientManager = SVNClientManager.newInstance();
	}

	protected abstract void doExecute(final EnforcerRuleHelper helper) throws EnforcerRuleException;

	/**
	 * Looks up the SCM URL of the project's working copy, first with SVN, then with the Git "origin" remote.
	 * Returns null if none was found.
	 */
	protected String findScmUrlInProject(MavenProject mavenProject, final EnforcerRuleHelper helper) {
		// Stays null unless a usable URL is found, and callers treat null as "skip the
		// comparison".
		String result = null;
		File baseDir = mavenProject.getBasedir();
		boolean tryGit = false;
		try {
			// Asks for info on the base directory at the WORKING revision; outside an SVN working
			// copy this throws an SVNException, which leads to the Git attempt.
			SVNInfo svnInfo = this.svnClientManager.getWCClient().doInfo(baseDir, SVNRevision.WORKING);
			if (svnInfo != null) {
				if (svnInfo.getURL() != null) {
					result = "scm:svn:" + svnInfo.getURL().toString();
				} else {
					helper.getLog().info("The project uses SVN but no SVN URL was found. Rule is ignored.");
				}
			}
		} catch (SVNException e) {
			helper.getLog().info("Error while retrieving SCM information for SVN (" + e.getMessage()
					+ "). Trying with Git.");
			tryGit = true;
		} finally {
			this.svnClientManager.dispose();
		}
		// Git is tried only after an SVN error; a null SVNInfo or a missing SVN URL leaves result
		// null without looking at Git.
		if (tryGit) {
			Repository repo = null;
			try {
				// findGitDir searches baseDir and its parent directories for a Git directory; if
				// none is found, result stays null and nothing is logged.
				RepositoryBuilder repoBuilder = new RepositoryBuilder().findGitDir(baseDir);
				if (repoBuilder.getGitDir() != null) {
					repo = repoBuilder.build();
					result = repo.getConfig().getString("remote", "origin", "url");
					// A blank origin url counts as absent; otherwise a url u becomes scm:git:u.
					if (result != null && result.trim().length() > 0) {
						result = "scm:git:" + result;
						helper.getLog().info("An URL was found for Git. ");
					} else {
						result = null;
						helper.getLog().info(
								"The project uses Git but no remote URL was found. Rule is ignored.");
					}
				}
			} catch (IOException e) {
				helper.getLog().info(
						"Error while retrieving SCM information for Git (" + e.getMessage()
								+ "). Rule is ignored.");
			} finally {
				if (repo != null) {
					repo.close();
				}
			}
		}
		return result;
	}

	/**
	 * Final, so every rule logs its name before its own check runs.
	 */
	@Override
	public final void execute(final EnforcerRuleHelper helper) throws EnforcerRuleException {
		helper.getLog().info(String.format("Checking enforcer rule %s.", getClass().getSimpleName()));
		doExecute(helper);
	}

	@Override
	public String getCacheId() {
		return "";
	}

	/**
	 * Not cacheable, so the rule is evaluated again each time instead of reusing a stored result.
	 */
	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public boolean isResultValid(final EnforcerRule cachedRule) {
		return false;
	}

}
