/*
 * Lists the three event kinds: component, application and value.
 */
package mega.core.model;

public enum EventType
{
    COMPONENT, APPLICATION, VALUE
}
