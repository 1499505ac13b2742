/*
 * Empty class with no fields or methods; it carries no data.
 */
package com.es.v.ares.Events;

public class ErrorEvent {
}
