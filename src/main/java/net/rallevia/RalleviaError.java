/*
 * Unchecked Error subclass carrying a message; thrown for reported native failures.
 */
package net.rallevia;

public class RalleviaError extends Error {
	public RalleviaError(String details) {
		super(details);
	}
}
