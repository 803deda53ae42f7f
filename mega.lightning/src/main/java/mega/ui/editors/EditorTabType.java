/*
 * Lists the kinds of tab a bundle editor can show, each with a sort priority, the file extensions
 * it applies to, and an optional display name that falls back to the constant's own name.
 */
package mega.ui.editors;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.Set;

public
enum EditorTabType
	implements Comparable<EditorTabType> {

	/**
	 * Markup takes every comma-separated extension in the string as one set.
	 */
	Markup( 0, Sets.newHashSet( Splitter.on( ',' ).split( "cmp,app,intf,evt,lib,flexipage,tokens" ) ) ),
	DESIGN( 1, "Design", Sets.newHashSet( "design" ) ),
	Controller( 3, Sets.newHashSet( "js" ) ),
	Helper( 4, Sets.newHashSet( "js" ) ),
	Renderer( 5, Sets.newHashSet( "js" ) ), // renderer
	Provider( 6, Sets.newHashSet( "js" ) ), // provider
	Model( 7, Sets.newHashSet( "js" ) ),
	Test( 8, Sets.newHashSet( "js" ) ),
	JS( 9, Sets.newHashSet( "js" ) ),
	/**
	 * Flavors is declared before CSS but has the higher priority 11, so addFile places it after
	 * CSS.
	 */
	Flavors( 11, Sets.newHashSet( "css" ) ),
	CSS( 10, Sets.newHashSet( "css" ) ),
	AURADOC( 12, "Doc", Sets.newHashSet( "auradoc" ) ),
	;

	private int priority;
	private Set<String> extensions;
	private String displayName;

	private
	EditorTabType( final int priority, final String displayName, final Set<String> extensions ) {
		this.priority = priority;
		this.displayName = displayName;
		this.extensions = extensions;
	}

	private
	EditorTabType( final int priority, final Set<String> extensions ) {
		this( priority, null, extensions );
	}

	public
	int getPriority() {
		return priority;
	}

	public
	Set<String> getExtensions() {
		return extensions;
	}

	public
	String getName() {
		// For example, DESIGN gives "Design" while Controller gives "Controller".
		return displayName == null ? toString() : displayName;
	}

}
