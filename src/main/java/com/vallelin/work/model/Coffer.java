/*
 * Declares an empty class with no fields, methods or state of its own.
 */
package com.vallelin.work.model;

public class Coffer {

}
