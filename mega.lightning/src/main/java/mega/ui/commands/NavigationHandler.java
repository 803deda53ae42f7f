/*
 * One handler serves several commands, dispatched on the command id: opening a component through a
 * dialog, building a working set from selected elements, copying a regex of selected method names
 * to the clipboard, searching for a selected word, and jumping from the file in the active editor
 * to a sibling file of the same component. A jump strips a known suffix from the current file name
 * to get the component name, appends the target suffix and opens that path in the same folder.
 * getResource is also used by SearchComponentReferences.
 */
package mega.ui.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mega.AuraPreferences;
import mega.core.model.AuraElement;
import mega.core.model.AuraFile;
import mega.core.model.JSMethod;
import mega.core.tern.FileUtil;
import mega.ui.dialogs.EnableLightningDialog;
import mega.ui.dialogs.OpenComponentDialog;
import mega.ui.util.LocationUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler2;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.ITextEditor;

public class NavigationHandler extends AbstractHandler implements IHandler2 {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        String commandId = event.getCommand().getId();

        Shell shell = HandlerUtil.getActiveShell(event);

        if ("mega.openAuraComponent".equals(commandId)) {

            // Opening a component needs the index, so with the indexer off the user is offered the
            // enable dialog instead.
            if (!AuraPreferences.isIndexerEnabled()) {
                EnableLightningDialog.openEnableLightningDialog(shell);
                return null;
            }

            OpenComponentDialog dlg = new OpenComponentDialog(shell);

            // Cancelling the dialog opens nothing.
            if (dlg.open() == Window.OK) {
                IFile resource = dlg.getSelectedFile();
                FileUtil.openFile(resource);
            }
            return null;
        } else if ("mega.createWorkingSet".equals(commandId)) {
            // Put the JS and CSS files of the selected elements into the working set

            ISelection selection = HandlerUtil.getCurrentSelection(event);
            if (selection instanceof IStructuredSelection) {
                IStructuredSelection sel = (IStructuredSelection) selection;
                List<Object> list = sel.toList();

                List<AuraFile> collect = new ArrayList<>();
                for (Object o : list) {
                    if (o instanceof AuraElement) {
                        AuraElement ae = (AuraElement) o;
                        // Each element contributes its JS files followed by its CSS files; items
                        // that are not AuraElements are skipped, so a selection with none of them
                        // yields an empty working set.
                        collect.addAll(Stream.of(ae.getJSfiles().stream(), ae.getCSSfiles().stream()).flatMap(x -> x).collect(Collectors.toList()));
                    }
                }

                IWorkingSetManager man = PlatformUI.getWorkbench().getWorkingSetManager();
                IWorkingSet set = man.getWorkingSet("mega"); //$NON-NLS-1$
                // The working set named mega is created and registered on first use; later runs
                // replace its elements wholesale rather than adding to them.
                if (set == null) {
                    set = man.createWorkingSet("mega", collect.stream().toArray(AuraFile[]::new)); //$NON-NLS-1$
                    man.addWorkingSet(set);
                    return null;
                }

                set.setElements(collect.stream().toArray(AuraFile[]::new));
                return null;

            }
            return null;
        } else if ("mega.createSearchString".equals(commandId)) {
            ISelection selection = HandlerUtil.getCurrentSelection(event);
            if (selection instanceof IStructuredSelection) {
                IStructuredSelection sel = (IStructuredSelection) selection;
                List<Object> list = sel.toList();

                // Each method name is regex-quoted so characters such as dots match literally;
                // e.g. init and doSave give \Qinit\E|\QdoSave\E, a pattern matching either name.
                List<String> names = list.stream().filter(o -> o instanceof JSMethod)
                        .map(m -> (JSMethod) m)
                        .map(m -> m.getName())
                        .map(s -> Pattern.quote(s))
                        .collect(Collectors.toList());
                // With no methods selected the clipboard is left as it was.
                if (!names.isEmpty()) {
                    String string = Joiner.on('|').join(names);

                    Clipboard cb = new Clipboard(HandlerUtil.getActiveShell(event).getDisplay());
                    TextTransfer text = TextTransfer.getInstance();
                    cb.setContents(new Object[] { string }, new Transfer[] { text });
                    // The contents stay on the system clipboard once its handle is disposed.
                    cb.dispose();

                    return null;
                }

            }
            return null;
        }

