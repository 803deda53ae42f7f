/*
 * Collects the string identifiers this plugin uses to refer to its views, editors, activity,
 * keyboard scheme and markup content type, plus a job label, so those IDs are written in one
 * place.
 */
package mega;

/**
 * Constants for UI
 */
public final class MegaUI {
	public static final String LIGHTNING_EXPLORER = "mega.lightning.explorer";
	public static final String LIGHTNING_DOC = "mega.LightningDocView";
	public static final String MEGA_CMP_EDITOR = "mega.ui.editors.AuraMultipageEditor";
	public static final String MEGA_JS_EDITOR = "mega.ui.editors.JavascriptEditor";
	public static final String AURA_ASSIST_ACTIVITY = "mega.activity";
	public static final String SFDC_PROJECT_WATCHER = "SFDC Project Watcher";
	public static final String MEGA_LIGHTNING_KEYBOARD_SCHEME = "mega.lightning.keyboardScheme";
	/**
	 * These two refer to Eclipse Web Tools (WST) identifiers for the JavaScript and CSS editors
	 * rather than this plugin's own.
	 */
	public static final String JSDT_EDITOR = "org.eclipse.wst.jsdt.ui.CompilationUnitEditor";
	public static final String CSS_EDITOR = "org.eclipse.wst.css.core.csssource.source";
	public static final String MEGA_MARKUP_CONTENT_TYPE = "mega.componentType";
}
