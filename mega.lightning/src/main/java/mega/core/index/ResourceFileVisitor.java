/*
 * Walks a resource tree and gathers the JavaScript files worth analyzing, skipping any under a
 * folder named test and any bootstrap or ExportSymbolsHelper script; AuraResources runs one per
 * framework root and reads the result through getFiles.
 */
package mega.core.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

class ResourceFileVisitor implements IResourceVisitor {
    public List<IFile> files;
    final AuraResources resources;

    ResourceFileVisitor(AuraResources resources) {
        this.resources = resources;
        this.files = new ArrayList<>();
    }

    @Override
    public boolean visit(IResource resource) throws CoreException {
        if (resource.getType() == IResource.FILE) {
            IFile file = (IFile) resource;
            // The extension test ignores case, so a file ending in .JS is also collected.
            if ("js".equalsIgnoreCase(file.getFileExtension())) {
                List<String> path = new ArrayList<>();
                IPath fullPath = resource.getFullPath();
                path.addAll(Arrays.asList(fullPath.removeLastSegments(1).segments()));

                if (!path.contains("test")) {
                    // This name check uses contains, so any file name containing bootstrap.js is
                    // dropped, wider than the path test in AuraResources.
                    if (!fullPath.lastSegment().contains("bootstrap.js") &&
                            !fullPath.lastSegment().contains("ExportSymbolsHelper.js")) {
                        files.add(file);
                    }
                }
            }
        }
        // Returning true for every resource makes the visitor descend into all child folders.
        return true;
    }

    /**
     * Returns the visitor's own list, which the caller copies out of with addAll.
     */
    public List<IFile> getFiles() {
        return files;
    }
}
