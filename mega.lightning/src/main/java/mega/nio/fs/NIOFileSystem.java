package mega.nio.fs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileTree;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
/**
 * The file system of scheme nio: the inside of an archive (a jar) on the local disk, read and
 * written through Java's zip file system. nio:/dir/a.jar is the archive's root folder and
 * nio:/dir/a.jar!/x/y.js an entry in it.
 */
public class NIOFileSystem extends FileSystem {

	private static final String SEPARATOR = "!/";

	private final Map<String, Semaphore> locks = new ConcurrentHashMap<>();

	/** The jar: URI of the archive that holds the nio URI, as FileSystems.newFileSystem takes it. */
	public URI getURI(URI uri) {
		return URI.create("jar:" + Paths.get(archivePath(uri)).toUri());
	}

	/** The entry path inside the archive, "/" for the archive itself. */
	public String getSubPath(URI uri) {
		String path = uri.getPath();
		int i = path.indexOf(SEPARATOR);
		return i < 0 ? "/" : path.substring(i + 1);
	}

	/** The nio URI of a path. */
	public URI getURI(String path) {
		try {
			return new URI("nio", null, path, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Takes the lock of the key, waiting while another holder has it. */
	public AutoCloseLock withLock(String key) {
		return new AutoCloseLock(locks.computeIfAbsent(key, k -> new Semaphore(1)));
	}

	/** The info of a local file. */
	public FileInfo getInfo(File file) {
		FileInfo info = new FileInfo(file.getName());
		info.setExists(file.exists());
		info.setDirectory(file.isDirectory());
		info.setLength(file.length());
		info.setLastModified(file.lastModified());
		info.setAttribute(EFS.ATTRIBUTE_READ_ONLY, file.exists() && !file.canWrite());
		return info;
	}

	/**
	 * Reads the whole archive of the store into the tree of its root Store, replacing the root's
	 * children.
	 */
	@Override
	public IFileTree fetchFileTree(IFileStore root, IProgressMonitor monitor) throws CoreException {
		Store top = (Store) root;
		while (top.getParent() != null) {
			top = (Store) top.getParent();
		}
		URI jar = getURI(top.toURI());
		Map<String, Object> env = new HashMap<>();
		env.put("create", false);
		env.put("encoding", "UTF-8");
		try (AutoCloseLock lock = withLock(jar.toString());
				java.nio.file.FileSystem zip = FileSystems.newFileSystem(jar, env)) {
			NIOFileTree tree = new NIOFileTree(new File(archivePath(top.toURI())), top, this);
			tree.build(zip, zip.getPath("/"), monitor);
			return tree;
		} catch (IOException e) {
			throw new CoreException(new Status(Status.ERROR, "mega.lightning", "Cannot read " + jar, e));
		}
	}

	/**
	 * A fresh Store tree per call, loaded on first use. An entry the archive does not hold gets a
	 * store of its own URI, so that it can be created.
	 */
	@Override
	public IFileStore getStore(URI uri) {
		File file = new File(archivePath(uri));
		FileInfo info = getInfo(file);
		info.setDirectory(true);
		Store root = new Store(this, null, file.getName(), info, getURI(file.getPath()));
		String sub = getSubPath(uri);
		IFileStore store = root.getFileStore(new Path(sub));
		if (store.fetchInfo().exists() || store == root) {
			return store;
		}
		return new Store(this, (Store) store.getParent(), store.getName(), new FileInfo(store.getName()), uri);
	}

	private static String archivePath(URI uri) {
		String path = uri.getPath();
		int i = path.indexOf(SEPARATOR);
		return i < 0 ? path : path.substring(0, i);
	}
}
