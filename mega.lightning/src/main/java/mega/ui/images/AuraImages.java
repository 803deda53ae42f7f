/*
 * Maps Aura model elements and workspace files to icon descriptors and SWT images. Each icon is a
 * bundle-relative path constant, turned into an ImageDescriptor once, during static
 * initialization, by createDescriptor. getFileIcon picks a descriptor from a file's extension; for
 * event files it asks the AuraWorkspace index and defers to getComponentImageDescriptor. The
 * getXxxImage methods pass a descriptor to one lazily created ResourceManager shared by all
 * callers, which creates the SWT Image. Loading this class calls Activator.getDefault(), so the
 * plugin's activator must already be available at that point.
 */
package mega.ui.images;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import mega.Activator;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.model.EventType;
import mega.core.model.IAuraModelElement;
import mega.core.model.Type;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

/**
 * Static-only holder for icon paths, their descriptors and the lookup methods that pick one for a
 * model element or file.
 */
public class AuraImages {
	/**
	 * JS_METHOD and METHOD_TYPE_GLOBAL name the same image file, so both descriptors show the same
	 * picture.
	 */
	public final static String JS_METHOD = "icons/attributes/methpub_obj.png";
	public final static String ACCESS_TYPE_GLOBAL = "icons/attributes/field_public_obj.png";
	public final static String ACCESS_TYPE_PUBLIC = "icons/attributes/field_default_obj.png";
	public final static String ACCESS_TYPE_PRIVATE = "icons/attributes/field_private_obj.png";
	public final static String ACCESS_TYPE_PROTECTED = "icons/attributes/field_protected_obj.png";
	public final static String METHOD_TYPE_GLOBAL = "icons/attributes/methpub_obj.png";
	public final static String METHOD_TYPE_PUBLIC = "icons/attributes/methdef_obj.png";
	public final static String METHOD_TYPE_PRIVATE = "icons/attributes/methpri_obj.png";
	public final static String METHOD_TYPE_PROTECTED = "icons/attributes/methpro_obj.png";
	/**
	 * The obj icons mark elements in trees and outlines, while the FILE_ group below is their
	 * file-level counterpart used by getComponentFileImageDescriptor.
	 */
	public final static String APP_ICON = "icons/obj/obj_app.png";
	public final static String COMPONENT_ICON = "icons/obj/obj_cmp.png";
	public final static String EVENT_ICON = "icons/obj/obj_evt.png";
	public final static String EVENT_APP_ICON = "icons/obj/obj_evt_app.png";
	public final static String EVENT_HANDLES_ICON = "icons/obj/obj_evt_handles.png";
	public final static String EVENT_FIRES_ICON = "icons/obj/obj_evt_fires.png";
	public final static String LIBRARY_ICON = "icons/obj/obj_lib.png";
	public final static String IMPORT_ICON = "icons/obj/obj_import.png";
	public final static String INTERFACE_ICON = "icons/obj/obj_int.png";
	public final static String NAMESPACE_ICON = "icons/obj/obj_namespace.png";
	public final static String REFERENCES = "icons/obj/obj_references.png";
	public final static String FILE_APP_ICON = "icons/file/file_app.png";
	public final static String FILE_COMPONENT_ICON = "icons/file/file_cmp.png";
	public final static String FILE_EVENT_ICON = "icons/file/file_evt.png";
	public final static String FILE_EVENT_APP_ICON = "icons/file/file_evt_app.png";
	public final static String FILE_LIBRARY_ICON = "icons/file/file_lib.png";
	public final static String FILE_INTERFACE_ICON = "icons/file/file_int.png";
	public final static String CSS_FILE_ICON = "icons/file/file_css.png";
	public final static String JS_FILE = "icons/file/file_js.png";
	public final static String ICONS_ICON_RESET_PNG = "icons/views_menus/icon_reset.png";
	public final static String ICONS_CONTEXT_PNG = "icons/views_menus/context.png";
	public final static String FEEDBACK_ICON = "icons/views_menus/feedback.png";
	public final static String OPEN_COMPONENT_DIALOG = "icons/views_menus/opentype_lightning.png";
	public final static String SYNC_BROKEN_GIF = "icons/views_menus/sync_broken.png";
	public final static String SYNCED_GIF = "icons/views_menus/synced.png";
	public final static String ICONS_OVERLAYS_REQUIRED = "icons/overlays/required.png";
	public final static String ICONS_OVERLAYS_ALPHA = "icons/overlays/alpha.png";
	public final static String ICONS_OVERLAYS_BETA = "icons/overlays/beta.png";
	public final static String ICONS_OVERLAYS_GA = "icons/overlays/ga.png";
	public final static String ICONS_OVERLAYS_DEPRECATED = "icons/overlays/deprecated.png";
	public final static String ICONS_OVERLAYS_ENTRY = "icons/overlays/entry_ovr.png";
	public final static String ICONS_OVERLAYS_EXIT = "icons/overlays/exit_ovr.png";
	public final static String ICONS_OVERLAYS_LIGHTNING_PROJECT ="icons/overlays/lightning_project_ovr.png";
	public final static String ICONS_UNDERLAYS_LIGHTNING_PROJECT ="icons/overlays/lightning_project_udr.png";
	public final static String ICONS_OVERLAYS_GLOBAL = "icons/overlays/global_access_overlay.png";
	public final static String ICONS_OVERLAYS_EVENT_APP = "icons/overlays/app_event_ovr.png";
	public final static String EXPAND_ALL = "icons/views_menus/expandall.png";

