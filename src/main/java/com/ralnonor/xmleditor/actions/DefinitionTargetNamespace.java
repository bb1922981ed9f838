package com.ralnonor.xmleditor.actions;

/**
 * DefintionTargetNamespace stores a definition target's namespace.
 */

public class DefinitionTargetNamespace extends DefinitionTarget
{
	/**
	 * Stored as given alongside the name and entity id held by DefinitionTarget.
	 */
	private String namespace;

	/**
	 * Constructor.
	 */
	public DefinitionTargetNamespace(String name, String namespace, String entityId)
	{
		super(name, entityId);
		this.namespace = namespace;
	}

	/**
	 * Get the namespace of this DefinitionTarget.
	 */
	public String getNamespace()
	{
		return namespace;
	}
}
