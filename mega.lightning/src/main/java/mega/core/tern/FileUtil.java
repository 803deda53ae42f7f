package mega.core.tern;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * Workspace files for Tern and the editors: their text, the file behind a document or model, and
 * opening a file at an offset.
 */
public final class FileUtil {

	private FileUtil() {
	}

	public static List<FileSpec> getFiles(List<IFile> files) {
		List<FileSpec> specs = new ArrayList<>();
		for (IFile file : files) {
			specs.add(new FileSpec(file.getFullPath().toString(), getText(file)));
		}
		return specs;
	}

	public static String getText(IFile file) {
		try (Reader reader = new InputStreamReader(file.getContents(true), file.getCharset())) {
			return CharStreams.toString(reader);
		} catch (IOException | CoreException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The workspace file of a structured model, whose base location is the file's full path.
	 */
	public static IFile getFileFor(IStructuredModel model) {
		return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(model.getBaseLocation()));
	}

	/**
	 * The workspace file whose buffer holds the document, or null.
	 */
	public static IFile getFile(IDocument document) {
		ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(document);
		if (buffer == null) {
			return null;
		}
		IPath location = buffer.getLocation();
		return ResourcesPlugin.getWorkspace().getRoot().getFile(location);
	}

	/**
	 * Opens the file in its editor in the active page; a file that does not exist is not opened,
	 * and null is returned.
	 */
	public static IEditorPart openFile(IFile file) {
		if (!file.exists()) {
			return null;
		}
		try {
			return IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
		} catch (PartInitException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Selects the range in the editor, or in the text editor of its active page.
	 */
	public static void reveal(IEditorPart editor, int offset, int length) {
		ITextEditor text = editor instanceof ITextEditor ? (ITextEditor) editor : editor.getAdapter(ITextEditor.class);
		if (text != null) {
			text.selectAndReveal(offset, length);
		}
	}
}
