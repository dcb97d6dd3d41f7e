/*
 * Checks that the versions the project declares directly agree with the versions that deeper
 * dependencies ask for, walking the dependency graph breadth-first from the project's own
 * artifact. Each direct dependency's version is recorded under a groupId:artifactId key. Every
 * artifact's dependencies are then compared against that record. A mismatch found among the
 * dependencies of a direct dependency is logged as an error and fails the build once the walk
 * ends. Mismatches found further down are only warned about. All graph data comes through
 * getDependencies, and artifactKey supplies the shared lookup key.
 */
package eu.torvavia.build.versioncheck;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.metadata.ArtifactMetadataRetrievalException;
import org.apache.maven.artifact.metadata.ArtifactMetadataSource;
import org.apache.maven.artifact.metadata.ResolutionGroup;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name="validate", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class ValidateVersionsMojo extends AbstractMojo {

    @Parameter(property = "project")
    private MavenProject project;

    @Parameter(defaultValue = "${localRepository}")
    private ArtifactRepository localRepository;

    @Parameter(defaultValue = "${project.remoteArtifactRepositories}")
    @SuppressWarnings("rawtypes")
    private List remoteRepositories;

    @Component
    private ArtifactMetadataSource source;

    @Override
    public void execute()
            throws MojoExecutionException, MojoFailureException
    {
        final Log LOG = getLog();

        boolean failed = false;
        try {
            // The key carries no version, so the map holds exactly one declared version per
            // groupId:artifactId, e.g. "org.x:lib" -> "1.2".
            final Map<String, String> directVersions = new HashMap<String, String>();
            // Holds artifacts whose dependencies have already been fetched, so an artifact is not
            // queued again once it has been processed.
            final Set<Artifact> checked = new HashSet<Artifact>();
            final Queue<Artifact> yetToProcess = new LinkedList<Artifact>();

            Artifact self = project.getArtifact();
            // The project's own artifact is resolved through the same metadata source as every
            // other artifact, giving the first layer of the tree.
            Set<Artifact> immediateDependencies = getDependencies(self);

            for (Artifact dep: immediateDependencies) {
                directVersions.put(artifactKey(dep), dep.getVersion());
            }

            // Check first layer of dependencies. Test version of artifact, and place in list of
            // artifacts to process.
            checked.add(self);

            for (Artifact dep: immediateDependencies) {
                Set<Artifact> dependencies = getDependencies(dep);
                for (Artifact check: dependencies) {
                    String directVersion = directVersions.get(artifactKey(check));
                    // A null entry means the artifact is not a direct dependency and is not
                    // compared; e.g. direct "org.x:lib" 1.2 against a wanted 1.1 logs an error.
                    if (directVersion != null && !directVersion.equals(check.getVersion())) {
                        LOG.error(errorString(self, dep, check, directVersion));
                        // Only a flag is set here, so every mismatch is logged before the build is
                        // failed.
                        failed = true;
                    }
                    if (!checked.contains(check))
                    {
                        yetToProcess.add(check);
                    }
                }
                // A direct dependency is marked only after its own dependencies have been queued.
                checked.add(dep);
            }

            // Now lint info for every dependency branch of this tree. i.e. validate, then add
            // dependencies to list of those remaining to check.
            while (!yetToProcess.isEmpty()) {
                // The queue is first-in first-out, so artifacts are handled level by level.
                Artifact dep = yetToProcess.remove();
                Set<Artifact> dependencies = getDependencies(dep);

                for (Artifact check: dependencies) {
                    String directVersion = directVersions.get(artifactKey(check));
                    if (directVersion != null && !directVersion.equals(check.getVersion())) {
                        // Below the first layer a mismatch only produces a warning and leaves the
                        // failure flag untouched.
                        LOG.warn(errorString(self, dep, check, directVersion));
                    }
                    if (!checked.contains(check))
                    {
                        yetToProcess.add(check);
                    }
                }
                checked.add(dep);
            }

            // The failure is raised after the whole graph has been walked.
            if (failed) {
                throw new MojoFailureException("Fatal Version Mismatch");
            }
        } catch (ArtifactNotFoundException |
                 ArtifactResolutionException |
                 ArtifactMetadataRetrievalException e) {
            // Problems fetching metadata are reported as an execution error, kept apart from the
            // version-mismatch failure.
            throw new MojoExecutionException("Execution Failed", e);
        }
    }

    private String errorString(Artifact baseArtifact, Artifact failedArtifact,
                               Artifact failedDependency, String directVersion) {
        // The first version printed is the direct one, the second the one the transitive path
        // asks for.
        return String.format("%s depends on %s version %s but %s wants version %s",
                artifactKey(baseArtifact),
                artifactKey(failedDependency),
                directVersion,
                artifactKey(failedArtifact),
                failedDependency.getVersion());
    }

    @SuppressWarnings("unchecked")
    private Set<Artifact> getDependencies(Artifact artifact)
            throws ArtifactResolutionException, ArtifactNotFoundException, ArtifactMetadataRetrievalException {

        getLog().info("Fetching dependencies for " + artifactKey(artifact));
        // Each call reads metadata from the local and remote repositories and logs which artifact
        // it is fetching.
        ResolutionGroup resolution =  source.retrieve(artifact, localRepository, remoteRepositories);
        return resolution.getArtifacts();
    }

    private String artifactKey(Artifact artifact) {
        // Produces keys such as "org.x:lib", which are used both for the map lookups and in log
        // messages.
        return artifact.getGroupId()+':'+artifact.getArtifactId();
    }
}
