/*
 * Reports that an open editor already covers an input when that editor is an AuraMultipageEditor
 * whose findEditors returns at least one page for it.
 */
package mega.ui.editors;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;

public
class EditorMatching
	implements IEditorMatchingStrategy {

	public
	boolean matches( IEditorReference editorRef, IEditorInput input ) {
		// Passing true restores the editor if needed, so its pages can be searched.
		IEditorPart editor = editorRef.getEditor( true );
		if ( editor instanceof AuraMultipageEditor ) {
			if ( ((AuraMultipageEditor) editor).findEditors( input ).length > 0 ) {
				return true;
			}
		}
		return false;
	}

}
