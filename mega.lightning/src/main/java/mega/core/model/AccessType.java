/*
 * Access levels an attribute or method can declare, INTERNAL being the default.
 */
package mega.core.model;

public enum AccessType {
	
	INTERNAL,	//default
	PUBLIC,
	PRIVATE,
	GLOBAL,
	PRIVILEGED,
	INVALID
	;

}
