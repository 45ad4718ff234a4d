package jp.ac.tordedor.ec.entity;

/**
 * The kind of an Entity: a plain entity or a container of entities.
 */
public enum EntityType { ENTITY, CONTAINER };
