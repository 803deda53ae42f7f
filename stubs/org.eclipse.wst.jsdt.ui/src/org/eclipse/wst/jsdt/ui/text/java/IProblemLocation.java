/*
 * Stand-in for JSDT's IProblemLocation (JSDT is served by no registry). mega.lightning only passes
 * these through, so the type has no members.
 */
package org.eclipse.wst.jsdt.ui.text.java;

/**
 * A problem at a location in a JavaScript file, handed to quick-assist processors.
 */
public interface IProblemLocation {
}
