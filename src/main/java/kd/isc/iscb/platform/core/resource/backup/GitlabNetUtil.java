/*
 * Every public operation opens the working copy, which fetches from origin, then reads the
 * remote-tracking branch. Results therefore show the remote as just fetched, not local commits.
 * The methods are synchronized on the class because they share one working directory per URL, and
 * try-with-resources closes the Git object after each call. Git and IO failures surface as
 * IscBizException, and an empty commit gets its own message. Paths come from the request's tenant
 * and account, so the same entity and pk map to different files for different data centers.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * The backup repository, through Git. Each data center keeps its resources under its own folder
 * (tenant/account), one file a resource: ENTITY/PK.json. The remote is cloned once into a working
 * copy under the temporary folder and fetched again before each use.
 */
public final class GitlabNetUtil {

    private GitlabNetUtil() {
    }

    /** This data center's folder in the repository. */
    public static String createDataCenterCatalogPath() {
        RequestContext ctx = RequestContext.get();
        return ctx.getTenantId() + '/' + ctx.getAccountId();
    }

    /**
     * Example: tenant t1, account a1, entity isc_data_copy and pk 42 give
     * t1/a1/isc_data_copy/42.json.
     */
    static String resourcePath(String entity, String pk) {
        return createDataCenterCatalogPath() + '/' + entity + '/' + pk + ".json";
    }

    /** One page (from 1) of the entries of a folder of the branch: name, path and type (tree or blob). */
    public static synchronized List<Map<String, Object>> queryRepositoryTree(String path, int page, int perPage) {
        GitlabParam p = GitlabParam.get();
        List<Map<String, Object>> out = new ArrayList<>();
        try (Git git = open(p)) {
            Repository repo = git.getRepository();
            RevCommit head = head(repo, p);
            if (head == null) {
                return out;
            }
            List<Map<String, Object>> all = new ArrayList<>();
            // An empty path walks the root tree. Otherwise forPath positions the walk on the path,
            // or yields null when the branch lacks it; try-with-resources accepts the null and
            // skips closing it.
            try (TreeWalk walk = path == null || path.isEmpty() ? new TreeWalk(repo) : TreeWalk.forPath(repo, path, head.getTree())) {
                if (walk == null) {
                    return out;
                }
                if (path == null || path.isEmpty()) {
                    walk.addTree(head.getTree());
                } else {
                    // Steps into the folder found, so next lists its children and not the folder
                    // itself.
                    walk.enterSubtree();
                }
                // The walk is non-recursive, so only direct children are listed and subfolders
                // appear as tree entries.
                walk.setRecursive(false);
                while (walk.next()) {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("name", walk.getNameString());
                    e.put("path", walk.getPathString());
                    e.put("type", walk.isSubtree() ? "tree" : "blob");
                    all.add(e);
                }
            }
            // Pages start at 1, and a page below 1 acts as page 1. Page 2 with perPage 20 covers
            // entries 20 to 39, and a perPage of 0 or less gives an empty page. All entries are
            // read before slicing.
            int from = Math.max(page - 1, 0) * perPage;
            for (int i = from; i < all.size() && i < from + perPage; i++) {
                out.add(all.get(i));
            }
            return out;
        } catch (IOException e) {
            throw new IscBizException(e);
        }
    }

    /** Whether the repository holds a resource. */
    public static boolean exists(String entity, String pk) {
        // Loads the whole content just to test for it, with the same fetch as read.
        return read(entity, pk) != null;
    }

