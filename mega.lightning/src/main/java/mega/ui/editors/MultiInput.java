/*
 * Editor input that stands for a whole bundle, holding its files as AuraEditorFile pages tied to
 * an AuraMultipageEditor. Both constructors feed init, which keeps only resources with an Aura
 * type and, unless some file has the lib extension, drops plain JS pages before sorting. The first
 * file in the list gives the name, icon, tooltip and the identity used by equals and hashCode,
 * while getFile and getAdapter follow the editor's active page. State is saved and restored
 * through MultiInputFactory.
 */
package mega.ui.editors;

import com.google.common.base.Objects;
import com.google.common.io.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mega.ui.images.AuraImages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public
class MultiInput
	implements IFileEditorInput, IPersistableElement {

	private final static String LIB = "lib";

	private AuraMultipageEditor editor;
	private List<AuraEditorFile> files;

	/**
	 * Page to show once the editor is set up; it is set only by setActiveAfterInit.
	 */
	private AuraEditorFile activeAfterInit;

	private String tooltip;

	public
	MultiInput( final AuraMultipageEditor editor, final IResource[] allSiblings ) {
		this.editor = editor;
		// The second argument is true only when no sibling has the lib extension, so JS pages are
		// removed from every non-library bundle.
		init( Arrays.stream( allSiblings ).map( resource -> AuraEditorFile.getAuraFileType( resource ) ),
			Arrays.stream( allSiblings ).allMatch( file -> !( LIB.equals( file.getFileExtension() ) ) ) );
	}

	public
	MultiInput( final List<IFile> files ) {
		init( files.stream().map( AuraEditorFile::getAuraFileType ),
			files.stream().allMatch( file -> !( LIB.equals( file.getFileExtension() ) ) ) );
	}

	private
	void init( final Stream<Optional<AuraEditorFile>> fileStream, boolean removeArbitraryJS ) {
		/*
		 * Filter out only the files associated with our types and sorts them into the order they should be displayed as pages in the editor tab
		 */
		Stream<AuraEditorFile> files = fileStream.filter( opt -> opt.isPresent() ).map( opt -> opt.get() );

		if ( removeArbitraryJS ) { // plain JS tabs are only kept for library bundles
			files = files.filter( file -> file.getType() != EditorTabType.JS );
		}

		// Collected into a mutable ArrayList because addFile and removeFile later change it in
		// place.
		this.files = files.sorted().collect( Collectors.toCollection( ArrayList::new ) );
	}

	public
	void setEditor( final AuraMultipageEditor editor ) {
		this.editor = editor;
	}

	public
	int addFile( AuraEditorFile file ) {
		EditorTabType newTab = file.getType();
		// Inserts before the first file with a strictly higher priority, so equal priorities go
		// after existing ones; adding Helper (4) to Markup 0, Controller 3, CSS 10 stops at CSS
		// and returns index 2.
		int index = files.size();
		for ( int i = 0; i < files.size(); i++ ) {
			EditorTabType existingType = files.get( i ).getType();
			if ( newTab.getPriority() < existingType.getPriority() ) {
				index = i;
				break;
			}
		}
		files.add( index, file );

		return index;
	}

	public
	void removeFile( int index ) {
		this.files.remove( index );
	}

	@SuppressWarnings( "rawtypes" )
	public
	Object getAdapter( Class adapter ) {
		// The check matches IFile and any supertype of it, such as IResource, and returns the file
		// of the active page.
		if ( adapter.isAssignableFrom( IFile.class ) ) {
			return getCurrentEditorFile();
		} else if ( IProject.class.isAssignableFrom( adapter ) ) {
			// Relies on the branch above returning an IFile.
			return ( (IFile) getAdapter( IFile.class ) ).getProject();
		}
		return null;
	}

	private
	IFile getCurrentEditorFile() {
		// The active page number indexes files directly, so pages and files must stay in the same
		// order; -1 means no active page and falls back to the first file.
		if ( ( editor != null ) && ( editor.getActivePage() > -1 ) ) {
			return files.get( editor.getActivePage() ).getFile();
		} else {
			return getPrimaryOrFirstFile();
		}
	}

	public
	boolean exists() {
		return true;
	}

	public
	ImageDescriptor getImageDescriptor() {
		IFile primaryOrFirstFile = getPrimaryOrFirstFile();
		ImageDescriptor icon = AuraImages.getFileIcon( primaryOrFirstFile );
		return icon == null ? AuraImages.DESC_COMPONENT_ICON : icon;
	}

	public
	String getName() {
		IFile primaryOrFirstFile = getPrimaryOrFirstFile();
		if ( primaryOrFirstFile == null ) {
			return "Unknown";
		}
		// The parent folder's name with any extension stripped serves as the bundle name.
		return Files.getNameWithoutExtension( primaryOrFirstFile.getParent().getName() );
	}

	public
	IPersistableElement getPersistable() {
		return this;
	}

	public
	String getToolTipText() {
		// Built once from the first file and cached; while there are no files an empty string is
		// returned and nothing is cached.
		if ( tooltip == null ) {
			IFile f = getPrimaryOrFirstFile();
			if ( f == null ) {
				return "";
			}
			String ns = f.getParent().getParent().getName();
			String n = f.getName();
			// Grandparent folder name, a colon, the file name, a dash, then the parent folder's
			// full path.
			tooltip = ns + ":" + n + " - " + f.getParent().getFullPath().toString();
		}
		return tooltip;
	}

	public
	IFile getPrimaryOrFirstFile() {
		List<AuraEditorFile> fs = getFiles();
		if ( !fs.isEmpty() ) {
			return fs.iterator().next().getFile();
		}
		return null;
	}

	public
	List<AuraEditorFile> getFiles() {
		return files;
	}

	public
	void saveState( IMemento memento ) {
		MultiInputFactory.saveState( memento, this );
	}

	public
	String getFactoryId() {
		return MultiInputFactory.getFactoryId();
	}

	@Override
	public
	boolean equals( Object obj ) {
		if ( obj instanceof MultiInput ) {
			MultiInput compare = (MultiInput) obj;
			// Equality depends only on the first files, whatever page is active in either input.
			return com.google.common.base.Objects.equal( //
				getPrimaryOrFirstFile(),
				compare.getPrimaryOrFirstFile() );
		} else {
			return super.equals( obj );
		}
	}

	@Override
	public
	int hashCode() {
		IFile f = getPrimaryOrFirstFile();
		return f != null ? f.hashCode() : super.hashCode();
	}

	public
	IStorage getStorage()
		throws CoreException {
		return getFile();
	}

	public
	IFile getFile() {
		/*
		 * This value is used in select/reveal in navigator and so should be the active editor page, not the primary.
		 */
		return getCurrentEditorFile();
	}

	public
	AuraEditorFile getActiveAfterInit() {
		return activeAfterInit;
	}

	public
	void setActiveAfterInit( final IFile setActiveAfterInit ) {
		// Calls get on the Optional, so a file with no Aura type throws NoSuchElementException.
		this.activeAfterInit = AuraEditorFile.getAuraFileType( setActiveAfterInit ).get();
	}

}
