package mega.ui.util;

import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Paths and times of workspace resources as the index stores them.
 */
public final class LocationUtil {

	private LocationUtil() {
	}

	/**
	 * The workspace-relative full path, e.g. /project/src/aura/ns/cmp/cmp.cmp.
	 */
	public static IPath getFullPath(IResource resource) {
		return resource.getFullPath();
	}

	/**
	 * The path inside the resource's project, e.g. src/aura/ns/cmp/cmp.cmp.
	 */
	public static IPath getRelativePath(IResource resource) {
		return resource.getProjectRelativePath();
	}

	/**
	 * Never null: a file whose time cannot be read gives the epoch.
	 */
	public static Date getLastModified(IFile file) {
		long stamp = file.getLocalTimeStamp();
		return new Date(stamp == IResource.NULL_STAMP ? 0 : stamp);
	}

	/**
	 * The sibling of a bundle file named after its folder plus a suffix, e.g.
	 * /p/ns/cmp/cmp.cmp with ("Controller", "js") gives /p/ns/cmp/cmpController.js.
	 */
	public static IPath convertPath(IPath path, String suffix, String extension) {
		String name = path.removeFileExtension().lastSegment();
		return path.removeLastSegments(1).append(name + suffix).addFileExtension(extension);
	}
}
