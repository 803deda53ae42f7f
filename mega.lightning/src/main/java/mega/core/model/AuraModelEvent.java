package mega.core.model;

/**
 * Pairs a model element with the kind of change. Both fields are set once, in the constructor.
 */
public class AuraModelEvent {

	private IAuraModelElement modelElement;
	private EventType type;
		
	public enum EventType {
		CREATE,		//A new model element has been created
		UPDATE,		//The model element and/or its children has been changed
		DELETE,		//The model element has been deleted
		/**
		 * The rebuild markers use the same event class as element changes.
		 */
		START_REBUILDING,
		END_REBUILDING
	}
	
	public AuraModelEvent(IAuraModelElement modelElement, EventType type) {
		this.modelElement = modelElement;
		this.type = type;
	}
	
	/**
	 * Gets the model element of this event
	 */
	public IAuraModelElement getModelElement() {
		return modelElement;
	}
	
	
	public EventType getEventType() {
		return type;
	}
}
