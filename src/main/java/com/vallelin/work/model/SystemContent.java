/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.vallelin.work.model;

public class SystemContent {
}
