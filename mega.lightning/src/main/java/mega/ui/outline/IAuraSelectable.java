/*
 * A text range inside a specific workspace file that can serve as both a JFace region and an
 * indexed region.
 */
package mega.ui.outline;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IRegion;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;

public interface IAuraSelectable extends IRegion, IndexedRegion {
	public IFile getFile();
	public int getLength();
	public int getOffset();
}