	/**
	 * Set on the first getManager call and then reused, so every image made here is held by this
	 * one manager.
	 */
	private static ResourceManager manager;
	/**
	 * Read by createDescriptor at class initialization, when all the DESC_ fields are built, so
	 * changing it later affects only descriptors created afterwards.
	 */
	private static boolean useTempFolder = false;

	/**
	 * createImageWithDefault falls back to the JFace default image when the descriptor cannot
	 * produce one.
	 */
	public static Image getImage(ImageDescriptor desc) {
		return getManager().createImageWithDefault(desc);
	}

	/**
	 * The local manager is a child of the global JFace registry, so the images it creates are
	 * tracked by this manager rather than by the global one.
	 */
	public static ResourceManager getManager() {
		if (manager == null) {
			manager = new LocalResourceManager(JFaceResources.getResources());
		}
		return manager;
	}

	/**
	 * The name is a path inside the bundle, for example "icons/file/file_js.png", or under
	 * /tmp/megaicons when useTempFolder is set.
	 */
	public static ImageDescriptor createDescriptor(String name) {
		URL url = null;
		if (useTempFolder) {
			File folder = new File("/tmp/megaicons");
			File file = new File(folder, name);
			try {
				// A MalformedURLException is swallowed here and leaves url null.
				url = file.toURI().toURL();
			} catch (MalformedURLException e) {
			}
		} else {
			// OSGi getEntry returns null when the bundle has no entry at that path.
			url = Activator.getDefault().getBundle().getEntry(name);
		}
		// createFromURL with a null URL yields the JFace missing-image descriptor, so a missing
		// icon does not throw here.
		return ImageDescriptor.createFromURL(url);
	}

