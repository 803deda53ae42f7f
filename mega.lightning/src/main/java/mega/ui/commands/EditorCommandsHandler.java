/*
 * Formats the text of the active editor with JSBeautify, choosing HTML, JavaScript or CSS
 * beautification from the file's content type. A multipage Aura editor is first unwrapped to its
 * current page. The workspace is then asked to approve the edit before the whole document text is
 * replaced. CoreExceptions are logged rather than reported, and the command returns null on every
 * path.
 */
package mega.ui.commands;

import mega.core.errorhandling.SFDCStatus;
import mega.core.v8.beautify.JSBeautify;
import mega.ui.editors.AuraMultipageEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class EditorCommandsHandler extends AbstractHandler implements IHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IEditorPart editorPart = HandlerUtil.getActiveEditor(event);
        Shell shell = HandlerUtil.getActiveShell(event);
        try {
            IFile firstFile = null;
            // Aura multipage editors are not text editors themselves, so without this unwrap the
            // ITextEditor test below would fail and nothing would be formatted.
            if (editorPart instanceof AuraMultipageEditor) {
                // Get the active sub-editor
                AuraMultipageEditor auraEditor = (AuraMultipageEditor) editorPart;
                editorPart = auraEditor.getCurrentEditor();
            }

            if (editorPart instanceof ITextEditor) {
                firstFile = editorPart.getEditorInput().getAdapter(IFile.class);
                ITextEditor editor = (ITextEditor) editorPart;

                // validateEdit gives the workspace's team provider a chance to make a read-only
                // file writable, prompting through the shell; any status other than OK leaves the
                // document unchanged.
                IStatus status = ResourcesPlugin.getWorkspace().validateEdit(new IFile[] { firstFile }, shell);
                if (status.isOK()) {
                    // allow modifying of the resource

                    IDocumentProvider documentProvider = editor.getDocumentProvider();
                    IDocument document = documentProvider.getDocument(editorPart.getEditorInput());
                    // Documents that do not implement IDocumentExtension3 are left untouched.
                    if (document instanceof IDocumentExtension3) {

                        if (firstFile != null) {
                            String contents = document.get();
                            String formatted = null;
                            IContentDescription description = firstFile.getContentDescription();
                            // Any other content type, or none that the platform can determine,
                            // leaves formatted null and the document untouched.
                            String type = description == null ? null : description.getContentType().getId();
                            // Component markup is beautified as HTML; the platform's JavaScript
                            // and CSS source types are matched alongside the plugin's own, so
                            // files of those standard types are formatted the same way.
                            if ("mega.componentType".equals(type)) { //$NON-NLS-1$
                                formatted = JSBeautify.get().beautify_html(contents);
                            } else if ("mega.jsComponentType".equals(type) || "org.eclipse.wst.jsdt.core.jsSource".equals(type)) { //$NON-NLS-1$
                                formatted = JSBeautify.get().beautify_js(contents);
                            } else if ("mega.cssComponentType".equals(type) || "org.eclipse.wst.css.core.csssource".equals(type)) { //$NON-NLS-1$
                                formatted = JSBeautify.get().beautify_css(contents);
                            }
                            if (formatted != null) {
                                // The whole text is replaced in one set call, bracketed by
                                // aboutToChange and changed so the document provider is told
                                // before and after the edit.
                                documentProvider.aboutToChange(document);
                                document.set(formatted);
                                documentProvider.changed(document);
                            }
                        }
                    }
                }

            }
        } catch (CoreException ce) {
            // Covers failures such as reading the content description.
            SFDCStatus.log(ce);
        }
        return null;
    }

}
