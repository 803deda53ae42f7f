/*
 * Names the collection attribute types. The no-argument constructor turns "Array" in the constant
 * name into "[]", so IntegerArray becomes "Integer[]", while List, Map and Set keep their names.
 * The two Aura constants give their names explicitly.
 */
package mega.core.model;

import com.google.common.collect.Lists;

import java.util.List;

public enum AuraCollectionAttributeType {
	List,
	Map,
	Set, 
	BooleanArray,
	DateArray,
	DateTimeArray,
	DecimalArray,
	DoubleArray,
	IntegerArray,
	LongArray,
	StringArray,
	ObjectArray,
	AuraComponentArray("Aura.Component[]"),
	AuraComponentDefRefArray("Aura.ComponentDefRef[]")
	;

	private String name;
	
	private AuraCollectionAttributeType() {
		// For example, StringArray becomes "String[]".
		this.name = this.toString().replace("Array", "[]");
	}
	
	private AuraCollectionAttributeType(String name) {
		this.name = name;
	}
	
	public static List<AuraCollectionAttributeType> list() {
		return Lists.newArrayList(AuraCollectionAttributeType.values());
	}
	
	public String getName() {
		return name;
	}
}
