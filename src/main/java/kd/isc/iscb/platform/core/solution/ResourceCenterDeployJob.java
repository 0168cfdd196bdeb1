/*
 * Overrides nothing, so every import step comes from FileResourceImportJob; the constructor passes
 * the owner id and title straight to it.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.imp.FileResourceImportJob;

/**
 * Deploys the resources the resource center put into a deployment batch (rows of solution
 * packages): imported like the resources of a file, under its own job type.
 */
public class ResourceCenterDeployJob extends FileResourceImportJob {

    public ResourceCenterDeployJob(long ownerId, String title) {
        super(ownerId, title);
    }
}
