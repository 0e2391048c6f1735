/*
 * Contract for models that expose a string key built from their fields.
 */
package com.vallelin.work.model;

public interface IKey {

    String getKey();

}
