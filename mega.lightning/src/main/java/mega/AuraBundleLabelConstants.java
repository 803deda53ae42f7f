/*
 * Holds the fixed label strings for the wizard that creates a Lightning bundle: prompts for
 * namespace and component name, the question about extra bundle files, and the names of each
 * optional file and bundle kind offered as choices.
 */
package mega;

public class AuraBundleLabelConstants {
	/**
	 * In JFace and SWT labels the ampersand marks the next character as the keyboard mnemonic, so
	 * these two fields are reached with Alt+N and Alt+C.
	 */
	public static final String NAMESPACE_INPUT_LABEL = "&Namespace: ";
	public static final String COMPONENT_INPUT_LABEL = "&Component name: ";
	public static final String BUNDLE_OPTIONS_INPUT_LABEL = "Which additional bundle files would you like to create?";
	public static final String BUNDLE_TEST_INPUT_LABEL = "Test.js";
	public static final String BUNDLE_RENDERER_INPUT_LABEL = "Renderer.js";
	public static final String BUNDLE_HELPER_INPUT_LABEL = "Helper.js";
	public static final String BUNDLE_CONTROLLER_INPUT_LABEL = "Controller.js";
	public static final String BUNDLE_CSS_INPUT_LABEL = "CSS";
	public static final String BUNDLE_FLAVORS_INPUT_LABEL = "CSS Flavors";
	public static final String BUNDLE_COMPONENT_INPUT_LABEL = "Component";
	public static final String BUNDLE_APPLICATION_INPUT_LABEL = "App";
	public static final String BUNDLE_INTERFACE_INPUT_LABEL = "Interface";
	public static final String BUNDLE_EVENT_INPUT_LABEL = "Event";
}