	/**
	 * Static fields initialize in textual order, so these calls run after useTempFolder is set and
	 * read its value at that moment.
	 */
	public static final ImageDescriptor DESC_CSS_FILE_ICON = createDescriptor(CSS_FILE_ICON);
	public static final ImageDescriptor DESC_NAMESPACE_ICON = createDescriptor(NAMESPACE_ICON);
	public static final ImageDescriptor DESC_JS_FILE = createDescriptor(JS_FILE);
	public static final ImageDescriptor DESC_JS_METHOD = createDescriptor(JS_METHOD);
	public static final ImageDescriptor DESC_ACCESS_TYPE_GLOBAL = createDescriptor(ACCESS_TYPE_GLOBAL);
	public static final ImageDescriptor DESC_ACCESS_TYPE_PUBLIC = createDescriptor(ACCESS_TYPE_PUBLIC);
	public static final ImageDescriptor DESC_ACCESS_TYPE_PRIVATE = createDescriptor(ACCESS_TYPE_PRIVATE);
	public static final ImageDescriptor DESC_ACCESS_TYPE_PROTECTED = createDescriptor(ACCESS_TYPE_PROTECTED);
	public static final ImageDescriptor DESC_METHOD_TYPE_GLOBAL = createDescriptor(METHOD_TYPE_GLOBAL);
	public static final ImageDescriptor DESC_METHOD_TYPE_PUBLIC = createDescriptor(METHOD_TYPE_PUBLIC);
	public static final ImageDescriptor DESC_METHOD_TYPE_PRIVATE = createDescriptor(METHOD_TYPE_PRIVATE);
	public static final ImageDescriptor DESC_METHOD_TYPE_PROTECTED = createDescriptor(METHOD_TYPE_PROTECTED);
	public static final ImageDescriptor DESC_REFERENCES = createDescriptor(REFERENCES);
	public static final ImageDescriptor DESC_APP_ICON = createDescriptor(APP_ICON);
	/**
	 * DESC_CLASS_ICON and DESC_COMPONENT_ICON are two separate descriptors for the same path, as
	 * are DESC_FILE_CLASS_ICON and DESC_FILE_COMPONENT_ICON.
	 */
	public static final ImageDescriptor DESC_CLASS_ICON = createDescriptor(COMPONENT_ICON);
	public static final ImageDescriptor DESC_EVENT_ICON = createDescriptor(EVENT_ICON);
	public static final ImageDescriptor DESC_EVENT_FIRES_ICON = createDescriptor(EVENT_FIRES_ICON);
	public static final ImageDescriptor DESC_EVENT_HANDLES_ICON = createDescriptor(EVENT_HANDLES_ICON);
	public static final ImageDescriptor DESC_EVENT_APP_ICON = createDescriptor(EVENT_APP_ICON);
	public static final ImageDescriptor DESC_LIBRARY_ICON = createDescriptor(LIBRARY_ICON);
	public static final ImageDescriptor DESC_IMPORT_ICON = createDescriptor(IMPORT_ICON);
	public static final ImageDescriptor DESC_INTERFACE_ICON = createDescriptor(INTERFACE_ICON);
	public static final ImageDescriptor DESC_FILE_APP_ICON = createDescriptor(FILE_APP_ICON);
	public static final ImageDescriptor DESC_FILE_CLASS_ICON = createDescriptor(FILE_COMPONENT_ICON);
	public static final ImageDescriptor DESC_FILE_EVENT_ICON = createDescriptor(FILE_EVENT_ICON);
	public static final ImageDescriptor DESC_FILE_EVENT_APP_ICON = createDescriptor(FILE_EVENT_APP_ICON);
	public static final ImageDescriptor DESC_FILE_LIBRARY_ICON = createDescriptor(FILE_LIBRARY_ICON);
	public static final ImageDescriptor DESC_FILE_INTERFACE_ICON = createDescriptor(FILE_INTERFACE_ICON);
	public static final ImageDescriptor DESC_RESET_NAVIGATOR_ICON = createDescriptor(ICONS_ICON_RESET_PNG);
	public static final ImageDescriptor DESC_CONTEXT_MODE_ICON = createDescriptor(ICONS_CONTEXT_PNG);
	public static final ImageDescriptor DESC_ICONS_OVERLAYS_REQUIRED = createDescriptor(ICONS_OVERLAYS_REQUIRED);
	public static final ImageDescriptor DESC_ICONS_OVERLAYS_ALPHA = createDescriptor(ICONS_OVERLAYS_ALPHA);
	public static final ImageDescriptor DESC_ICONS_OVERLAYS_BETA = createDescriptor(ICONS_OVERLAYS_BETA);
	public static final ImageDescriptor DESC_ICONS_OVERLAYS_GA = createDescriptor(ICONS_OVERLAYS_GA);
	public static final ImageDescriptor DESC_ICONS_OVERLAYS_DEPRECATED = createDescriptor(ICONS_OVERLAYS_DEPRECATED);
	public static final ImageDescriptor DESC_ICONS_OVERLAYS_ENTRY = createDescriptor(ICONS_OVERLAYS_ENTRY);
	public static final ImageDescriptor DESC_ICONS_OVERLAYS_EXIT = createDescriptor(ICONS_OVERLAYS_EXIT);
	public static final ImageDescriptor DESC_ICONS_OVERLAYS_LIGHTNING_PROJECT = createDescriptor(ICONS_OVERLAYS_LIGHTNING_PROJECT);
	public static final ImageDescriptor DESC_ICONS_UNDERLAYS_LIGHTNING_PROJECT = createDescriptor(ICONS_UNDERLAYS_LIGHTNING_PROJECT);
	/**
	 * These two are not final, so other code can reassign them, and each reader sees whichever
	 * descriptor is current.
	 */
	public static  ImageDescriptor DESC_ICONS_OVERLAYS_GLOBAL = createDescriptor(ICONS_OVERLAYS_GLOBAL);
	public static  ImageDescriptor DESC_ICONS_OVERLAYS_EVENT_APP = createDescriptor(ICONS_OVERLAYS_EVENT_APP);
	public static final ImageDescriptor DESC_ICONS_FEEDBACK = createDescriptor(FEEDBACK_ICON);
	public static final ImageDescriptor DESC_OPEN_COMPONENT_DIALOG = createDescriptor(OPEN_COMPONENT_DIALOG);
	public static final ImageDescriptor DESC_SYNC_BROKEN_GIF = createDescriptor(SYNC_BROKEN_GIF);
	public static final ImageDescriptor DESC_SYNCED_GIF = createDescriptor(SYNCED_GIF);
	public static final ImageDescriptor DESC_FILE_COMPONENT_ICON = createDescriptor(FILE_COMPONENT_ICON);
	public static final ImageDescriptor DESC_COMPONENT_ICON = createDescriptor(COMPONENT_ICON);
	public static final ImageDescriptor DESC_EXPAND_ALL = createDescriptor(EXPAND_ALL);
	/**
	 * This path is written inline, with no matching string constant above.
	 */
	public static final ImageDescriptor DESC_COMPLETION_LIGHTNING = createDescriptor("icons/editors_wizards/completion_lightning.png");

