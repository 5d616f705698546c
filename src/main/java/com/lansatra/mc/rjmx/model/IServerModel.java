package com.lansatra.mc.rjmx.model;

/**
 * The model of the servers known to the application.
 */
public interface IServerModel {
}
