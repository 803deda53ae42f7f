/*
 * Records a place in an AuraMultipageEditor for the workbench navigation history. It holds the
 * current tab's file, a text made of the editor title, "#" and the tab text, and the selection as
 * a Position registered on that tab's document so that edits shift it. The first registration on a
 * document adds the position category and a shared DefaultPositionUpdater, and they are removed
 * when the last position goes. fSavedPosition is a copy taken while the editor is not dirty, and
 * it is the only range that saveState writes. restoreLocation switches to the file's tab and
 * reveals the live position, while dispose and releaseState unregister it.
 */
package mega.ui.editors;

import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.NavigationLocation;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/*
 * One location in a navigation history.
 */
public class AuraEditorNavigationLocation extends NavigationLocation {
	/**
	 * Memento keys: x holds the offset and y the length.
	 */
	private static final String TAG_X = "x";
	private static final String TAG_Y = "y";
	private static final String TAG_INFO = "info";
	private static final String TAG_FILE = "f";
	private static final String TAG_TEXT = "t";

	private static final String INFO_DELETED = "deleted";
	private static final String INFO_NOT_DELETED = "not_deleted";

	/**
	 * The suffix is the hash code of this Class object.
	 */
	private static final String CATEGORY = "__navigation_aura_" + AuraEditorNavigationLocation.class.hashCode();

	/**
	 * The same updater instance is added and removed on every document, so removePositionUpdater
	 * finds the one that was added.
	 */
	private static final IPositionUpdater fgPositionUpdater = new DefaultPositionUpdater(CATEGORY);

	private IFile fFile;

	private String fText;

	/**
	 * Live range shifted by the updater; it is null when no selection was recorded or after the
	 * position is handed to another location in mergeInto.
	 */
	private Position fPosition;

	private IDocument fDocument;

	/**
	 * Copy of fPosition taken only while the editor was clean; while it is null, saveState writes
	 * nothing.
	 */
	private Position fSavedPosition;

	private AuraMultipageEditor fEditor;

	/**
	 * With initialize false, every field except fEditor stays null until restoreState or update
	 * fills it.
	 */
	public AuraEditorNavigationLocation(AuraMultipageEditor mpEditor, boolean initialize) {
		super(mpEditor);
		fEditor = mpEditor;

		if (initialize) {
			{
				IEditorInput editorInput = fEditor.getEditorInput();
				// If the input is not a MultiInput, fFile stays null and restoreLocation does
				// nothing.
				if (editorInput instanceof MultiInput) {
					MultiInput mi = (MultiInput) editorInput;
					fFile = mi.getFile();
				}
			}

			/*
			 * Set the title
			 */
			fText = fEditor.getTitle() + "#" + fEditor.getCurrentTabText();

			/*
			 * Set the text selection if its open (can be null if the editor is closed).
			 */
			ITextEditor part = fEditor.getCurrentEditor();

			ISelection s = part.getSelectionProvider().getSelection();
			// An empty selection leaves only the file and text set.
			if (s == null || s.isEmpty()) {
				return;
			}
			ITextSelection selection = (ITextSelection) s;

			IDocument document = getDocument(part);
			Position position = new Position(selection.getOffset(), selection.getLength());
			// The document and position are kept only if registration succeeds; otherwise both
			// fields stay null.
			if (installOnDocument(document, position)) {
				fDocument = document;
				fPosition = position;

				// While the editor is dirty, no saved copy is made.
				if (!part.isDirty()) {
					fSavedPosition = new Position(fPosition.offset, fPosition.length);
				}
			}	
		}
	}