	/**
	 * Returns the element-style icon, not the FILE_ icon, for a file. The extension check is
	 * case-sensitive, and a file with no extension fails every equals test. For example,
	 * "button.cmp" gives DESC_COMPONENT_ICON, "Button.CMP" falls through to null, and a null file
	 * also gives null.
	 */
	public static ImageDescriptor getFileIcon(IFile iFile) {
		if (iFile != null) {
			String extension = iFile.getFileExtension();
			if ("cmp".equals(extension)) {
				return DESC_COMPONENT_ICON;
			} else if ("app".equals(extension)) {
				return DESC_APP_ICON;
			} else if ("intf".equals(extension)) {
				return DESC_INTERFACE_ICON;
			} else if ("lib".equals(extension)) {
				return DESC_LIBRARY_ICON;
			} else if ("evt".equals(extension)) {
				// The index is searched by full workspace path, so an indexed application event
				// can show DESC_EVENT_APP_ICON. The cast requires the indexed element to be an
				// AuraElement.
				IAuraModelElement element = AuraWorkspace.get().findElementByPath(iFile.getFullPath().toString());
				if (element != null) {
					// This may return null when the indexed element's type is null or not handled
					// by the switch.
					return getComponentImageDescriptor((AuraElement) element);
				}
				// Used only when the index has no element at this path.
				return DESC_EVENT_ICON;
			} else if ("js".equals(extension)) {
				return AuraImages.DESC_JS_FILE;
			} else if ("css".equals(extension)) {
				return AuraImages.DESC_CSS_FILE_ICON;
			}
		}
		return null;
	}

	/**
	 * The descriptor may be null for an unknown element, and getImage then falls back to the
	 * manager's default image.
	 */
	public static Image getComponentImage(AuraElement element) {
		return getImage(getComponentImageDescriptor(element));
	}

	/**
	 * Returns null for a null element, a null type or a type the switch does not list. Only EVENT
	 * looks further, at the event kind.
	 */
	public static ImageDescriptor getComponentImageDescriptor(AuraElement element) {
		if (element == null) {
			return null;
		}
		Type type = element.getType();
		if (type == null) {
			return null;
		}
		switch (type) {
		case APP:
			return DESC_APP_ICON;
		case COMPONENT:
			return DESC_COMPONENT_ICON;
		case EVENT:{
			// Only EventType.APPLICATION gets the application-event icon. Any other event kind,
			// including a null one, gets the plain event icon.
			if (element.getEtype() == EventType.APPLICATION){
				return DESC_EVENT_APP_ICON;
			}
			return DESC_EVENT_ICON;
		}
		case INTERFACE:
			return DESC_INTERFACE_ICON;
		case LIBRARY:
			return DESC_LIBRARY_ICON;
		// Any other Type constant has no icon here and gives null.
		default:
			return null;
		}
	}

	public static Image getComponentFileImage(AuraElement element) {
		return getImage(getComponentFileImageDescriptor(element));
	}

	/**
	 * Follows the same branches as getComponentImageDescriptor but returns the FILE_ descriptors.
	 * For example, an EVENT element with etype APPLICATION gives DESC_FILE_EVENT_APP_ICON.
	 */
	public static ImageDescriptor getComponentFileImageDescriptor(AuraElement element) {
		if (element == null || element.getType() == null) {
			return null;
		}
		switch (element.getType()) {
		case APP:
			return DESC_FILE_APP_ICON;
		case COMPONENT:
			return DESC_FILE_COMPONENT_ICON;
		case EVENT:{
			if (element.getEtype() == EventType.APPLICATION){
				return DESC_FILE_EVENT_APP_ICON;
			}
			return DESC_FILE_EVENT_ICON;
		}
		case INTERFACE:
			return DESC_FILE_INTERFACE_ICON;
		case LIBRARY:
			return DESC_FILE_LIBRARY_ICON;
		// Unlisted types again give null, which getComponentFileImage passes on to getImage.
		default:
			return null;
		}
	}

}
