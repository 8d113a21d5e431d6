/*
 * Enforcer rule that checks the POM's scm developerConnection against the URL found in the working
 * copy, and fails the build on a mismatch. It takes the same steps as the connection rule, apart
 * from the expression it evaluates and its failure flag.
 */
package org.ow2.petals.development.enforcer.rules;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;

public class ScmDeveloperConnectionMustMatchRealScmUrlIfAny extends AbstractRule {

    /**
     * True here, so a mismatch throws EnforcerRuleException after the warning is logged.
     */
    private boolean shouldIFail = true;

    @Override
    public void doExecute(final EnforcerRuleHelper helper) throws EnforcerRuleException {

        MavenProject mavenProject;
        try {
            mavenProject = (MavenProject) helper.evaluate("${project}");
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException("Unable to evaluate the current maven project", e);
        }

        String realScmConnection = findScmUrlInProject(mavenProject, helper);
        String pomScmConnection;
        try {
            // A missing developerConnection becomes the text "null" and is therefore reported
            // whenever a real URL exists.
            pomScmConnection = String.valueOf(helper.evaluate("${project.scm.developerConnection}"));
        } catch (ExpressionEvaluationException e) {
            throw new EnforcerRuleException("Unable to evaluate the SCM developer connection", e);
        }

        // An exact string match is required; a null real URL means neither SVN nor Git gave one,
        // and the rule passes.
        if (realScmConnection != null && !realScmConnection.equals(pomScmConnection)) {
            String message = String.format("Wrong SCM connection '%s' ; '%s' was expected.", pomScmConnection,
                    realScmConnection);
            helper.getLog().warn(message);
            if (shouldIFail) {
                throw new EnforcerRuleException(message);
            }
        }
    }

}