	/**
	 * Installs the given document and position on the document and registers a position category for them to keep track of the document / position.
	 */
	private boolean installOnDocument(IDocument document, Position position) {
		if (document == null || position == null)
			return false;

		// The first registration on a document adds the category and the updater; later ones reuse
		// them.
		if (!document.containsPositionCategory(CATEGORY)) {
			document.addPositionCategory(CATEGORY);
			document.addPositionUpdater(fgPositionUpdater);
		}

		try {
			// addPosition throws BadLocationException when the range lies outside the document,
			// and then nothing is registered.
			document.addPosition(CATEGORY, position);
		} catch (BadLocationException x) {
			return false;
		} catch (BadPositionCategoryException x) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false for null arguments or a missing category. When the removal leaves the category
	 * empty, the category and updater are taken off too, restoring the document to how it was
	 * before the first install.
	 */
	private boolean uninstallFromDocument(IDocument document, Position position) {
		if (document == null || position == null)
			return false;
		try {
			document.removePosition(CATEGORY, position);
			Position[] category = document.getPositions(CATEGORY);
			if (category == null || category.length == 0) {
				document.removePositionCategory(CATEGORY);
				document.removePositionUpdater(fgPositionUpdater);
			}
			return true;
		} catch (BadPositionCategoryException x) {
			return false;
		}
	}

	/**
	 * The document comes from the text editor's own provider for its own input.
	 */
	private IDocument getDocument(ITextEditor part) {
		IDocumentProvider provider = part.getDocumentProvider();
		return provider.getDocument(part.getEditorInput());
	}

	@Override
	public String getText() {
		return fText;
	}

	@Override
	public void restoreState(IMemento memento) {
		String file = memento.getString(TAG_FILE);
		String text = memento.getString(TAG_TEXT);
		Integer offset = memento.getInteger(TAG_X);
		Integer length = memento.getInteger(TAG_Y);
		String deleted = memento.getString(TAG_INFO);

		// The file, text, offset and length are all required; if any is missing, the state is left
		// untouched. The deleted flag is optional.
		if (offset == null || length == null || file == null || text == null) {
			return;
		}

		// the file is saved by its workspace-relative full path
		fFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(file));
		fText = memento.getString(TAG_TEXT);

		// The position lives on the document of the file's tab; the part itself is the multi-page
		// editor.
		IEditorPart[] tabs = fEditor.findEditors(new FileEditorInput(fFile));
		// With no open text tab for the file, only the file and text are restored, so
		// restoreLocation just switches tabs.
		if (tabs.length == 0 || !(tabs[0] instanceof ITextEditor))
			return;
		ITextEditor part = (ITextEditor) tabs[0];
		fDocument = getDocument(part);

		Position p = new Position(offset, length);
		if (deleted != null) {
			// A position restored as deleted will not be revealed by restoreLocation.
			p.isDeleted = INFO_DELETED.equals(deleted);
		}
		if (installOnDocument(fDocument, p)) {
			fPosition = p;

			if (!part.isDirty()) {
				fSavedPosition = new Position(fPosition.offset, fPosition.length);
			}
		}
	}

	@Override
	public void saveState(IMemento memento) {
		// Without a clean copy the memento stays empty, and restoreState on it returns early.
		if (fSavedPosition != null) {
			// restoreState turns this path back into an IFile through the workspace root.
			memento.putString(TAG_FILE, fFile.getFullPath().toString());
			memento.putString(TAG_TEXT, fText);
			memento.putInteger(TAG_X, fSavedPosition.offset);
			memento.putInteger(TAG_Y, fSavedPosition.length);
			memento.putString(TAG_INFO, fSavedPosition.isDeleted ? INFO_DELETED : INFO_NOT_DELETED);
		}
	}

	@Override
	public void restoreLocation() {
		if (fFile == null)
			return;

		/*
		 * Switch the editor to the tab of that file
		 */
		fEditor.setActiveTab(fFile);

		// A missing or deleted position results in only the tab switch.
		if (fPosition != null && !fPosition.isDeleted) {
			ITextEditor currentEditor = fEditor.getCurrentEditor();
			currentEditor.selectAndReveal(fPosition.offset, fPosition.length);
			return;
		}
	}

	@Override
	public boolean mergeInto(INavigationLocation l) {
		if (!(l instanceof AuraEditorNavigationLocation))
			return false;

		AuraEditorNavigationLocation s = ((AuraEditorNavigationLocation) l);
		// The text includes the tab text, so locations on different tabs never merge.
		if (!s.getText().equals(getText()) || !Objects.equals(s.fFile, fFile))
			return false;

		// Without a live position, this location has nothing to add.
		if (fPosition == null || fPosition.isDeleted)
			return true;

		// The other location has no live position, so it drops its own and takes over this one's
		// document and positions. This location lets go of them, so disposing it after the merge
		// leaves the position registered.
		if (s.fPosition == null || s.fPosition.isDeleted) {
			// The other location's old position is unregistered before it takes over this one's.
			uninstallFromDocument(s.fDocument, s.fPosition);
			s.fDocument = fDocument;
			s.fPosition = fPosition;
			s.fSavedPosition = fSavedPosition;
			fDocument = null;
			fPosition = null;
			return true;
		}

		// The positions must be on the same document and overlap, touch end to end, or l must sit
		// at 0,0. Example: this one at offset 10 length 5 and l at 15 length 3 gives 10+5 == 15,
		// so they merge and l becomes 10,5; with l at 20 they do not merge.
		if (s.fDocument != fDocument || !(s.fPosition.overlapsWith(fPosition.offset, fPosition.length)
				|| fPosition.offset + fPosition.length == s.fPosition.offset
				|| s.fPosition.offset + s.fPosition.length == fPosition.offset || isZero(s.fPosition)))
			return false;

		// l takes this position's range, and its saved copy is left as it was.
		s.fPosition.offset = fPosition.offset;
		s.fPosition.length = fPosition.length;

		return true;
	}

