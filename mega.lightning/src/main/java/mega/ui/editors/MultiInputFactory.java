/*
 * Writes a MultiInput into a memento and rebuilds one from it, so bundle editors can be restored.
 * saveState stores each page file's full path under "paths", escaping percent and then comma, plus
 * the active page's file under "primary". createElement splits on commas, unescapes each path,
 * builds the input from those files and marks the primary file as the page to activate.
 */
package mega.ui.editors;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public
class MultiInputFactory
	implements IElementFactory {

	private static final String ID_FACTORY = "mega.ui.editors.MultiInputFactory";
	private static final String TAG_PATH = "paths";

	public
	MultiInputFactory() {
		super();
	}

	public
	IAdaptable createElement( IMemento memento ) {
		String fileName = memento.getString( TAG_PATH );
		if ( fileName == null ) {
			return null;
		}

		// Full workspace paths separated by commas, in the form saveState joins them; a comma or
		// percent sign inside a path was written as %2C or %25.
		List<String> names = Splitter.on( ',' ).splitToList( fileName );
		List<IFile> files = Lists.newArrayList();
		for ( String n : names ) {
			// Unescaping %2C before %25 reverses the save order: x%,y is saved as x%25%2Cy and
			// read back as x%25,y, then x%,y.
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile( new Path( n.replace( "%2C", "," ).replace( "%25", "%" ) ) );
			files.add( file );
		}
		// The primary file must have an Aura type, because setActiveAfterInit throws otherwise.
		IFile primary = ResourcesPlugin.getWorkspace().getRoot().getFile( new Path( memento.getString( "primary" ) ) );

		MultiInput i = new MultiInput( files );
		i.setActiveAfterInit( primary );
		return i;
	}

	public static
	String getFactoryId() {
		return ID_FACTORY;
	}

	public static
	void saveState( IMemento memento, MultiInput multiInput ) {
		String paths = Joiner.on( ',' ).join( Iterables.transform( multiInput.getFiles(), new Function<AuraEditorFile, String>() {

			public
			String apply( final AuraEditorFile file ) {
				// Percent is escaped first so that the %2C written for a comma is not escaped
				// again.
				return file.getFile().getFullPath().toString().replace( "%", "%25" ).replace( ",", "%2C" );
			}
		} ) );

		memento.putString( TAG_PATH, paths );
		// Primary is the active page's file, through getAdapter, not the first file.
		memento.putString( "primary", ( (IFile) multiInput.getAdapter( IFile.class ) ).getFullPath().toString() );
	}
}