        // Get the current selected file
        IEditorPart editorPart = HandlerUtil.getActiveEditor(event);
        // Every command from here on needs an editor backed by a workspace file; without one the
        // command ends here.
        IFile inputFile = editorPart == null ? null : ResourceUtil.getFile(editorPart.getEditorInput());
        if (inputFile == null) {
            return null; // no file selected;
        }

        IPath fullPath = LocationUtil.getFullPath(inputFile);
        // handle different menu operations
        String name = "";
        // Each jump command fixes the suffix appended to the component name, e.g. jumpToHelper
        // from foo.cmp opens fooHelper.js.
        if ("mega.jumpToComponent".equals(commandId)) { //$NON-NLS-1$
            // .cmp could be the file type for components
            name = ".cmp";
        } else if ("mega.jumpToClientController".equals(commandId)) { //$NON-NLS-1$

            name = "Controller.js";
        } else if ("mega.jumpToServerController".equals(commandId)) { //$NON-NLS-1$
            name = "Controller.java";
        } else if ("mega.jumpToCss".equals(commandId)) { //$NON-NLS-1$
            name = ".css";
        } else if ("mega.jumpToHelper".equals(commandId)) { //$NON-NLS-1$
            name = "Helper.js";
        } else if ("mega.jumpToRenderer".equals(commandId)) { //$NON-NLS-1$
            name = "Renderer.js";
        } else if ("mega.jumpToTest".equals(commandId)) { //$NON-NLS-1$
            name = "Test.js";
        } else if ("mega.jumpToClientModel".equals(commandId)) { //$NON-NLS-1$
            name = "Model.js";
        } else if ("mega.jumpToServerModel".equals(commandId)) { //$NON-NLS-1$
            name = "Model.java";
        } else if ("mega.searchComponentRefs".equals(commandId) ) {
            // The selected text is searched as a plain word within the folder holding the edited
            // file.
            ITextEditor textEditor = editorPart.getAdapter(ITextEditor.class);
            if (textEditor != null ) {
                IResource resource = getResource(textEditor);
                if (resource == null) {
                    return null; // the input is no workspace resource
                }
                IContainer directory = resource.getParent();

                ISelectionProvider selectionProvider = textEditor.getSelectionProvider();
                String word = ((ITextSelection) selectionProvider.getSelection()).getText();

                SearchComponentReferences.searchForComponent(word, directory);
            }
            return null;
        } else {
            // not a known handler command
            return null;
        }

        // Java controllers and models are reachable only from another Java file, and client files
        // only from non-Java files; a mismatch does nothing.
        // A file without an extension counts as a non-Java file.
        String extension = Strings.nullToEmpty(fullPath.getFileExtension());
        // && binds tighter than ||, so this holds exactly when one of target and current file ends
        // in java and the other does not; e.g. jumpToServerController from foo.cmp (extension cmp)
        // stops here, while from fooModel.java it goes on to fooController.java.
        if (name.endsWith("java") && !extension.endsWith("java") || !name.endsWith("java") && extension.endsWith("java")) {
            // only jump between java files or between non-java files
            return null;
        }

        // The target lives in the current file's folder: fooHelper.js with jumpToClientController
        // gives parent plus foo plus Controller.js, i.e. parent/fooController.js.
        IPath parent = fullPath.removeLastSegments(1);

        String componentName = getComponentName(fullPath);

        parent = parent.append(componentName + name);

        // getFile only builds a handle from the path; it does not check that the target file
        // exists.
        IFile resource = ResourcesPlugin.getWorkspace().getRoot().getFile(parent);

        FileUtil.openFile(resource);

        return null;
    }

    /**
     * Suffixes removed by getComponentName, tried in this order; the first match wins and only one
     * is removed.
     */
    public static List<String> suffixes = Lists.newArrayList(
            "Controller",
            "Helper",
            "Renderer",
            "Test",
            "Model"

    );

    /**
     * Drops the file extension and at most one trailing suffix from the last path segment; e.g.
     * fooController.js gives foo, foo.cmp gives foo, and fooHelperTest.js gives fooHelper because
     * only Test is removed.
     */
    public static String getComponentName(IPath fullPath) {
        String name = fullPath.removeFileExtension().lastSegment();
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) {
                // Cuts the suffix off the end, e.g. aTestbTest gives aTestb.
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        return name;
    }

    /**
     * Returns null when the editor input does not adapt to a workspace resource.
     */
    public static IResource getResource(IEditorPart editorPart) {
        return editorPart.getEditorInput().getAdapter(IResource.class);
    }
}