	/**
	 * An empty range at offset 0 is treated like no selection, matching update's skip of 0,0
	 * selections.
	 */
	private boolean isZero(Position pos) {
		if (pos != null && pos.getLength() == 0 && pos.getOffset() == 0)
			return true;
		return false;
	}

	@Override
	public void update() {
		{
			IEditorInput editorInput = fEditor.getEditorInput();
			if (editorInput instanceof MultiInput) {
				MultiInput mi = (MultiInput) editorInput;
				fFile = mi.getFile();
			}
		}
		/*
		 * Set the title
		 */
		fText = fEditor.getTitle() + "#" + fEditor.getCurrentTabText();

		/*
		 * Set the text selection if its open (can be null if the editor is closed).
		 */
		ITextEditor part = fEditor.getCurrentEditor();

		// A null fPosition also returns here, so the writes below always have a position object.
		if (equalsLocationOf(part))
			return;

		if (part == null || part.getSelectionProvider() == null)
			return;

		ISelection s = part.getSelectionProvider().getSelection();

		if (s == null || s.isEmpty()) {
			return;
		}

		ITextSelection selection = (ITextSelection) s;
		// A 0,0 selection is not recorded.
		if (selection.getOffset() == 0 && selection.getLength() == 0) {
			return;
		}

		// The position moves to the document of the tab now shown, if that is another one.
		IDocument document = getDocument(part);
		if (document != fDocument) {
			// The position is unregistered from the old document before it moves.
			uninstallFromDocument(fDocument, fPosition);
		}
		// The same Position object is changed in place, so on an unchanged document the updater
		// keeps tracking it.
		fPosition.offset = selection.getOffset();
		fPosition.length = selection.getLength();
		fPosition.isDeleted = false;
		// fDocument changes only when registration on the new document succeeds.
		if (document != fDocument && installOnDocument(document, fPosition)) {
			fDocument = document;
		}

		if (!part.isDirty()) {
			fSavedPosition = new Position(fPosition.offset, fPosition.length);
		}
	}

	/*
	 * True if the position & selection is the same. Deleted positions are
	 * considered as no selection...
	 */
	private boolean equalsLocationOf(ITextEditor part) {
		// With no position, there is nothing to update.
		if (fPosition == null)
			return true;
		// A deleted position never counts as equal, so update rewrites it.
		if (fPosition.isDeleted)
			return false;
		if (part == null)
			return false;
		if (part.getSite() == null)
			return false;
		ISelectionProvider provider = part.getSite().getSelectionProvider();
		ISelection selection = provider.getSelection();

		if (selection instanceof ITextSelection) {
			ITextSelection textSelection = (ITextSelection) selection;
			// Equal means the same offset and length plus the same text. Example: a selection at 4
			// with length 3 reading "abc" equals the position when the document holds "abc" at 4
			// to 7.
			if (textSelection.getOffset() == fPosition.offset && textSelection.getLength() == fPosition.length) {
				String text = textSelection.getText();
				if (text != null) {
					try {
						// BadLocationException occurs when the stored range runs past the
						// document's end.
						return text.equals(fDocument.get(fPosition.offset, fPosition.length));
					} catch (BadLocationException e) {
						return false;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		// Unregisters from the document and drops the position references before the superclass
		// cleanup; fFile and fText are kept.
		uninstallFromDocument(fDocument, fPosition);
		fDocument = null;
		fPosition = null;
		fSavedPosition = null;

		super.dispose();
	}

	@Override
	public void releaseState() {
		// Same cleanup as dispose; restoreLocation afterwards can still switch to fFile's tab, but
		// it reveals no range.
		uninstallFromDocument(fDocument, fPosition);
		fDocument = null;
		fPosition = null;
		fSavedPosition = null;

		super.releaseState();
	}
}
