/*
 * Names the basic attribute types. Most constants use their own constant name, and the three Aura
 * constants carry dotted names such as "Aura.Action". list() returns a new mutable list of all
 * constants on each call.
 */
package mega.core.model;

import com.google.common.collect.Lists;

import java.util.List;

public enum AuraBasicAttributeType {
	Boolean,
	Date,
	DateTime,
	Decimal,
	Double,
	Integer,
	Long,
	String, 
	Object, 
	AuraAction("Aura.Action"),
	AuraComponent("Aura.Component"),
	AuraComponentDefRef("Aura.ComponentDefRef")
	;

	private String name;
	
	private AuraBasicAttributeType() {
		this.name = this.toString();
	}
	
	private AuraBasicAttributeType(String name) {
		this.name = name;
	}
	
	public static List<AuraBasicAttributeType> list() {
		return Lists.newArrayList(AuraBasicAttributeType.values());
	}
	
	public String getName() {
		return name;
	}
}
