/*
 * Immutable description of a workflow and its ordered operations, each with a string-to-string
 * configuration map; Lombok generates accessors, equality and all-argument constructors.
 */
package com.obmevan.publishing.matterhorn.vos;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The property names must follow the order the fields are declared in, since the generated
 * constructor takes every field in that order.
 */
@Data
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({ "id", "title", "tags", "description", "published", "configurationPanel", "operations" })))
public class WorkflowDefinition
{
	private final String _id;

	private final String _title;

	private final List<String> _tags;

	private final String _description;

	private final boolean _published;

	private final String _configurationPanel;

	private final List<Operation> _operations;

	@Data
	@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({ "id", "description", "configuration" })))
	public static class Operation
	{
		private final String _id;

		private final String _description;

		private final Map<String, String> _configuration;
	}
}
