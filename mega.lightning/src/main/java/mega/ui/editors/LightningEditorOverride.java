package mega.ui.editors;

import mega.core.errorhandling.SFDCStatus;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IEditorAssociationOverride;

/**
 * A global override for the Lightning bundle file. Ensures that files open in aura editor wherever possible (not just in workspace navigator).
 */
public
class LightningEditorOverride
	implements IEditorAssociationOverride {

	/**
	 * Descriptors are looked up in the editor registry on first use and cached. A null result is
	 * looked up again on the next call.
	 */
	private IEditorDescriptor multipageEditor;
	private IEditorDescriptor jsEditor;
	private IEditorDescriptor xmlEditor;

	public
	LightningEditorOverride() {}

	/**
	 * The descriptor list is passed through unchanged; only the default editor is rerouted.
	 */
	public
	IEditorDescriptor[] overrideEditors( final IEditorInput editorInput, final IContentType contentType, final IEditorDescriptor[] editorDescriptors ) {
		return editorDescriptors;
	}

	public
	IEditorDescriptor[] overrideEditors( final String fileName, final IContentType contentType, final IEditorDescriptor[] editorDescriptors ) {
		return editorDescriptors;
	}

	/**
	 * Modifies the default behavior for specific file extensions. Reroutes to our multi-page editor
	 */
	public
	IEditorDescriptor overrideDefaultEditor( final IEditorInput editorInput, final IContentType contentType, final IEditorDescriptor editorDescriptor ) {
		// Without both a descriptor and a content type, the platform's choice is kept.
		if ( ( editorDescriptor == null ) || ( contentType == null ) ) {
			return editorDescriptor;
		}

		/*
		 * Application content type opens in the XML editor when it is available.
		 */
		if ( "com.salesforce.ide.core.contentType.application".equals( contentType.getId() ) ) {
			// Falls back to the platform's choice when no XML editor is registered.
			IEditorDescriptor xmlEditor = getXmlEditor();
			return xmlEditor != null ? xmlEditor : editorDescriptor;

		} else if ( "org.eclipse.wst.jsdt.ui.CompilationUnitEditor".equals( editorDescriptor.getId() ) ) {
			/*
			 * Anonymous JS editor ... it likes to steal from us
			 */
			return getOverride( editorInput, getJsEditor() );

		} else if ( "org.eclipse.wst.css.core.csssource.source".equals( editorDescriptor.getId() ) ) {
			/*
			 * CSS Editor = only opens .css files
			 */
			return getOverride( editorInput, editorDescriptor );
		}

		return editorDescriptor;
	}

	public
	IEditorDescriptor overrideDefaultEditor( final String fileName, final IContentType contentType, final IEditorDescriptor editorDescriptor ) {
		/*
		 * We only get filename here and not files, so not that useful.
		 */
		return editorDescriptor;
	}

	/**
	 * Works out the file name and its parent folder name from a workspace file, a storage or a
	 * path input. It returns defaultDescriptor when the name maps to no Aura type.
	 */
	private
	IEditorDescriptor getOverride( final IEditorInput input, final IEditorDescriptor defaultDescriptor ) {
		IPath fullPath = null;
		String name = null;
		String parentName = null;
		IFile file = null;
		// Only workspace files set file, so the module JS check below applies to them alone.
		if ( input instanceof IFileEditorInput ) {
			IFileEditorInput fileInput = (IFileEditorInput) input;
			file = fileInput.getFile();
			name = file.getName();
			parentName = file.getParent().getName();
		} else {
			if ( input instanceof IStorageEditorInput ) {
				// A failing storage lookup is ignored, and the path input is tried next.
				try {
					IStorageEditorInput in = (IStorageEditorInput) input;
					IStorage storage = in.getStorage();
					fullPath = storage.getFullPath();
					name = storage.getName();
				} catch ( Exception e ) {
				}
			}

			if ( ( fullPath == null ) && ( input instanceof IPathEditorInput ) ) {
				fullPath = ( (IPathEditorInput) input ).getPath();
			}

			if ( fullPath != null ) {
				if ( name == null ) {
					name = fullPath.lastSegment();
				}

				if ( parentName == null ) {
					// Parent folder name, e.g. "/ns/myCmp/myCmpController.js" gives "myCmp".
					parentName = fullPath.removeLastSegments( 1 ).removeTrailingSeparator().lastSegment();
				}
			}
		}

		/*
		 * Module JS case
		 */
		if ( ( file != null ) && !name.startsWith( parentName ) ) {
			// Bundle files start with their folder name. A file such as "utils.js" in folder
			// "myLib" does not, and opens in the multipage editor only when "myLib.lib" sits
			// beside it.
			if ( "js".equals( file.getFileExtension() ) ) {
				/*
				 * It may have a .lib file beside it
				 */
				IFile libraryFile = file.getParent().getFile( new Path( parentName + ".lib" ) );
				if ( libraryFile.exists() ) {
					return getMultipageEditor();
				} else {
					SFDCStatus.info( "Aura parent name: '" + parentName + "' did not match its child: '" + name + "'" );
				}
			}

			/*
			 * Native editor for unknown (probably strange module js cases)
			 */
			return defaultDescriptor;
		}

		/*
		 * We have overridden EVERY earlier editor, so now we select the correct one!
		 */
		final EditorTabType auraFileType = AuraEditorFile.getAuraFileType( name );
		if ( auraFileType != null ) {
			// Plain JS files open in the standalone JS editor; every other Aura type opens in the
			// multipage editor.
			if ( auraFileType == EditorTabType.JS ) {
				/*
				 * Default JS editor
				 */
				return getJsEditor();
			} else {
				/*
				 * Regular aura editor
				 */
				return getMultipageEditor();
			}
		}

		return defaultDescriptor;
	}

	private
	IEditorDescriptor getMultipageEditor() {
		if ( this.multipageEditor == null ) {
			final IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
			this.multipageEditor = editorRegistry.findEditor( "mega.ui.editors.AuraMultipageEditor" );
		}
		return this.multipageEditor;
	}

	private
	IEditorDescriptor getJsEditor() {
		if ( this.jsEditor == null ) {
			final IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
			this.jsEditor = editorRegistry.findEditor( "mega.ui.editors.JavascriptEditor" );
		}
		return this.jsEditor;
	}

	private
	IEditorDescriptor getXmlEditor() {
		if ( this.xmlEditor == null ) {
			final IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
			this.xmlEditor = editorRegistry.findEditor( "org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart" );
		}
		return this.xmlEditor;
	}

}
