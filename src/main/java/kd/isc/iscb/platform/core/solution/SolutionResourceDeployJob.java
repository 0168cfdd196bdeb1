/*
 * Adds no behaviour of its own: the owner id and title go unchanged to FileResourceImportJob,
 * which performs the whole import.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.imp.FileResourceImportJob;

/**
 * Deploys the resources of a solution package put into a deployment batch: imported like the
 * resources of a file, under its own job type.
 */
public class SolutionResourceDeployJob extends FileResourceImportJob {

    public SolutionResourceDeployJob(long ownerId, String title) {
        super(ownerId, title);
    }
}
