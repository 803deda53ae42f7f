/*
 * Classifies a component bundle file by its name and extension into an EditorTabType, and pairs an
 * IFile with that type. Markup extensions map to Markup; js and css files whose name ends in one
 * of the listed capitalised words map to the type of that word; any other js, css, design or
 * auradoc file maps to its upper-cased extension; everything else gets no type. Instances sort by
 * type priority and then by file name, while equality and hash depend only on the file.
 */
package mega.ui.editors;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.util.HashSet;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

public class AuraEditorFile implements Comparable<AuraEditorFile> {
	private static final HashSet<String> markupTypes = Sets.newHashSet(Splitter.on(',').split("cmp,app,intf,evt,lib,flexipage,tokens"));

	private static final HashSet<String> nameTypes = Sets.newHashSet(Splitter.on(',').split("js,css"));

	private static final HashSet<String> extensionMatchTypes = Sets.newHashSet(Splitter.on(',').split("js,css,design,auradoc"));

	/**
	 * Each word is also used as an EditorTabType constant name through valueOf.
	 */
	private static final HashSet<String> namesToMatch = Sets
			.newHashSet(new String[] { "Controller", "Helper", "Renderer", "Provider", "Model", "Test", "Flavors" });

	private static final HashSet<String> primaryTypes = Sets
			.newHashSet(Splitter.on(',').split("cmp,app,intf,evt,lib"));

	/**
	 * Same set object as extensionMatchTypes, so both always hold the same extensions.
	 */
	private static final HashSet<String> nonPrimaryTypes = extensionMatchTypes;

	private IFile file;

	private EditorTabType type;
	
	public AuraEditorFile(IFile file, EditorTabType type) {
		this.file = file;
		this.type = type;
	}

	public IFile getFile() {
		return file;
	}

	public String getName() {
		return file.getName();
	}

	public String getTabDisplayName() {
		return type.getName();
	}

	public EditorTabType getType() {
		return type;
	}

	/**
	 * The check is null-safe and case-sensitive: "CMP" is not primary, because getAuraFileType
	 * lower-cases extensions but this method does not.
	 */
	public static boolean isPrimaryType(String fileExtension) {
		if(fileExtension != null && primaryTypes.contains(fileExtension)) {
			return true;
		}
		return false;
	}

	public static boolean isSecondaryType(String fileExtension) {
		if(fileExtension != null && nonPrimaryTypes.contains(fileExtension)) {
			return true;
		}
		return false;
	}

	public static Optional<AuraEditorFile> getAuraFileType(IResource file) {
		if (file instanceof IFile) {
			return getAuraFileType((IFile) file);
		}
		return Optional.empty();
	}

	/**
	 * Example: "fooController.JS" gives name "fooController" and extension "js", which leads to
	 * the Controller type.
	 */
	public static Optional<AuraEditorFile> getAuraFileType(IFile file) {
		String fileName = Files
				.getNameWithoutExtension(Strings.nullToEmpty(file.getName()));
		String fileExtension = Strings.nullToEmpty(file.getFileExtension()).toLowerCase();

		EditorTabType internalCreate = internalCreate(fileName, fileExtension);
		if (internalCreate != null) {
			return Optional.of(new AuraEditorFile(file, internalCreate));
		}
		return Optional.empty();
	}

	public static EditorTabType getAuraFileType(String name) {
		String fileName = Files
				.getNameWithoutExtension(Strings.nullToEmpty(name));
		String fileExtension = Strings.nullToEmpty(Files.getFileExtension(name)).toLowerCase();

		return internalCreate(fileName, fileExtension);
	}

	public static EditorTabType getAuraFileType(String name, String extension) {
		return internalCreate(Strings.nullToEmpty(name), Strings.nullToEmpty(extension).toLowerCase());
	}

	/**
	 * Traces: "fooController.js" gives "Controller" and so Controller; "fooUtil.js" gives "Util",
	 * which is not listed, so it falls through to JS; "foo.design" gives DESIGN; "foo.cmp" gives
	 * Markup; an empty name or extension gives null.
	 */
	private static EditorTabType internalCreate(String fileName, String fileExtension) {
		if (fileName.isEmpty() || fileExtension.isEmpty())
			return null;

		if (markupTypes.contains(fileExtension))
			return EditorTabType.Markup;

		if (nameTypes.contains(fileExtension)) {
			String lcw = substringLastCamelcaseWord(fileName);
			if (namesToMatch.contains(lcw)) {
				return EditorTabType.valueOf(lcw);
			}
		}

		if (extensionMatchTypes.contains(fileExtension))
			return EditorTabType.valueOf(fileExtension.toUpperCase());

		return null;
	}

	@Override
	public int compareTo(AuraEditorFile o) {
		// A lower priority sorts first; equal priorities fall back to comparing file names.
		int w = type.getPriority() > o.type.getPriority() ? 1 : (type.getPriority() < o.type.getPriority() ? -1 : 0);
		if (w != 0)
			return w;

		/*
		 * by name by default
		 */
		return getName().compareTo(o.getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof AuraEditorFile) {
			AuraEditorFile auraFileType = (AuraEditorFile) obj;

			// Only the file is compared, so two instances for the same file with different types
			// are equal, which matches hashCode.
			return getFile().equals(auraFileType.getFile());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	/**
	 * Returns the name from its last upper-case letter onward, for example "myCmpHelper" gives
	 * "Helper"; a name with no upper-case letter is returned whole.
	 */
	private static String substringLastCamelcaseWord(String fileName) {
		int indexOfLastUppercaseLetter = indexOfLastUppercaseLetter(fileName);
		if (indexOfLastUppercaseLetter != -1) {
			return fileName.substring(indexOfLastUppercaseLetter);
		} else {
			return fileName;
		}
	}

	/**
	 * Scans from the end and returns -1 when there is no upper-case letter.
	 */
	private static int indexOfLastUppercaseLetter(String fileName) {
		for (int i = fileName.length() - 1; i >= 0; i--)
			if (Character.isUpperCase(fileName.charAt(i)))
				return i;
		return -1;
	}

	@Override
	public String toString() {
		return file.toString();
	}
}
