/*
 * Shows the entries of an archive file as a tree of Eclipse file stores. Each node holds its name,
 * cached file info, parent and child list, and the tree is filled lazily by asking the NIO file
 * system to fetch it from the root. Reads, writes, directory creation and local extraction each
 * open the archive as a NIO file system under a lock keyed by the archive URI, so only one such
 * operation touches an archive at a time. The archive and the entry inside it are both worked out
 * from the node's URI.
 */
package mega.nio.fs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class Store extends FileStore {

	static final boolean USE_CACHE = false;

	private Store parent;
	private String name;
	private FileInfo info;
	/**
	 * Filled from outside through add and emptied by clear; the lookups below read it only after
	 * ensureLoaded.
	 */
	private List<Store> children = new ArrayList<>();

	private URI uri;

	/**
	 * Set per node, so loading from one node does not mark its siblings or the root as loaded.
	 */
	private boolean loaded = false;
	private NIOFileSystem fs;

	public Store(NIOFileSystem fs, Store parent, String name, FileInfo info, URI uri) {
		this.fs = fs;
		this.parent = parent;
		this.name = name;
		this.info = info;
		this.uri = uri;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Climbs to the topmost ancestor and fetches the tree from there, so a lookup on any node
	 * fills the whole tree. Only this node's flag is set afterwards. A CoreException comes out
	 * unchecked because the callers, such as getChild, cannot throw it.
	 */
	private void ensureLoaded() {
		if (!loaded) {
			Store root = this;
			while (root.getParent() != null) {
				root = (Store) root.getParent();
			}
			try {
				fs.fetchFileTree(root, null);
			} catch (CoreException e) {
				throw new RuntimeException(e);
			}
			loaded = true;
		}
	}

	@Override
	public String[] childNames(int options, IProgressMonitor monitor) throws CoreException {
		ensureLoaded();
		return children.stream().map(e -> e.getName()).toArray(size -> new String[size]);
	}

	@Override
	public IFileInfo fetchInfo(int options, IProgressMonitor monitor) throws CoreException {
		// Returns the cached info without loading or touching the archive, so it holds whatever
		// was last set through the constructor or setInfo.
		return info;
	}

	@Override
	public IFileStore getChild(String name) {
		ensureLoaded();
		// A name that is not found yields a new detached store with empty info and a fixed
		// placeholder URI; it is not added to children.
		return children.stream().filter(e -> Objects.equals(e.getName(), name)).findFirst().orElse(
				new Store(fs, this, name, new FileInfo(), URI.create("nio:/missing")));
	}

	public IFileStore[] getChildStores() {
		ensureLoaded();
		return children.stream().toArray(size -> new IFileStore[size]);
	}

	public IFileInfo[] getChildInfos() {
		ensureLoaded();
		return children.stream().map(e -> e.fetchInfo()).toArray(size -> new FileInfo[size]);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IFileStore getParent() {
		return parent;
	}

	public void setParent(Store parent) {
		this.parent = parent;
	}

	@Override
	public NIOFileSystem getFileSystem() {
		return (NIOFileSystem) super.getFileSystem();
	}

	@Override
	public InputStream openInputStream(int options, IProgressMonitor monitor) throws CoreException {

		URI jarfileuri;
		try {
			jarfileuri = getFileSystem().getURI(uri);
			String sub = getFileSystem().getSubPath(uri);
			// The whole entry is copied into memory while the lock is held and the archive is
			// open, so the returned stream still works after both are closed. The initial buffer
			// is sized from the cached length.
			try (AutoCloseLock lock = getFileSystem().withLock(jarfileuri.toString())) {
				Map<String, Object> env = new HashMap<>();
				// create set to false means the archive must already exist; a missing archive ends
				// in an IOException.
				env.put("create", false);
				env.put("encoding", "UTF-8");
				try (FileSystem fs = FileSystems.newFileSystem(jarfileuri, env)) {
					Path path = fs.getPath(sub);
					ByteArrayOutputStream out = new ByteArrayOutputStream((int) info.getLength());
					Files.copy(path, out);
					return new ByteArrayInputStream(out.toByteArray());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The archive file system and the lock stay open until the returned stream is closed, so the
	 * caller must close it. If opening the archive or the entry fails, what was opened is closed
	 * before the exception is rethrown.
	 */
	@Override
	public OutputStream openOutputStream(int options, IProgressMonitor monitor) throws CoreException {
		URI jarfileuri = getFileSystem().getURI(uri);
		String sub = getFileSystem().getSubPath(uri);
		Map<String, Object> env = new HashMap<>();
		env.put("create", false);
		env.put("encoding", "UTF-8");
		AutoCloseLock lock = fs.withLock(jarfileuri.toString());
		try {
			FileSystem sys = FileSystems.newFileSystem(jarfileuri, env);
			try {
				Path path = sys.getPath(sub);
				OutputStream stream = Files.newOutputStream(path, StandardOpenOption.CREATE);
				// closing the stream also closes the file system and releases the lock
				FilterOutputStream out = new FilterOutputStream(stream) {
					@Override
					public void close() throws IOException {
						// The isOpen check makes a second close do nothing, so the file system and
						// the lock are each released only once.
						if (sys.isOpen()) {
							super.close();
							sys.close();
							lock.close();
						}
					}

				};
				return out;
			} catch (IOException e) {
				// Any failure after the archive opened closes it and frees the lock here, and is
				// rethrown unchecked, so the outer catch does not run for it as well.
				try {
					if (sys != null) {
						sys.close();
						lock.close();
					}
				} catch (IOException e1) {
				}
				throw new RuntimeException(e);
			}
		} catch (IOException e) {
			// Reached when the archive itself cannot be opened; the lock was already taken and
			// must be released.
			lock.close();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the directory inside the archive; this node becomes that directory and is added to its
	 * parent's children without reloading the tree.
	 */
	@Override
	public IFileStore mkdir(int options, IProgressMonitor monitor) throws CoreException {
		try {
			Map<String, Object> env = new HashMap<>();
			env.put("create", false);
			env.put("encoding", "UTF-8");
			try (AutoCloseLock lock = fs.withLock(getFileSystem().getURI(uri).toString())) {
				try (FileSystem fs = FileSystems.newFileSystem(getFileSystem().getURI(uri), env)) {
					String sub = getFileSystem().getSubPath(uri);
					Path path = fs.getPath(sub);
					// Throws if the entry already exists or its parent directory is missing, and
					// the node's info is then left unchanged.
					Files.createDirectory(path);
					FileInfo i = new FileInfo(name);
					i.setExists(true);
					i.setDirectory(true);
					setInfo(i);
					if (parent != null) {
						parent.add(this);
					}
					return this;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public URI toURI() {
		return uri;
	}

	public void add(Store store) {
		children.add(store);
	}

	public void setInfo(FileInfo info) {
		this.info = info;
	}

	public void clear() {
		children.clear();
	}

	/**
	 * Only EFS.CACHE is handled; any other option returns null. The whole archive is extracted,
	 * not just this entry, and the returned file is this entry's copy in the extraction directory.
	 * The directory and every extracted file are marked for deletion on exit.
	 */
	@Override
	public File toLocalFile(int options, IProgressMonitor monitor) throws CoreException {
		if (options == EFS.CACHE) {
			try {
				final Path destDir = java.nio.file.Files.createTempDirectory("nio-tmp");
				// The visitor marks each directory and file for deletion as it creates it, so
				// deeper entries are marked after the ones that contain them.
				if (Files.notExists(destDir)) {
					Files.createDirectories(destDir);
				}
				// Marked first, so it is deleted last, once its contents are gone.
				destDir.toFile().deleteOnExit();

				URI jarfileuri = getFileSystem().getURI(uri);
				String sub = getFileSystem().getSubPath(uri);
				Map<String, Object> env = new HashMap<>();
				env.put("create", false);
				env.put("encoding", "UTF-8");
				try (AutoCloseLock lock = fs.withLock(jarfileuri.toString())) {
					try (FileSystem fs = FileSystems.newFileSystem(jarfileuri, env)) {
						// copy the whole archive content into the temporary directory
						final Path root = fs.getPath("/");
						// Copies every entry, not only this node's subtree, and replaces any file
						// already present at the target.
						Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
							@Override
							public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
								final Path destFile = resolveInside(destDir, file.toString());
								Files.copy(file, destFile, StandardCopyOption.REPLACE_EXISTING);
								destFile.toFile().deleteOnExit();
								return FileVisitResult.CONTINUE;
							}

							@Override
							public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
									throws IOException {
								final Path dirToCreate = resolveInside(destDir, dir.toString());
								// The archive root resolves to destDir itself, which already
								// exists, so it is skipped here.
								if (Files.notExists(dirToCreate)) {
									Files.createDirectory(dirToCreate);
									dirToCreate.toFile().deleteOnExit();
								}
								return FileVisitResult.CONTINUE;
							}
						});

					}
				}
				// The entry's own path goes through the same check, so a subpath leading out of
				// destDir fails too.
				java.io.File file = resolveInside(destDir, sub).toFile();
				file.deleteOnExit();
				return file;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}

	}

	/**
	 * Joins an archive entry path onto base and rejects any result that normalizes to a place
	 * outside it. For example, with base /tmp/nio-tmpX the entry /a/b.txt gives
	 * /tmp/nio-tmpX/a/b.txt, while /../x normalizes to /tmp/x and throws an IOException, which
	 * ends the whole walk.
	 */
	private static Path resolveInside(Path base, String entry) throws IOException {
		Path normalizedBase = base.toAbsolutePath().normalize();
		Path target = Paths.get(normalizedBase.toString(), entry).normalize();
		if (!target.startsWith(normalizedBase)) {
			throw new IOException("Entry is outside of the target directory: " + entry);
		}
		return target;
	}

}
