/*
 * Immutable series id and title; Lombok generates accessors, equality and a named two-argument
 * constructor.
 */
package com.obmevan.publishing.matterhorn.vos;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({ "id", "title" })))
public class Series
{
	private final String _id;

	private final String _title;
}
