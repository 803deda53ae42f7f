package mega.core.model;

/**
 * Used to indicate support status of files, like docs.
 * 
 */
public enum SupportType
{
    DEPRECATED, GA, BETA, PROTO, DEFAULT
}
