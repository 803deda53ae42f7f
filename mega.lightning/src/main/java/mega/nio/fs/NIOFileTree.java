/*
 * Builds an in-memory EFS file tree by walking a java.nio file system and mirroring each directory
 * and file as a Store node. build must run before the tree is queried: it resets the root store,
 * and a visitor then tracks the current directory, adding children to it, moving down in
 * preVisitDirectory and back up in postVisitDirectory. The child and info queries answer from the
 * stores built here.
 */
package mega.nio.fs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileTree;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.filesystem.provider.FileTree;
import org.eclipse.core.runtime.IProgressMonitor;

public class NIOFileTree extends FileTree implements IFileTree {

	private Store root;

	/**
	 * Directory store that new entries are added to during the walk; it starts at root and returns
	 * there once every visited directory has been left.
	 */
	private Store current;

	private File local;

	private FileInfo rootInfo;

	private NIOFileSystem fs;

	public NIOFileTree(File local, Store treeRoot, NIOFileSystem fs) {
		super(treeRoot);
		this.fs = fs;
		this.current = this.root = treeRoot;
		this.local = local;
	}

	public void build(final java.nio.file.FileSystem niofs, Path proot, IProgressMonitor mon){

		try {
			// Root info comes from the local file, not from the nio root, and is marked as a
			// directory whatever that file is.
			this.rootInfo = fs.getInfo(local);
			rootInfo.setDirectory(true);
			root.setInfo(rootInfo);
			root.clear();
			root.setLoaded(true);

			FileVisitor<Path> v = new FileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
						throws IOException {
					Store c = new Store(fs,current,getName(file.getFileName()),getInfo(niofs,file,attrs),getURI(file));
					c.setLoaded(true);
					current.add(c);
					return FileVisitResult.CONTINUE;
				}
				@Override
				public FileVisitResult preVisitDirectory(Path dir,
						BasicFileAttributes attrs) throws IOException {
					// A directory whose whole path normalizes to empty, such as a walk root of
					// "/", is not added, so its entries go straight under root; postVisitDirectory
					// skips it the same way, keeping current balanced.
					if(!"".equals(getName(dir))) {
						Store c = new Store(fs,current,getName(dir.getFileName()),getInfo(niofs,dir,attrs),getURI(dir));
						c.setLoaded(true);
						current.add(c);
						// Descends so that the entries visited next are added under this
						// directory.
						current = c;
					}
					return FileVisitResult.CONTINUE;
				}

				// Strips one trailing and one leading slash: "/lib/" gives "lib", "/" gives "",
				// and "/a/b" stays "a/b".
				private String getName(Path dir) {
					if(dir == null) {
						return "";
					}
					String p = dir.toString();
					if(p.endsWith("/")){
						p = p.substring(0,p.length()-1);
					}
					if(p.startsWith("/")){
						p = p.substring(1);
					}

					return p;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc)
						throws IOException {
					// Any unreadable entry fails the whole walk, so no partial tree passes for the
					// whole archive.
					throw exc;
				}
				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc)
						throws IOException {

					if( !"".equals(getName(dir))){
						// Climbs back to the parent, matching the descent made in
						// preVisitDirectory.
						current = (Store) current.getParent();
					}

					return FileVisitResult.CONTINUE;
				}
			};

			Files.walkFileTree(proot, v);
		} catch (IOException e) {
			// I/O failures, including those rethrown from visitFileFailed, surface from build as
			// unchecked exceptions.
			throw new RuntimeException(e);
		}

	}

	protected URI getURI(Path file){

		URI uri = file.toUri();
		URIUtil.PURI p = URIUtil.parse(uri.toString());
		p = p.setPath(p.path.substring("file://".length()));
		p = p.setScheme("nio");
		return p.toURI();
	}

	/**
	 * Here fs is the nio file system parameter, which shadows the NIOFileSystem field.
	 */
	protected FileInfo getInfo(FileSystem fs, Path path, BasicFileAttributes attrs){
		// A root path has no file name and gets an empty name; one leading and one trailing slash
		// are stripped, so "lib/" becomes "lib".
		String p = Optional.ofNullable(path.getFileName()).map(e->e.toString()).orElse("");
		if(p.endsWith("/")){
			p = p.substring(0,p.length()-1);
		}
		if(p.startsWith("/")){
			p = p.substring(1);
		}
		FileInfo info = new FileInfo();
		info.setDirectory(attrs.isDirectory());
		info.setExists(true);
		info.setName(p);
		info.setLastModified(attrs.lastModifiedTime().toMillis());
		info.setLength(attrs.size());
		// Read-only follows the nio file system, while every owner, group and other permission is
		// reported as set for all entries.
		info.setAttribute(EFS.ATTRIBUTE_READ_ONLY, fs.isReadOnly());
		info.setAttribute(EFS.ATTRIBUTE_OWNER_READ, true);
		info.setAttribute(EFS.ATTRIBUTE_OWNER_WRITE, true);
		info.setAttribute(EFS.ATTRIBUTE_OWNER_EXECUTE, true);
		info.setAttribute(EFS.ATTRIBUTE_GROUP_READ, true);
		info.setAttribute(EFS.ATTRIBUTE_GROUP_WRITE, true);
		info.setAttribute(EFS.ATTRIBUTE_GROUP_EXECUTE,true);
		info.setAttribute(EFS.ATTRIBUTE_OTHER_READ, true);
		info.setAttribute(EFS.ATTRIBUTE_OTHER_WRITE, true);
		info.setAttribute(EFS.ATTRIBUTE_OTHER_EXECUTE, true);

		return info;
	}

	@Override
	public IFileInfo[] getChildInfos(IFileStore store) {
		// The store must be a Store from this tree; any other IFileStore type fails the cast.
		return ((Store)store).getChildInfos();
	}

	@Override
	public IFileStore[] getChildStores(IFileStore store) {
		return ((Store)store).getChildStores();
	}

	@Override
	public IFileInfo getFileInfo(IFileStore store) {
		return store.fetchInfo();
	}

	@Override
	public IFileStore getTreeRoot() {
		return root;
	}

}
