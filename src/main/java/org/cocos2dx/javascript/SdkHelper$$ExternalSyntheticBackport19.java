/*
 * Declares an empty final class with no fields or methods.
 */
package org.cocos2dx.javascript;

public final class SdkHelper$$ExternalSyntheticBackport19 {}