    /** The content of a resource in the repository, null when it holds none. */
    public static synchronized String read(String entity, String pk) {
        GitlabParam p = GitlabParam.get();
        try (Git git = open(p)) {
            Repository repo = git.getRepository();
            RevCommit head = head(repo, p);
            if (head == null) {
                return null;
            }
            // A null walk means the branch has no such file.
            try (TreeWalk walk = TreeWalk.forPath(repo, resourcePath(entity, pk), head.getTree())) {
                if (walk == null) {
                    return null;
                }
                ObjectLoader loader = repo.open(walk.getObjectId(0));
                // The content is decoded as UTF-8, the encoding push writes with.
                return new String(loader.getBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IscBizException(e);
        }
    }

    /** The commits that changed a resource, newest first: time, author and message. */
    public static synchronized List<Map<String, Object>> log(String entity, String pk) {
        GitlabParam p = GitlabParam.get();
        List<Map<String, Object>> out = new ArrayList<>();
        try (Git git = open(p)) {
            RevCommit head = head(git.getRepository(), p);
            if (head == null) {
                return out;
            }
            // addPath limits the history to commits that touched this data center's file for the
            // resource.
            for (RevCommit c : git.log().add(head).addPath(resourcePath(entity, pk)).call()) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", c.getName());
                // Commit time is in seconds and is scaled to milliseconds; 1000 seconds becomes
                // 1000000 ms.
                e.put("time", new java.util.Date(c.getCommitTime() * 1000L));
                e.put("author", c.getAuthorIdent().getName());
                e.put("message", c.getFullMessage());
                out.add(e);
            }
            return out;
        } catch (IOException | GitAPIException e) {
            throw new IscBizException(e);
        }
    }

    /** Writes the resources (path to content) in one commit and pushes it to the branch; gives the commit id. */
    public static synchronized String push(Map<String, String> files, String message) {
        GitlabParam p = GitlabParam.get();
        try (Git git = open(p)) {
            Repository repo = git.getRepository();
            RevCommit head = head(repo, p);
            // When the branch exists on the remote, the working copy is forced onto a local branch
            // of that name, created if missing. It is then hard-reset to the fetched head,
            // dropping local state before writing. With no remote branch, the commit goes on the
            // clone's current HEAD.
            if (head != null) {
                git.checkout().setForced(true).setName(p.getBranch()).setCreateBranch(repo.findRef(p.getBranch()) == null)
                        .setStartPoint(head).call();
                git.reset().setMode(org.eclipse.jgit.api.ResetCommand.ResetType.HARD).setRef(head.getName()).call();
            }
            for (Map.Entry<String, String> f : files.entrySet()) {
                File file = new File(repo.getWorkTree(), f.getKey());
                // Creates the tenant, account and entity folders as needed; existing files are
                // overwritten.
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), f.getValue().getBytes(StandardCharsets.UTF_8));
                git.add().addFilepattern(f.getKey()).call();
            }
            String user = RequestContext.get().getUserName();
            // Author and committer are the request's user name, with user@tenant as the e-mail.
            PersonIdent who = new PersonIdent(user, user + "@" + RequestContext.get().getTenantId());
            // setAllowEmpty(false) makes an unchanged set of files raise EmptyCommitException,
            // which the catch below turns into a "nothing to back up" message.
            RevCommit c = git.commit().setMessage(message).setAuthor(who).setCommitter(who).setAllowEmpty(false).call();
            // Pushes the local HEAD to the branch by explicit refspec. Any remote update status
            // other than OK or UP_TO_DATE, such as a rejection, becomes a TransportException and
            // so an IscBizException. The local commit stays in the working copy until the next
            // push resets it.
            for (org.eclipse.jgit.transport.PushResult r : git.push().setRemote("origin")
                    .setRefSpecs(new org.eclipse.jgit.transport.RefSpec("HEAD:refs/heads/" + p.getBranch()))
                    .setCredentialsProvider(credentials(p)).call()) {
                for (org.eclipse.jgit.transport.RemoteRefUpdate u : r.getRemoteUpdates()) {
                    if (u.getStatus() != org.eclipse.jgit.transport.RemoteRefUpdate.Status.OK
                            && u.getStatus() != org.eclipse.jgit.transport.RemoteRefUpdate.Status.UP_TO_DATE) {
                        throw new org.eclipse.jgit.api.errors.TransportException(
                                u.getRemoteName() + ": " + u.getStatus() + (u.getMessage() == null ? "" : " " + u.getMessage()));
                    }
                }
            }
            return c.getName();
        } catch (org.eclipse.jgit.api.errors.EmptyCommitException e) {
            throw new IscBizException(ResManager.loadKDString("资源与仓库中的内容相同，无需备份。", "GitlabNetUtil_1",
                    "isc-iscb-platform-core"), e);
        } catch (IOException | GitAPIException e) {
            throw new IscBizException(e);
        }
    }

    /** The working copy of the remote, fetched anew; an error when the remote can't be reached. */
    private static Git open(GitlabParam p) {
        // Each repository URL gets its own directory under the temporary folder, named by a hash
        // of the URL, so different URLs don't share a clone.
        File dir = new File(System.getProperty("java.io.tmpdir"), "iscb-git-backup/" + Hash.mur32(p.getUrl()));
        try {
            Git git;
            // An existing .git folder marks an earlier clone, which is reused and only fetched.
            if (new File(dir, ".git").isDirectory()) {
                git = Git.open(dir);
                git.fetch().setRemote("origin").setCredentialsProvider(credentials(p)).call();
            } else {
                // The clone is made without checkout; push checks out the branch before writing.
                git = Git.cloneRepository().setURI(p.getUrl()).setDirectory(dir).setNoCheckout(true)
                        .setCredentialsProvider(credentials(p)).call();
            }
            return git;
        } catch (IOException | GitAPIException e) {
            // Any failure here, including a bad URL or bad credentials, is reported with the URL
            // and the cause's message.
            throw new IscBizException(String.format(ResManager.loadKDString("访问Git仓库%1$s失败：%2$s", "GitlabNetUtil_0",
                    "isc-iscb-platform-core"), p.getUrl(), e.getMessage()), e);
        }
    }

    private static RevCommit head(Repository repo, GitlabParam p) throws IOException {
        // The head comes from the remote-tracking ref as of the last fetch; it is null when the
        // remote has no such branch, e.g. an empty repository.
        ObjectId id = repo.resolve("refs/remotes/origin/" + p.getBranch());
        if (id == null) {
            return null;
        }
        try (RevWalk walk = new RevWalk(repo)) {
            RevCommit c = walk.parseCommit(id);
            RevTree t = c.getTree();
            walk.parseHeaders(c);
            return t == null ? null : c;
        }
    }

    private static CredentialsProvider credentials(GitlabParam p) {
        // Without a user, no credentials provider is set; a user without a token gets an empty
        // password.
        return p.getUser() == null ? null : new UsernamePasswordCredentialsProvider(p.getUser(), p.getToken() == null ? "" : p.getToken());
    }
}
