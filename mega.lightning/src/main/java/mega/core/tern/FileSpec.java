package mega.core.tern;

/**
 * A file as Tern takes it in a request's "files": its name (the workspace path) and whole text.
 */
public class FileSpec {
	public String type = "full";
	public String name;
	public String text;

	public FileSpec(String name, String text) {
		this.name = name;
		this.text = text;
	}
}
