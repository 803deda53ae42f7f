/*
 * Runs a workspace text search for a component name within one folder. It runs either as an action
 * bound to a JavaScript editor or through the static searchForComponent, which NavigationHandler
 * also calls. The action takes the editor's selected text and the folder of the editor's resource.
 * It builds a query from the platform's preferred text search provider, runs it in the background,
 * and shows an error dialog if the query cannot be created.
 */
package mega.ui.commands;

import mega.ui.editors.javascript.JavascriptEditor;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.search.ui.text.TextSearchQueryProvider;
import org.eclipse.swt.widgets.Display;

public class SearchComponentReferences extends Action {

    private JavascriptEditor javascriptEditor;

    public SearchComponentReferences(JavascriptEditor javascriptEditor) {
        this.javascriptEditor = javascriptEditor;
    }

    public static void searchForComponent(String componentName, IResource directory) {
        try {
            // The query runs as a background job and its results appear in the Search view.
            NewSearchUI.runQueryInBackground(newQuery(componentName, directory));
        } catch (CoreException e) {
            ErrorDialog.openError(Display.getDefault().getActiveShell(),
                    "Error searching for component",
                    "Something bad happened",
                    e.getStatus());
        }
    }

    private static ISearchQuery newQuery(final String name, IResource directory) throws CoreException {
        // The name is matched as plain, case-insensitive text, so regex characters in it carry no
        // special meaning.
        return TextSearchQueryProvider.getPreferred().createQuery(new TextSearchQueryProvider.TextSearchInput() {
            @Override
            public String getSearchText() {
                return name;
            }

            @Override
            public boolean isCaseSensitiveSearch() {
                return false;
            }

            @Override
            public boolean isRegExSearch() {
                return false;
            }

            @Override
            public FileTextSearchScope getScope() {
                IResource[] scope = new IResource[] { directory };
                // Searches every file whose name matches *.* under the folder, leaving out derived
                // resources.
                return FileTextSearchScope.newSearchScope(scope, new String[] { "*.*" }, false);
            }
        });
    }

    @Override
    public void run() {
        // The scope is the folder containing the edited file, the same one NavigationHandler uses
        // for its reference search.
        IResource directory = NavigationHandler.getResource(javascriptEditor).getParent();


        ISelectionProvider selectionProvider = javascriptEditor.getSelectionProvider();
        String selection = ((ITextSelection) selectionProvider.getSelection()).getText();

        searchForComponent(selection, directory);
    }
}
